package com.briretix.mobile.quote;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briretix.api.News;
import com.briretix.mobile.FragmentType;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.parser.UrlImageParser;
import com.briretix.mobile.tasks.GetQuoteNewsHeadline;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 *  This fragment shows one news article of the quote page's symbol
 */

public class QuoteNewsFragment extends Fragment {

    /**
     * Argument keys, exactly as QuoteFragment writes them: the date key has a space where the id
     * key has an underscore.
     */
    private final static String quoteNewsHeadlineId = QuoteNewsFragment.class + "_quoteNewsHeadlineId";
    private final static String quoteNewsHeadLineCreateOn = QuoteNewsFragment.class + " quoteNewsHeadLineCreateOn";

    /**
     * Date and time both use medium style in the device locale current when the fragment is
     * created.
     */
    private DateFormat formatter = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

    //attached activity
    private FragmentActivity quoteNewsContext = null;

    //spinner view
    private ProgressBar spinner;

    //news headline
    private long newsId;
    private Date newsCreateOn;
    private TextView quoteNewsHeadline;
    private TextView quoteNewsCreateOn;
    private TextView quoteNewsBody;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The article page of the market news serves the symbol news too; its related quote row
        // stays empty here.
        View view = inflater.inflate(R.layout.market_news_dialog, container, false);

        Activity activity = getActivity();
        if (activity == null || quoteNewsContext == null) {
            return view;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return view;
        }

        spinner = view.findViewById(R.id.market_news_loading_process_bar);

        // Coming back, the quote page scrolls its news list to the headline that opened this page
        orbisApp.setPreviousFragmentType(FragmentType.QUOTE_NEWS);

        //Get fragment argument
        Bundle args = getArguments();
        if (args == null) {
            return view;
        }

        newsId = args.getLong(quoteNewsHeadlineId);
        newsCreateOn = (Date) args.getSerializable(quoteNewsHeadLineCreateOn);

        quoteNewsHeadline = view.findViewById(R.id.market_news_dialog_news_headline);
        quoteNewsCreateOn = view.findViewById(R.id.market_news_dialog_news_time);
        quoteNewsBody = view.findViewById(R.id.market_news_dialog_news_body);

        Map<Long, News> newsMap = orbisApp.getNewsCache();
        if (newsMap != null && newsMap.containsKey(newsId)) {
            //use the cached news
            setQuoteNewsDialog(newsMap.get(newsId));
        } else {
            //Get the news from backend API service
            new GetQuoteNewsHeadline(this, newsId).execute();
        }
        return view;
    }

    /**
     * Show the news after news data is retrieved.
     * @param news News data retrieved from the API service.
     */
    public void setQuoteNewsDialog(News news) {

        if (news == null) {
            return;
        }

        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
        quoteNewsHeadline.setText(news.getHeadLine());
        // The time shown comes from the fragment arguments, not from the news object.
        quoteNewsCreateOn.setText(formatter.format(newsCreateOn));

        if (news.getNewsBody() != null && !news.getNewsBody().isEmpty()) {

            UrlImageParser urlImageParser = new UrlImageParser(quoteNewsBody);
            urlImageParser.setBaseFragment(this);

            // The parser loads the article's images into the body as they arrive.
            Spanned spanned = Html.fromHtml(news.getNewsBody(), Html.FROM_HTML_MODE_LEGACY, urlImageParser, null);

            quoteNewsBody.setText(spanned);
            quoteNewsBody.setLinksClickable(true);
            quoteNewsBody.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        this.quoteNewsContext = (FragmentActivity) context;
    }
}
