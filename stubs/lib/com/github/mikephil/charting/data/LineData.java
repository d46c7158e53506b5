// Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting, not served by any registry
// here): the lines of a chart and the range of their values.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /** Null when there is no data set at that index. */
    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public void addDataSet(ILineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public void addEntry(Entry entry, int dataSetIndex) {
        ILineDataSet dataSet = getDataSetByIndex(dataSetIndex);
        if (dataSet != null) {
            dataSet.addEntry(entry);
        }
    }

    public float getXMin() {
        return bound(true, false);
    }

    public float getXMax() {
        return bound(true, true);
    }

    public float getYMin() {
        return bound(false, false);
    }

    public float getYMax() {
        return bound(false, true);
    }

    /** The lowest or highest x or y of all entries, 0 when there is none. */
    private float bound(boolean ofX, boolean highest) {
        Float bound = null;
        for (ILineDataSet dataSet : dataSets) {
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                Entry entry = dataSet.getEntryForIndex(i);
                float value = ofX ? entry.getX() : entry.getY();
                if (bound == null || (highest ? value > bound : value < bound)) {
                    bound = value;
                }
            }
        }
        return bound == null ? 0f : bound;
    }
}
