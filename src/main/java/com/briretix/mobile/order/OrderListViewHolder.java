/*
 * Holds the views of one order row so that a recycled row can be filled again without searching
 * its view tree. OrdersItemAdapter creates a holder when it inflates a new row, looks up each view
 * once through the setters, and stores the holder as the row's tag. On later binds it reads the
 * holder back from the tag and fills the views through the getters. The fields cover the order's
 * summary line, a container whose background marks multi-leg orders, and four fixed leg slots,
 * each with a table row plus action, quantity and information text views. A field stays null if
 * the layout lacks its view, and the adapter checks each one before use.
 */
package com.briretix.mobile.order;

import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * A plain mutable container with no logic. It holds references into the row that carries it as its
 * tag, so it must stay paired with that row.
 */
class OrderListViewHolder {

	/**
	 * Summary views for the order itself; the adapter writes text and colours into them on every
	 * bind.
	 */
	private TextView orderRef;
	private TextView orderProfitLoss;
	private TextView orderSymbol;
	private TextView orderQuantity;
	private TextView orderAction;
	private TextView orderType;
	private TextView orderLastPrice;
	private TextView orderStatus;

	/**
	 * Leg slot rows, in first-to-fourth order, which the adapter shows or hides as a group
	 * according to the order's leg count.
	 */
	private TableRow firstOrderDetailTableRow;
	private TableRow secondOrderDetailTableRow;
	private TableRow thirdOrderDetailTableRow;
	private TableRow forthOrderDetailTableRow;

	/**
	 * Container whose background colour the adapter switches between the single-order shade and
	 * the multi-leg shade.
	 */
	private LinearLayout orderDetailRow;

	/**
	 * Per-slot text views: slot one receives leg index 0, slot two index 1, and so on, so there is
	 * no slot for a fifth leg.
	 */
	private TextView firstOrderAction;
	private TextView firstOrderQuantity;
	private TextView firstOrderInformation;
	
	private TextView secondOrderAction;
	private TextView secondOrderQuantity;
	private TextView secondOrderInformation;
	
	private TextView thirdOrderAction;
	private TextView thirdOrderQuantity;
	private TextView thirdOrderInformation;
	
	private TextView forthOrderAction;
	private TextView forthOrderQuantity;
	private TextView forthOrderInformation;

	public TextView getOrderRef() {
		return orderRef;
	}

	public void setOrderRef(TextView orderRef) {
		this.orderRef = orderRef;
	}

	TextView getOrderSymbol() {
		return orderSymbol;
	}

	void setOrderSymbol(TextView orderSymbol) {
		this.orderSymbol = orderSymbol;
	}

	TextView getOrderQuantity() {
		return orderQuantity;
	}

	void setOrderQuantity(TextView orderQuantity) {
		this.orderQuantity = orderQuantity;
	}

	TextView getOrderAction() {
		return orderAction;
	}

	void setOrderAction(TextView orderAction) {
		this.orderAction = orderAction;
	}

	public TextView getOrderType() {
		return orderType;
	}

	public void setOrderType(TextView type) {
		this.orderType = type;
	}

	TextView getOrderLastPrice() {
		return orderLastPrice;
	}

	void setOrderLastPrice(TextView orderLastPrice) {
		this.orderLastPrice = orderLastPrice;
	}

	TextView getOrderStatus() {
		return orderStatus;
	}

	void setOrderStatus(TextView orderStatus) {
		this.orderStatus = orderStatus;
	}

	TableRow getFirstOrderDetailTableRow() {
		return firstOrderDetailTableRow;
	}

	void setFirstOrderDetailTableRow(TableRow firstTableRow) {
		this.firstOrderDetailTableRow = firstTableRow;
	}

	TableRow getSecondOrderDetailTableRow() {
		return secondOrderDetailTableRow;
	}

	void setSecondOrderDetailTableRow(TableRow secondTableRow) {
		this.secondOrderDetailTableRow = secondTableRow;
	}

	TableRow getThirdOrderDetailTableRow() {
		return thirdOrderDetailTableRow;
	}

	void setThirdOrderDetailTableRow(TableRow thirdTableRow) {
		this.thirdOrderDetailTableRow = thirdTableRow;
	}

	TableRow getForthOrderDetailTableRow() {
		return forthOrderDetailTableRow;
	}

	void setForthOrderDetailTableRow(TableRow forthTableRow) {
		this.forthOrderDetailTableRow = forthTableRow;
	}
	
	LinearLayout getOrderDetailRow() {
		return orderDetailRow;
	}

	void setOrderDetailRow(LinearLayout orderDetailRow) {
		this.orderDetailRow = orderDetailRow;
	}

	TextView getFirstOrderAction() {
		return firstOrderAction;
	}

	void setFirstOrderAction(TextView firstOrderAction) {
		this.firstOrderAction = firstOrderAction;
	}

	TextView getFirstOrderQuantity() {
		return firstOrderQuantity;
	}

	void setFirstOrderQuantity(TextView firstOrderQuantity) {
		this.firstOrderQuantity = firstOrderQuantity;
	}

	TextView getFirstOrderInformation() {
		return firstOrderInformation;
	}

	void setFirstOrderInformation(TextView firstOrderInformation) {
		this.firstOrderInformation = firstOrderInformation;
	}

	TextView getSecondOrderQuantity() {
		return secondOrderQuantity;
	}

	void setSecondOrderQuantity(TextView secondOrderQuantity) {
		this.secondOrderQuantity = secondOrderQuantity;
	}

	TextView getSecondOrderAction() {
		return secondOrderAction;
	}

	void setSecondOrderAction(TextView secondOrderAction) {
		this.secondOrderAction = secondOrderAction;
	}

	TextView getSecondOrderInformation() {
		return secondOrderInformation;
	}

	void setSecondOrderInformation(TextView secondOrderInformation) {
		this.secondOrderInformation = secondOrderInformation;
	}

	TextView getThirdOrderQuantity() {
		return thirdOrderQuantity;
	}

	void setThirdOrderQuantity(TextView thirdOrderQuantity) {
		this.thirdOrderQuantity = thirdOrderQuantity;
	}

	TextView getThirdOrderAction() {
		return thirdOrderAction;
	}

	void setThirdOrderAction(TextView thirdOrderAction) {
		this.thirdOrderAction = thirdOrderAction;
	}

	TextView getThirdOrderInformation() {
		return thirdOrderInformation;
	}

	void setThirdOrderInformation(TextView thirdOrderInformation) {
		this.thirdOrderInformation = thirdOrderInformation;
	}

	TextView getForthOrderQuantity() {
		return forthOrderQuantity;
	}

	void setForthOrderQuantity(TextView forthOrderQuantity) {
		this.forthOrderQuantity = forthOrderQuantity;
	}

	TextView getForthOrderAction() {
		return forthOrderAction;
	}

	void setForthOrderAction(TextView forthOrderAction) {
		this.forthOrderAction = forthOrderAction;
	}

	TextView getForthOrderInformation() {
		return forthOrderInformation;
	}

	void setForthOrderInformation(TextView forthOrderInformation) {
		this.forthOrderInformation = forthOrderInformation;
	}

	/**
	 * The adapter blanks this view before each bind and fills it only when the profit or loss is
	 * non-zero.
	 */
	TextView getOrderProfitLoss() {
		return orderProfitLoss;
	}

	void setOrderProfitLoss(TextView orderProfitLoss) {
		this.orderProfitLoss = orderProfitLoss;
	}

}
