/*
 * RecyclerView adapter with one row per UserAccount that shows the account number. The row at
 * selectedPosition gets a highlight colour and a checked checkbox. onCreateViewHolder saves the
 * parent's context, which binding later uses to look up that colour. setSelectedPosition only
 * stores the index, so rows change only when they are rebound.
 */
package com.briretix.mobile.platform;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briretix.api.UserAccount;
import com.briretix.mobile.R;

import java.util.List;

public class PlatformAccountAdapter extends RecyclerView.Adapter<PlatformAccountAdapter.ViewHolder> {

    private List<UserAccount> accountList;
    private Context platformAccountAdapterContext;
    /**
     * Defaults to 0, so the first row is highlighted until another position is set.
     */
    private int selectedPosition = 0;

    class ViewHolder extends RecyclerView.ViewHolder{

        private TextView accountNumber;
        private LinearLayout platformAccountLayout;
        private CheckBox platformAccountCheckBox;

        public ViewHolder(View view) {
            super(view);
            accountNumber = (TextView) view.findViewById(R.id.platform_nav_account_number);
            platformAccountLayout = (LinearLayout) view.findViewById(R.id.platform_nav_account_layout);
            platformAccountCheckBox = (CheckBox) view.findViewById(R.id.platform_nav_account_checkbox);
        }
    }

    PlatformAccountAdapter(List<UserAccount> accountList) {
        this.accountList = accountList;
    }

    /**
     * Nothing is redrawn here; the adapter must be notified of a change for rows to rebind with
     * the new highlight.
     */
    public void setSelectedPosition( int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public PlatformAccountAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Saved for onBindViewHolder. RecyclerView creates a holder before binding it, so the
        // context is set by the time colours are looked up.
        platformAccountAdapterContext = parent.getContext();
        View view = LayoutInflater.from(platformAccountAdapterContext).inflate(R.layout.platform_nav_account_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlatformAccountAdapter.ViewHolder holder, int position) {

        if (position < 0 || position > accountList.size()) return;

        String name = accountList.get(position).getAccountNumber() ;
        holder.accountNumber.setText(name);
        // Non-selected rows are reset to transparent and unchecked because holders are recycled.
        // For example, with selectedPosition 2, a holder that last showed row 2 and is rebound to
        // row 5 loses its highlight.
        holder.platformAccountLayout.setBackgroundColor(selectedPosition == position ? ContextCompat.getColor(platformAccountAdapterContext, R.color.color_nav_account_background): Color.TRANSPARENT);
        holder.platformAccountCheckBox.setChecked(selectedPosition == position);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return accountList == null ? 0 : accountList.size();
    }

}
