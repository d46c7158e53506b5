package com.briretix.mobile.option;

import android.widget.TextView;

/**
 * This is Option Chain Date List View Item's ViewHolder Class
 */

class OptionChainDateListViewHolder {

    // Expiration Date Text View
    private TextView date;

    // getters and setters
    TextView getDate() {
        return date;
    }
    void setDate(TextView date) {
        this.date = date;
    }
}
