// Stand-in for MPAndroidChart's Utils (com.github.mikephil.charting, not served by any registry here):
// only the number formatting the chart markers use.
package com.github.mikephil.charting.utils;

import java.text.NumberFormat;

public class Utils {

    /** Formats the number with exactly digitCount decimals, with or without thousands separators. */
    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(separateThousands);
        format.setMinimumFractionDigits(digitCount);
        format.setMaximumFractionDigits(digitCount);
        return format.format(number);
    }
}
