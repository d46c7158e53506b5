package com.briretix.mobile.option;

/**
 * Option chain tag types
 */

public enum OptionChainTagType {
    /**
     * Constant order fixes ordinal values, so reordering changes them.
     */
    DATES,
    QUARTERLYS,
    WEEKLYS,
    MONTHLIES, //Month
    LEAPS,
}
