// Stand-in for MPAndroidChart's MarkerView (com.github.mikephil.charting, not served by any registry
// here): a view holding the given layout, which LineChart shows at the highlighted point after calling
// refreshContent.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class MarkerView extends RelativeLayout {

    /** A layoutResource of 0 gives an empty marker. */
    public MarkerView(Context context, int layoutResource) {
        super(context);
        if (layoutResource != 0) {
            LayoutInflater.from(context).inflate(layoutResource, this);
        }
    }

    /** Called by the chart each time a value is highlighted, before the marker is measured and drawn. */
    public void refreshContent(Entry e, Highlight highlight) {
    }
}
