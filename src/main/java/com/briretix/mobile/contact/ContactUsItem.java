/*
 * Holds one contact row: a name resource id used as a key for icon and action, the displayed name
 * and the detail text.
 */
package com.briretix.mobile.contact;

class ContactUsItem {

    private int resourceId;
    private String itemName;
    private String detail;

    ContactUsItem(int resourceId, String itemName, String detail) {
        this.resourceId = resourceId;
        this.itemName = itemName;
        this.detail = detail;
    }

    /**
     * A null or empty name marks the item unavailable, and constructContactItems removes such
     * items.
     */
    boolean isAvailable() {
        return itemName != null && itemName.length() > 0;
    }

    int getResourceId() {
        return resourceId;
    }

    String getItemName() {
        return itemName;
    }

    String getDetail() {
        return detail;
    }
}
