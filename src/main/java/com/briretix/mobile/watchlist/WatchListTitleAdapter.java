/*
 * Shows a list of watchlist titles in a RecyclerView, led by button rows. With an empty list only
 * an "add watchlist" button sits at position 0. Otherwise an "add quote" button follows at
 * position 1, and titles start at position 2. getItemCount, getItemViewType and onBindViewHolder
 * all use this same offset of one or two. onCreateViewHolder stores the parent's context, and
 * binding later uses it to reach the application's account watchlist. The title that matches the
 * default tag in that watchlist is highlighted.
 */
package com.briretix.mobile.watchlist;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.briretix.api.AccountWatchlist;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.util.List;
import java.util.Map;

class WatchListTitleAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {
    /**
     * Held as passed in; only its size decides whether one or two button rows come before the
     * titles.
     */
    private List<WatchListTitleItem> titleList;
    /**
     * Set in onCreateViewHolder from the parent view; until then it is null and onBindViewHolder
     * draws nothing.
     */
    private Context context;
    /**
     * Number of leading button rows when the list is empty (TITLE_COUNT_ONE) or not
     * (TITLE_COUNT_TWO).
     */
    private static final int TITLE_COUNT_ONE = 1;
    private static final int TITLE_COUNT_TWO = 2;
    private static final int BUTTON_VIEW_TYPE = 0;
    private static final int ITEM_VIEW_TYPE = 1;
    /**
     * Adapter positions of the button rows; the quote button exists only when titleList is
     * non-empty.
     */
    private static final int ADD_WATCHLIST_POSITION = 0;
    private static final int ADD_QUOTE_POSITION = 1;
    WatchListTitleAdapter(List<WatchListTitleItem> titleList) {
        this.titleList = titleList;
    }

    @Override
    public int getItemViewType(int position) {
        // Empty list: getItemCount is 1, so only position 0 is ever asked for and it is a button.
        if (titleList.size() == 0) {
            if (position == ADD_WATCHLIST_POSITION) {
                return BUTTON_VIEW_TYPE;
            } else {
                return ITEM_VIEW_TYPE;
            }
        } else {
            // Example with 3 titles: the count is 5, positions 0 and 1 are buttons and positions 2
            // to 4 are titles.
            if (position == ADD_WATCHLIST_POSITION || position == ADD_QUOTE_POSITION) {
                return BUTTON_VIEW_TYPE;
            } else {
                return ITEM_VIEW_TYPE;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewType == BUTTON_VIEW_TYPE) {
            context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.watchlist_title_add_row, parent, false);
            viewHolder = new AddViewHolder(view);

        } else {
            context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.watchlist_title_row, parent, false);
            viewHolder = new ViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(context == null) {
            return;
        }

        // The cast needs the parent's context to be an Activity; if the application is null, the
        // row stays unbound.
        OrbisApp application = (OrbisApp)((Activity) context).getApplication();
        if(application == null) {
            return;
        }
        if (titleList.size() == 0) {
            switch (position) {
                case ADD_WATCHLIST_POSITION:
                    AddViewHolder addViewHolder0 = (AddViewHolder) holder;
                    addViewHolder0.addTextView.setText(context.getString(R.string.watchlist_direct_add_new_watchlist_text));
                    addViewHolder0.addTextView.setBackgroundColor(ContextCompat.getColor(context, R.color.watchlist_floating_button_sheet_color));
                    break;

                default:
                    ViewHolder viewHolderC = (ViewHolder) holder;
                    // One button row precedes the titles here, so position 1 maps to titleList
                    // index 0.
                    int current = position - 1;
                    // The range check skips binding for any position outside the list.
                    if(current >= 0 && current < titleList.size()) {
                        viewHolderC.title.setText(titleList.get(current).getTitle());

                        WatchListTitleItem item = titleList.get(current);
                        AccountWatchlist watchlist = application.getAccountWatchlist();
                        if(item != null && watchlist != null) {
                            Map<Integer, String> titleMap = watchlist.getTitleMap();
                            // If either the watchlist or its title map is null, the title text is
                            // still set but the row background is not touched.
                            if(titleMap != null) {
                                // The row gets the select color when its title equals the map's
                                // value for the default tag. When the map has no such key, get
                                // returns null, equals is false, and the sheet color is used.
                                if(item.getTitle().equals(titleMap.get(application.getAccountWatchlistDefaultTag()))) {
                                    viewHolderC.watchListTitleListFragment.setBackgroundColor(ContextCompat.getColor(context, R.color.watchlist_floating_button_select_color));
                                } else {
                                    viewHolderC.watchListTitleListFragment.setBackgroundColor(ContextCompat.getColor(context, R.color.watchlist_floating_button_sheet_color));
                                }
                            }
                        }
                    }
                    break;
            }
        } else {
            switch (position) {
                case ADD_WATCHLIST_POSITION:
                    AddViewHolder addViewHolder0 = (AddViewHolder) holder;
                    addViewHolder0.addTextView.setText(context.getString(R.string.watchlist_direct_add_new_watchlist_text));
                    addViewHolder0.addTextView.setBackgroundColor(ContextCompat.getColor(context, R.color.watchlist_floating_button_sheet_color));
                    break;
                case ADD_QUOTE_POSITION:
                    AddViewHolder addViewHolder1 = (AddViewHolder) holder;
                    addViewHolder1.addTextView.setText(context.getString(R.string.watchlist_direct_add_new_quote_text));
                    addViewHolder1.addTextView.setBackgroundColor(ContextCompat.getColor(context, R.color.watchlist_floating_button_sheet_color));
                    break;
                default:
                    ViewHolder viewHolderC = (ViewHolder) holder;
                    // Two button rows come first, so position 2 maps to index 0. Example: position
                    // 4 with 3 titles maps to index 2, the last one.
                    int current = position - 2;
                    if(current >= 0 && current < titleList.size()) {
                        viewHolderC.title.setText(titleList.get(current).getTitle());

                        WatchListTitleItem item = titleList.get(current);
                        AccountWatchlist watchlist = application.getAccountWatchlist();
                        if(item != null && watchlist != null) {
                            Map<Integer,String> titleMap = watchlist.getTitleMap();
                            if(titleMap != null) {
                                if(item.getTitle().equals(titleMap.get(application.getAccountWatchlistDefaultTag()))) {
                                    viewHolderC.watchListTitleListFragment.setBackgroundColor(ContextCompat.getColor(context, R.color.watchlist_floating_button_select_color));
                                } else {
                                    viewHolderC.watchListTitleListFragment.setBackgroundColor(ContextCompat.getColor(context, R.color.watchlist_floating_button_sheet_color));
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Keep in step with getItemViewType: the count is the size plus 2, or 1 for an empty list.
        if(titleList.size() > 0) {
            return titleList.size() + TITLE_COUNT_TWO;
        } else {
            return titleList.size() + TITLE_COUNT_ONE;
        }

    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The same value, 0, is returned for every position.
        return 0;
    }

    /**
     * Holds a title row; the LinearLayout is the view whose background shows the highlight.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout watchListTitleListFragment;
        private TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            watchListTitleListFragment = (LinearLayout) itemView.findViewById(R.id.watchlist_title_list_fragment);
            title = (TextView) itemView.findViewById(R.id.watchlist_title_text);
        }
    }

    /**
     * Holds a button row; the same layout serves both the add-watchlist and the add-quote buttons.
     */
    private class AddViewHolder extends RecyclerView.ViewHolder {
        private TextView addTextView;

        AddViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            addTextView = (TextView) itemView.findViewById(R.id.watchlist_title_add_button);
        }
    }
}
