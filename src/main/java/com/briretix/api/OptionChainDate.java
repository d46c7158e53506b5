package com.briretix.api;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

// represents the list of expiration dates in an option chain
public class OptionChainDate implements Serializable {
    // represents the first expiration date
    private Date first;

    // the list of option chain expiration dates
    private List<Date> dates;

    // represents the set of quarterly option chain expiration dates
    private List<Date> quarterlys;

    // represents the set of weekly option chain expiration dates
    private List<Date> weeklies;

    // represents the set of monthly option chain expiration dates
    private List<Date> monthlies;

    // represents the set of leaps option chain expiration dates
    private List<Date> leaps;

    // the list of option chain expiration dates
    public List<Date> getDates() {
        // Returns the stored list itself, not a copy; it and the other date lists are null until
        // set.
        return dates;
    }

    // sets up the list of option chain expiration dates
    public void setDates(List<Date> dates) {
        // Stores the caller's list by reference; serializing requires that list instance to be
        // serializable.
        this.dates = dates;
    }

    public List<Date> getQuarterlys() {
        return quarterlys;
    }

    public void setQuarterlys(List<Date> quarterlys) {
        this.quarterlys = quarterlys;
    }

    public List<Date> getWeeklies() {
        return weeklies;
    }

    public void setWeeklies(List<Date> weeklies) {
        this.weeklies = weeklies;
    }

    public List<Date> getMonthlies() {
        return monthlies;
    }

    public void setMonthlies(List<Date> monthlies) {
        this.monthlies = monthlies;
    }

    public List<Date> getLeaps() {
        return leaps;
    }

    public void setLeaps(List<Date> leaps) {
        this.leaps = leaps;
    }

    /**
     * The first date is set separately; nothing here keeps it equal to the earliest entry of
     * dates.
     */
    public Date getFirst() {
        return first;
    }

    public void setFirst(Date first) {
        this.first = first;
    }
}
