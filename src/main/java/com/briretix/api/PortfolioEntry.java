package com.briretix.api;

import java.io.Serializable;

/**
 * Represents a position in a user's portfolio
 * 
 * 
 */
public class PortfolioEntry implements Serializable {

	/**
	 * All amounts are stored as set and never derived from each other. For example, gain is not
	 * computed from value and cost.
	 */
	private double value;
	private String symbol;
	private double cost;
	private Quote quote;
	private String currency;
	private double quantity;
	private double gain;
	private double gainPercent;
	private boolean option;
	private boolean shortEntry;
	private double daysValue;

	public PortfolioEntry() {
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	/**
	 * Package-private, so only code in com.briretix.api can assign the currency.
	 */
	void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrency() {
		return currency;
	}

	/**
	 * Returns the last Quote for this instrument, or an empty Quote if none is set.
	 * 
	 * @return the last Quote for this instrument.
	 */
	public Quote getQuote() {
		// A fresh Quote is returned on every call while none is set. Changes made to it are not
		// kept, and callers cannot detect "no quote" by a null check.
		if (quote == null) {
			return new Quote();
		} else {
			return quote;
		}
	}

	/**
	 * Update the Quote for this instrument.
	 * 
	 * @param quote
	 *            The quote to be updated
	 */
	public void setQuote(Quote quote) {
		this.quote = quote;
	}

	/**
	 * @param gain
	 *            the gain to set
	 */
	public void setGain(double gain) {
		this.gain = gain;
	}

	/**
	 * @return the gain
	 */
	public double getGain() {
		return gain;
	}

	/**
	 * @param option
	 *            the option to set
	 */
	public void setOption(boolean option) {
		this.option = option;
	}

	/**
	 * @return the option
	 */
	public boolean isOption() {
		return option;
	}

	/**
	 * @param gainPercent
	 *            the gainPercent to set
	 */
	public void setGainPercent(double gainPercent) {
		this.gainPercent = gainPercent;
	}

	/**
	 * @return the gainPercent
	 */
	public double getGainPercent() {
		return gainPercent;
	}

	public boolean isShortEntry() {
		return shortEntry;
	}

	public void setShortEntry(boolean shortEntry) {
		this.shortEntry = shortEntry;
	}

	/**
	 * Get the value change of this position
	 * <em>relative to the previous trading day's closing price</em>.
	 * 
	 * @return The change value
	 */
	public double getDaysValue() {
		return daysValue;
	}

	public void setDaysValue(double daysValue) {
		this.daysValue = daysValue;
	}

}
