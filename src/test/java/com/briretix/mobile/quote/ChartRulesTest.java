package com.briretix.mobile.quote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briretix.api.Quote;
import com.briretix.api.StockChart;
import com.briretix.host.AppTest;
import com.briretix.host.Host;
import com.briretix.mobile.R;
import com.briretix.mobile.service.QuoteChartService;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The day chart's sampling of the intraday points, its marker's time and the history chart's axis, on made-up points. */
public class ChartRulesTest extends AppTest {

    private static final long OPEN = 1760000000000L;

    @Test
    public void dayChartSamplesAndAppendsEveryFactorthPoint() {
        FragmentActivity activity = Host.launch(FragmentActivity.class);
        activity.setContentView(content(activity));
        QuoteDayChartFragment page = new QuoteDayChartFragment();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_content, page).commitNow();
        Quote quote = new Quote();
        quote.setSymbol("XYZ");
        quote.setYesterdayClose(100);
        app().updateWatched(quote);

        update(120);  // 120 points: every 2nd is drawn
        assertEquals(xs(0, 120, 2), xs(page));
        update(126);  // the new points 120-125 go on at the same rate
        assertEquals(xs(0, 126, 2), xs(page));
        update(131);
        assertEquals(xs(0, 131, 2), xs(page));

        // the page's view is built again on the same page (as the pager does): the same points, sampled alike
        activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        update(131);
        assertEquals(xs(0, 131, 2), xs(page));
    }

    @Test
    public void markerShowsTheTimeOfTheTouchedPoint() {
        FragmentActivity activity = Host.launch(FragmentActivity.class);
        List<StockChart> points = points(10);
        ChartMarketView marker = new ChartMarketView(activity, R.layout.chart_marker_view, points);
        String pattern = android.text.format.DateFormat.is24HourFormat(activity) ? "HH:mm" : "hh:mm a";
        SimpleDateFormat time = new SimpleDateFormat(pattern, Locale.getDefault());
        for (int dataSet = 0; dataSet < 4; dataSet++) {  // price, close and the two moving averages
            marker.refreshContent(new Entry(7 * 60000f, 101.5f), new Highlight(7 * 60000f, 101.5f, dataSet));
            assertEquals(time.format(points.get(7).getDate()), ((TextView) marker.findViewById(R.id.chart_date)).getText().toString());
            assertEquals("101.50", ((TextView) marker.findViewById(R.id.chart_value)).getText().toString());
        }
    }

    @Test
    public void historyChartLabelsItsDaysWithDates() {
        FragmentActivity activity = Host.launch(FragmentActivity.class);
        activity.setContentView(content(activity));
        QuoteOneYearChartFragment page = new QuoteOneYearChartFragment();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_content, page).commitNow();
        List<StockChart> days = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            StockChart close = new StockChart() { };
            close.setPrice(100 + i % 5);
            close.setDate(new Date(OPEN + i * 86400000L));
            days.add(close);
        }
        Quote quote = new Quote();
        quote.setYesterdayClose(101);
        page.setupChartLandscape(page.computePrices(days, quote), quote);  // as HistoricalChartLoader does
        LineChart chart = page.getView().findViewById(R.id.quote_day_chart);
        java.text.DateFormat date = android.text.format.DateFormat.getDateFormat(activity);
        assertEquals(date.format(days.get(12).getDate()),
                chart.getXAxis().getValueFormatter().getFormattedValue(12 * 86400000f, chart.getXAxis()));
    }

    /** QuoteChartService has brought the first n points of the day, and says so. */
    private static void update(int n) {
        app().getIntradayCharts().put("XYZ", points(n));
        app().sendBroadcast(new Intent(QuoteChartService.CHART_UPDATED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A page holder with the symbol input of the quote screen, whose symbol is XYZ. */
    private static FrameLayout content(FragmentActivity activity) {
        FrameLayout root = new FrameLayout(activity);
        TextView input = new TextView(activity);
        input.setId(R.id.input_quote_symbol);
        input.setText("XYZ");
        root.addView(input);
        FrameLayout content = new FrameLayout(activity);
        content.setId(R.id.main_content);
        root.addView(content);
        return root;
    }

    private static List<StockChart> points(int n) {
        List<StockChart> points = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            StockChart point = new StockChart() { };
            point.setPrice(100 + i % 7);
            point.setDate(new Date(OPEN + i * 60000L));
            points.add(point);
        }
        return points;
    }

    /** The minutes after the first point of the points from..to (exclusive) at the given step. */
    private static List<Float> xs(int from, int to, int step) {
        List<Float> xs = new ArrayList<>();
        for (int i = from; i < to; i += step) {
            xs.add(i * 1f);
        }
        return xs;
    }

    /** The minutes after the first point of the price line's entries. */
    private static List<Float> xs(QuoteDayChartFragment page) {
        ILineDataSet line = ((LineChart) page.getView().findViewById(R.id.quote_day_chart)).getData().getDataSetByIndex(0);
        List<Float> xs = new ArrayList<>();
        for (int i = 0; i < line.getEntryCount(); i++) {
            xs.add(line.getEntryForIndex(i).getX() / 60000f);
        }
        return xs;
    }
}
