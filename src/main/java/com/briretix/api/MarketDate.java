/*
 * Holds one market day's date, opening and closing instants and an open flag, and turns the
 * opening and closing into decimal hours of the day in a chosen time zone. getOpens and getCloses
 * read the timezone field on every call, so setTimezone changes their results without touching the
 * stored dates.
 */
package com.briretix.api;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// represents the encapsulation of the market date
public class MarketDate {
    private Date date;
    private Date opening;
    private Date closing;
    /**
     * Returned as stored by setOpen; nothing derives it from opening or closing.
     */
    private boolean open;

    /**
     * Defaults to the device's zone at construction; getOpens and getCloses give the hours in this
     * zone.
     */
    private TimeZone timezone = TimeZone.getDefault();

    /**
     * Example: an opening at 09:30:00.000 in the zone gives 9 + 30/60 = 9.5; a null opening also
     * returns 0, like midnight.
     */
    public double getOpens(){
        if( opening == null )
            return 0;

        // Reading the fields through this zone's calendar makes the hour match that zone, not the
        // device's.
        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTime(opening);

        // normalizes the opening in decimal hours
        return (calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.0 + calendar.get(Calendar.SECOND) / 3600.0 + calendar.get(Calendar.MILLISECOND) / 3600000.0);
    }

    /**
     * Works like getOpens, so a closing at 16:15 gives 16.25.
     */
    public double getCloses() {
        if( closing == null )
            return 0;

        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTime(closing);

        // normalizes the closing in decimal hours
        return (calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.0 + calendar.get(Calendar.SECOND) / 3600.0 + calendar.get(Calendar.MILLISECOND) / 3600000.0);
    }

    public TimeZone getTimezone() {
        return timezone;
    }

    public void setTimezone(TimeZone timezone) {
        this.timezone = timezone;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getOpening() {
        return opening;
    }

    public void setOpening(Date opening) {
        this.opening = opening;
    }

    public Date getClosing() {
        return closing;
    }

    public void setClosing(Date closing) {
        this.closing = closing;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
