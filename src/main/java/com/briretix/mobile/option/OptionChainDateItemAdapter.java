/*
 * Adapter that shows a list of dates, one per row in a single text view, formatted in the medium
 * date style of the default locale. Rows are recycled through a holder kept in each view's tag.
 */
package com.briretix.mobile.option;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.briretix.mobile.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

class OptionChainDateItemAdapter extends ArrayAdapter<Date>
{

    /**
     * Built once per adapter, so the locale is taken when the adapter is constructed.
     */
    private DateFormat displayDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

    OptionChainDateItemAdapter(Context context, int textViewResourceId)
    {
        super(context, textViewResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        OptionChainDateListViewHolder holder = new OptionChainDateListViewHolder();

        // Only a newly inflated row looks up its text view; a recycled row reuses the holder
        // stored in its tag, which requires every row to pass through this branch first.
        if (null == convertView)
        {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            convertView = inflater.inflate(R.layout.quote_option_chain_date_row, parent, false);

            TextView dateView = (TextView) convertView.findViewById(R.id.trade_option_chain_date);

            holder.setDate(dateView);

            convertView.setTag(holder);
        }
        else
        {
            holder = (OptionChainDateListViewHolder) convertView.getTag();
        }

        Date date = this.getItem(position);

        // A null item skips the update, so a recycled row keeps showing the date it had before.
        if (null != date && null != holder)
        {
            setOptionChainDate(date, holder);
        }

        return convertView;
    }

    private void setOptionChainDate(Date date, OptionChainDateListViewHolder holder)
    {
        TextView dateView = holder.getDate();

        if (null != dateView)
        {
            if (null != date)
            {
                dateView.setText(this.displayDateFormat.format(date));
            }
            else
            {
                dateView.setText(null);
            }
        }
    }
}
