package com.briretix.api;

import java.util.ArrayList;

/**
 * Represents the portfolio list returned by the API.
 * 
 * @see PortfolioEntry
 * @see RealizedProfitLoss
 * 
 */
public class Portfolio extends ArrayList<PortfolioEntry> {

	/**
	 * Not part of the list contents, so the totals below never include it.
	 */
	private RealizedProfitLoss realizedProfitLoss;
	private PortfolioEntry portfolioEntry;

	/**
	 * Get the total value of all positions.
	 * 
	 * @return The total value
	 */
	public double getTotal() {
		// Plain sum over the listed entries. An empty portfolio returns 0.0.
		double sum = 0.0;
		for (PortfolioEntry portfolioEntry : this) {
			sum += portfolioEntry.getValue();
		}
		return sum;
	}

	/**
	 * Get the total gain for all positions.
	 * 
	 * @return Total gain
	 */
	public double getTotalGain() {
		// Adds each entry's stored gain as given. Nothing is derived from value or cost here.
		double sum = 0.0;

		for (PortfolioEntry minfinPortfolioEntry : this) {
			sum += minfinPortfolioEntry.getGain();
		}
		return sum;

	}

	/**
	 * Get the total amount by which all positions have gained or lost in value since
	 * the previous trading day's close.
	 * 
	 * To calculate this for specific positions see {@link PortfolioEntry#getDaysValue()}
	 * 
	 * @return The amount gained/lost today (positive or negative)
	 */
	public double getTodayGain() {
		// Adds each entry's day change, so gains and losses offset each other. For example, 12.5
		// and -4.0 give 8.5.
		double sum = 0.0;
		for (PortfolioEntry minfinPortfolioEntry : this)
			sum += minfinPortfolioEntry.getDaysValue();
		return sum;
	}

	public RealizedProfitLoss getRealizedProfitLoss() {
		return realizedProfitLoss;
	}

	/**
	 * Set a certain portfolio entry.
	 * 
	 * @param portfolioEntry Portfolio entry
	 */
	public void setPortfolioEntry(PortfolioEntry portfolioEntry) {

		this.portfolioEntry = portfolioEntry;
	}

	public void setRealizedProfitLoss(RealizedProfitLoss realizedProfitLoss) {
		this.realizedProfitLoss = realizedProfitLoss;
	}

	public PortfolioEntry getPortfolioEntry() {
		return portfolioEntry;
	}

}
