// Stand-in for MPAndroidChart's ILineDataSet (com.github.mikephil.charting, not served by any registry
// here): what LineData and LineChart read from a line.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    void addEntry(Entry entry);

    String getLabel();

    int getColor();

    float getLineWidth();
}
