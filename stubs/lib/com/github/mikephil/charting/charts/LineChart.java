// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting, not served by any registry
// here): a plain View that keeps the data, axes, legend, description and marker it is given, draws the
// lines and limit lines plainly, and, when touch is enabled, highlights the entry nearest to a touch and
// shows the marker there. Zooming, dragging and animation are not done; those setters do nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A plain View that imitates MPAndroidChart's LineChart by drawing only limit lines, straight data
 * lines and the marker. It draws no axis labels, grid, legend, description, value circles or
 * animation, and it places every y by the left axis range alone.
 */
public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    /**
     * The text drawn when there is no data is empty until it is set, whereas the library shows a
     * default message.
     */
    private String noDataText = "";
    private boolean touchEnabled = true;
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;
    private MarkerView marker;
    private Highlight highlighted;
    private Entry highlightedEntry;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        highlightedEntry = null;
        notifyDataSetChanged();
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Axis bounds that the app did not set follow the data again. */
    public void notifyDataSetChanged() {
        if (data == null) {
            return;
        }
        xAxis.calculate(data.getXMin(), data.getXMax());
        axisLeft.calculate(data.getYMin(), data.getYMax());
        axisRight.calculate(data.getYMin(), data.getYMax());
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Description getDescription() {
        return description;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
        invalidate();
    }

    public String getNoDataText() {
        return noDataText;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        invalidate();
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public MarkerView getMarker() {
        return marker;
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /**
     * This does nothing here, whereas the library moves the viewport so the given y is centred.
     */
    public void centerViewToY(float yValue, YAxis.AxisDependency axis) {
    }

    /**
     * The chart is drawn at once here, whereas the library animates the lines in along x over the
     * given duration.
     */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public void animateX(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    /**
     * Highlights the entry of the given data set whose x is nearest to x and calls the marker's
     * refreshContent with it; nothing is highlighted when that data set has no entry.
     */
    public void highlightValue(float x, int dataSetIndex) {
        highlighted = null;
        highlightedEntry = null;
        ILineDataSet dataSet = data == null ? null : data.getDataSetByIndex(dataSetIndex);
        if (dataSet != null) {
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                Entry entry = dataSet.getEntryForIndex(i);
                if (highlightedEntry == null || Math.abs(entry.getX() - x) < Math.abs(highlightedEntry.getX() - x)) {
                    highlightedEntry = entry;
                }
            }
        }
        if (highlightedEntry != null) {
            highlighted = new Highlight(highlightedEntry.getX(), highlightedEntry.getY(), dataSetIndex);
            if (marker != null) {
                marker.refreshContent(highlightedEntry, highlighted);
                int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                marker.measure(unspecified, unspecified);
                marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());
            }
        }
        invalidate();
    }

    public Highlight getHighlighted() {
        return highlighted;
    }

    /** A touch highlights the entry nearest to it on the screen, over all data sets. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int nearestSet = -1;
            Entry nearest = null;
            float nearestDistance = Float.MAX_VALUE;
            for (int s = 0; s < data.getDataSetCount(); s++) {
                ILineDataSet dataSet = data.getDataSetByIndex(s);
                for (int i = 0; i < dataSet.getEntryCount(); i++) {
                    Entry entry = dataSet.getEntryForIndex(i);
                    float distance = (float) Math.hypot(pixelX(entry.getX()) - event.getX(), pixelY(entry.getY()) - event.getY());
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = entry;
                        nearestSet = s;
                    }
                }
            }
            if (nearest != null) {
                highlightValue(nearest.getX(), nearestSet);
            }
        }
        return true;
    }

    private float pixelX(float x) {
        float range = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        float width = getWidth() - offsetLeft - offsetRight;
        return offsetLeft + (range == 0 ? width / 2 : (x - xAxis.getAxisMinimum()) / range * width);
    }

    private float pixelY(float y) {
        float range = axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum();
        float height = getHeight() - offsetTop - offsetBottom;
        return getHeight() - offsetBottom - (range == 0 ? height / 2 : (y - axisLeft.getAxisMinimum()) / range * height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        if (data == null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.GRAY);
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        for (LimitLine limitLine : axisLeft.getLimitLines()) {
            paint.setColor(limitLine.getLineColor());
            paint.setStrokeWidth(limitLine.getLineWidth() * density);
            float y = pixelY(limitLine.getLimit());
            canvas.drawLine(offsetLeft, y, getWidth() - offsetRight, y, paint);
        }
        for (LimitLine limitLine : xAxis.getLimitLines()) {
            paint.setColor(limitLine.getLineColor());
            paint.setStrokeWidth(limitLine.getLineWidth() * density);
            float x = pixelX(limitLine.getLimit());
            canvas.drawLine(x, offsetTop, x, getHeight() - offsetBottom, paint);
        }
        for (ILineDataSet dataSet : data.getDataSets()) {
            path.reset();
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                Entry entry = dataSet.getEntryForIndex(i);
                if (i == 0) {
                    path.moveTo(pixelX(entry.getX()), pixelY(entry.getY()));
                } else {
                    path.lineTo(pixelX(entry.getX()), pixelY(entry.getY()));
                }
            }
            paint.setColor(dataSet.getColor());
            paint.setStrokeWidth(dataSet.getLineWidth() * density);
            canvas.drawPath(path, paint);
        }
        if (marker != null && highlightedEntry != null) {
            canvas.save();
            // The marker is centred above the point here, whereas the library draws it with its
            // top-left corner at the point unless its offset is changed.
            canvas.translate(pixelX(highlightedEntry.getX()) - marker.getWidth() / 2f,
                    pixelY(highlightedEntry.getY()) - marker.getHeight());
            marker.draw(canvas);
            canvas.restore();
        }
    }
}
