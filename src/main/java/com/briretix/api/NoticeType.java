package com.briretix.api;

import com.briretix.mobile.notification.DisplayEarningsReportNotification;
import com.briretix.mobile.notification.DisplayNotification;
import com.briretix.mobile.notification.DisplayOrderNotification;

// the notice type
public enum NoticeType {
    // represents the order execution notice
    ORDER_EXECUTION(1, DisplayOrderNotification.class),
    // represents the earnings report reminder notice
    EARNINGS_REPORT(2, DisplayEarningsReportNotification.class);

    // represents the internal id of the notice type
    private int id;
    // the notification class used to display this notice
    private Class<? extends DisplayNotification> clazz;

    /**
     * Ids are matched by fromId, so each must stay unique.
     */
    NoticeType(int id, Class<? extends DisplayNotification> clazz) {
        this.id = id;
        this.clazz = clazz;
    }

    public int getId() {
        return id;
    }

    // creates a new notification instance, or null if it can't be instantiated
    public DisplayNotification getInstance() {
        // Creates a fresh instance on every call; the class needs an accessible no-argument
        // constructor, otherwise null is returned.
        try {
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            return null;
        }
    }

    /**
     * An unknown id returns null.
     */
    public static NoticeType fromId(int id){
        for(NoticeType type: NoticeType.values()){
            if(type.id == id)
                return type;
        }

        return null;
    }
}
