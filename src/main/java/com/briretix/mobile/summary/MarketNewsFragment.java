/*
 * Shows one market news item, its headline, time, HTML body and a horizontal strip of related
 * quote symbols, chosen by the news id and creation date passed in the fragment arguments.
 * onCreateView finds the views, sets up the quote list, then either renders the item from the
 * app's news cache and asks for related quotes, or starts GetMarketNewsHeadline to load it. The
 * symbols and quotes lists are fields shared with the background tasks and the adapter, so they
 * are cleared or refilled in place rather than replaced. Tapping a symbol opens
 * MarketNewsQuoteDialogFragment for it.
 */
package com.briretix.mobile.summary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briretix.api.News;
import com.briretix.api.Quote;
import com.briretix.mobile.FragmentType;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.parser.UrlImageParser;
import com.briretix.mobile.tasks.GetMarketNewsHeadline;
import com.briretix.mobile.tasks.GetRelatedQuotes;
import com.briretix.mobile.watchlist.RecyclerItemClickListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 *  This fragment show news on the summary page
 */

public class MarketNewsFragment extends Fragment {

    /**
     * Argument keys are Class.toString() plus a suffix, e.g. "class
     * com.briretix.mobile.summary.MarketNewsFragment_marketNewsHeadlineId", so whoever builds the
     * arguments must use exactly these strings.
     */
    private final static String marketNewsHeadlineId = MarketNewsFragment.class + "_marketNewsHeadlineId";
    private final static String marketNewsHeadLineCreateOn = MarketNewsFragment.class + "_marketNewsHeadLineCreateOn";

    /**
     * Medium-length date and time in the device locale, fixed when the fragment is constructed.
     */
    private DateFormat formatter = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

    //attached activity
    private FragmentActivity marketNewsContext = null;

    //spinner view
    private ProgressBar spinner;

    //news headline
    private long newsId;
    /**
     * Read from the arguments in onCreateView and only formatted later, in setMarketNewsDialog.
     */
    private Date newsCreateOn;
    private TextView marketNewsDialogNewsHeadline;
    private TextView marketNewsCreateOn;
    private TextView marketNewsDialogNewsBody;

