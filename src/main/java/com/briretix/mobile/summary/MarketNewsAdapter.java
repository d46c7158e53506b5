/*
 * Binds a list of news headlines to RecyclerView rows. Each row shows the headline text and how
 * long ago it was created, relative to the time of binding. The adapter keeps the caller's list
 * itself rather than a copy, so changes to that list appear once the adapter is notified.
 */
package com.briretix.mobile.summary;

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

public class MarketNewsAdapter extends RecyclerView.Adapter<MarketNewsAdapter.ViewHolder> {

    private List<NewsHeadLine> newsHeadLineList;

    /**
     * constructor
     *
     * @param newsHeadLineList news headline list
     */
    protected MarketNewsAdapter(List<NewsHeadLine> newsHeadLineList) {
        this.newsHeadLineList = newsHeadLineList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.market_news_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // getItemCount reports 0 for a null list, so binding only runs with a list. An
        // out-of-range position leaves the row's earlier text in place.
        if (position < 0 || position >= newsHeadLineList.size()) return;

        String headLine = newsHeadLineList.get(position).getHeadLine();
        holder.headline.setText(headLine);

        // relative creation time, e.g. "5 minutes ago"
        PrettyTime p = new PrettyTime(Locale.getDefault());
        holder.marketNewsHeadLineCreateOn.setText(p.format(newsHeadLineList.get(position).getCreatedOn()));
    }

    @Override
    public int getItemCount() {
        return newsHeadLineList == null ? 0 : newsHeadLineList.size();
    }

    /**
     * Holds the two row TextViews, so binding does not repeat the view lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView headline;
        private TextView marketNewsHeadLineCreateOn;

        ViewHolder(View view) {
            super(view);
            headline = (TextView) view.findViewById(R.id.market_news_headline_text_view);
            marketNewsHeadLineCreateOn = (TextView) view.findViewById(R.id.market_news_headline_create_on);
        }
    }
}
