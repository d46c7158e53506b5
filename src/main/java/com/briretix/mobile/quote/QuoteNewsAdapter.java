package com.briretix.mobile.quote;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briretix.api.NewsHeadLine;
import com.briretix.mobile.R;

import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Shows the symbol's news headlines with their relative creation time, in the rows of the market
 * news list. The list is held by reference, so the caller's changes show after a notify.
 */
public class QuoteNewsAdapter extends RecyclerView.Adapter<QuoteNewsAdapter.ViewHolder> {

    private List<NewsHeadLine> newsHeadLineList;

    /**
     * constructor
     *
     * @param newsHeadLineList news headline list
     */
    QuoteNewsAdapter(List<NewsHeadLine> newsHeadLineList) {
        this.newsHeadLineList = newsHeadLineList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.market_news_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if (position < 0 || position >= newsHeadLineList.size()) return;

        holder.headline.setText(newsHeadLineList.get(position).getHeadLine());

        // relative creation time, e.g. "5 minutes ago"
        PrettyTime p = new PrettyTime(Locale.getDefault());
        holder.quoteNewsHeadLineCreateOn.setText(p.format(newsHeadLineList.get(position).getCreatedOn()));
    }

    @Override
    public int getItemCount() {
        return newsHeadLineList == null ? 0 : newsHeadLineList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView headline;
        private TextView quoteNewsHeadLineCreateOn;

        ViewHolder(View view) {
            super(view);
            headline = (TextView) view.findViewById(R.id.market_news_headline_text_view);
            quoteNewsHeadLineCreateOn = (TextView) view.findViewById(R.id.market_news_headline_create_on);
        }
    }
}
