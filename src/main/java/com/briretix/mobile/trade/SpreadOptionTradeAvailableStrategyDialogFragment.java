/*
 * Shows a dialog with a vertical RecyclerView list of available spread strategies, built in
 * onCreateView around the fragment's item list. The adapter receives the list field as it stands
 * when the view is created, and while that list is null the adapter reports no rows.
 */
package com.briretix.mobile.trade;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briretix.mobile.R;

import java.util.List;

public class SpreadOptionTradeAvailableStrategyDialogFragment extends DialogFragment {

    private RecyclerView spreadOptionTradeAvailableStrategyRecycleView;
    private RecyclerView.LayoutManager spreadOptionTradeAvailableStrategyLayoutManager;
    private SpreadOptionTradeAvailableStrategyAdapter spreadOptionTradeAvailableStrategyAdapter;

    /**
     * Handed to the adapter in onCreateView. Assigning a new list to this field afterwards does
     * not reach the adapter, which keeps the earlier reference.
     */
    private List<SpreadOptionTradeAvailableStrategyItem> spreadOptionTradeAvailableStrategyItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.spread_option_trade_available_strategy_dialog, container, false);

        FragmentActivity activity = getActivity();
        // Without an activity, the bare layout is returned and no list is set up.
        if (activity == null) {
            return v;
        }

        spreadOptionTradeAvailableStrategyRecycleView = v.findViewById(R.id.option_trade_available_strategy_recycle_view);
        spreadOptionTradeAvailableStrategyLayoutManager = new LinearLayoutManager(activity);
        spreadOptionTradeAvailableStrategyRecycleView.setItemAnimator(new DefaultItemAnimator());
        spreadOptionTradeAvailableStrategyAdapter = new SpreadOptionTradeAvailableStrategyAdapter(spreadOptionTradeAvailableStrategyItems);
        spreadOptionTradeAvailableStrategyRecycleView.setLayoutManager(spreadOptionTradeAvailableStrategyLayoutManager);
        spreadOptionTradeAvailableStrategyRecycleView.setAdapter(spreadOptionTradeAvailableStrategyAdapter);

        return v;
    }
}