    //news related symbols
    private List<String> symbols = new ArrayList<>();
    private RecyclerView summaryNewsQuoteRecycleView;
    private LinearLayoutManager summaryNewsQuoteLayoutManager;
    private MarketNewsFragmentQuoteAdapter summaryNewsQuoteAdapter;
    private List<Quote> quotes = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.market_news_dialog, container, false);

        Activity activity = getActivity();
        // marketNewsContext is set in onAttach; without it the bare layout is returned and nothing
        // is loaded.
        if (activity == null || marketNewsContext == null) {
            return view;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return view;
        }
        // The summary reads this on its way back to scroll to the headline that was opened.
        orbisApp.setPreviousFragmentType(FragmentType.MARKET_NEWS);

        spinner = view.findViewById(R.id.market_news_loading_process_bar);

        //Get framgent argument
        Bundle args = getArguments();
        if (args == null) {
            return view;
        }

        // Bundle.getLong gives 0 when the key is absent.
        newsId = args.getLong(marketNewsHeadlineId);
        newsCreateOn = (Date)args.getSerializable(marketNewsHeadLineCreateOn);

        /*
         * Get news headline view and news body view
         */
        marketNewsDialogNewsHeadline = view.findViewById(R.id.market_news_dialog_news_headline);
        marketNewsCreateOn = view.findViewById(R.id.market_news_dialog_news_time);
        marketNewsDialogNewsBody = view.findViewById(R.id.market_news_dialog_news_body);

        /*
         * Initialize the news relevant quote recycleview
         */
        summaryNewsQuoteRecycleView = view.findViewById(R.id.summary_news_quote_item_recycler_view);
        summaryNewsQuoteLayoutManager = new LinearLayoutManager(marketNewsContext);
        summaryNewsQuoteLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        summaryNewsQuoteRecycleView.setItemAnimator(new DefaultItemAnimator());
        // Fields outlive the view, so a recreated view would otherwise start with the quotes of an
        // earlier load.
        quotes.clear();
        summaryNewsQuoteAdapter = new MarketNewsFragmentQuoteAdapter(quotes);
        summaryNewsQuoteRecycleView.setLayoutManager(summaryNewsQuoteLayoutManager);
        summaryNewsQuoteRecycleView.setAdapter(summaryNewsQuoteAdapter);

        // The tapped position indexes symbols, not quotes, and is checked against its size before
        // use.
        summaryNewsQuoteRecycleView.addOnItemTouchListener(new RecyclerItemClickListener(marketNewsContext, summaryNewsQuoteRecycleView, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                if (position >= 0 && position < symbols.size()) {

                    String symbol = symbols.get(position);

                    Bundle args = new Bundle();
                    args.putString(MarketNewsQuoteDialogFragment.MARKET_NEWS_QUOTE_SYMBOL, symbol);

                    MarketNewsQuoteDialogFragment dialog = new MarketNewsQuoteDialogFragment();
                    dialog.setArguments(args);
                    // Throws if the fragment is no longer attached when the tap arrives.
                    dialog.show(Objects.requireNonNull(getActivity()).getFragmentManager(), "");
                }
            }

            // Long presses do nothing.
            @Override
            public void onLongItemClick(View view, int position) { }
        }));

        // The cache is keyed by news id; a hit renders immediately and only the quotes need
        // loading.
        Map<Long, News> newsMap = orbisApp.getNewsCache();
        if (newsMap != null && newsMap.containsKey(newsId)) {

            News news = newsMap.get(newsId);

            //use the cached news
            setMarketNewsDialog(newsMap.get(newsId));

            // Copied into the shared symbols list in place, since GetRelatedQuotes is handed that
            // same list.
            List<String> symbolList = Objects.requireNonNull(news).getSymbolList();
            symbols.clear();
            if (symbolList != null && symbolList.size() > 0) {
                symbols.addAll(symbolList);
            }
            getRelatedQuotes();
        } else {
            //Get the news headlines from backend API service
            new GetMarketNewsHeadline(this, symbols, newsId).execute();
        }
        return view;
    }


    /**
     * Show the market news in dialog after news data is retrieved.
     * @param news News headline data retrieved from the API service.
     */
    public void setMarketNewsDialog(News news)  {

        // A null item leaves the spinner visible and the views empty.
        if (news == null) {
            return;
        }

        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
        // Needs onCreateView to have found these views first.
        marketNewsDialogNewsHeadline.setText(news.getHeadLine());
        marketNewsCreateOn.setText(formatter.format(newsCreateOn));

        if (news.getNewsBody() != null && !news.getNewsBody().isEmpty()) {

            // Used as the image getter for img tags in the body, with the fragment passed in as
            // well.
            UrlImageParser urlImageParser = new UrlImageParser(marketNewsDialogNewsBody);
            urlImageParser.setBaseFragment(this);

            Spanned spanned = Html.fromHtml(news.getNewsBody(),  Html.FROM_HTML_MODE_LEGACY, urlImageParser, null);

            marketNewsDialogNewsBody.setText(spanned);
            marketNewsDialogNewsBody.setLinksClickable(true);
            // Without LinkMovementMethod the link spans would render but not respond to taps.
            marketNewsDialogNewsBody.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Fills the shared quotes list for the current symbols and refreshes the strip through the
     * adapter; callers should fill symbols first.
     */
    public void getRelatedQuotes() {
        new GetRelatedQuotes(this, quotes, symbols, summaryNewsQuoteAdapter).execute();
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // The host must be a FragmentActivity or this cast throws.
        this.marketNewsContext = (FragmentActivity)context;
    }
}
