package com.briretix.mobile.notification;

/**
 * One earnings report announced for a stock the user holds.
 */
class Earning {

	/**
	 * When the report comes out. The constant names are the "reportTime" values of the
	 * notification.
	 */
	enum ReportTime {
		PRIOR_OPEN, AFTER_CLOSE, OTHER
	}

	private String symbol;
	private double estimate;
	private long quantity;
	private double cost;
	private ReportTime reportTime;

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public double getEstimate() {
		return estimate;
	}

	public void setEstimate(double estimate) {
		this.estimate = estimate;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public ReportTime getReportTime() {
		return reportTime;
	}

	public void setReportTime(ReportTime reportTime) {
		this.reportTime = reportTime;
	}
}
