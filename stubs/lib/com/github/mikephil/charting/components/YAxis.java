// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting, not served by any registry here).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT
    }

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    /** True when the axis takes room beside the chart: enabled, with its labels outside. */
    public boolean needsOffset() {
        return isEnabled() && position == YAxisLabelPosition.OUTSIDE_CHART;
    }
}
