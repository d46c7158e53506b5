package com.briretix.api;

import java.io.Serializable;

/**
 * This class provides additional information about a given instrument in the
 * context of shorting/lending.
 */
public class QuoteShortabilityInfo implements Serializable {

	/**
	 * All setters are package-private, so only com.briretix.api fills these fields. Until then the
	 * flags read false and the numbers read 0.
	 */
	private boolean shortability;
	private boolean locatedRequired;
	private boolean located;
	private double rate;
	private long shares;

	/**
	 * Get whether the instrument can be shorted.
	 * 
	 * @return True if it can be shorted
	 */
	public boolean isShortability() {
		return shortability;
	}

	void setShortability(boolean shortability) {
		this.shortability = shortability;
	}

	/**
	 * Get whether orders on the security will have to specify whether the short
	 * position is also &quot;located&quot;.
	 * 
	 * @return Whether a located status is required.
	 */
	public boolean isLocatedRequired() {
		return locatedRequired;
	}

	void setLocatedRequired(boolean locatedRequired) {
		this.locatedRequired = locatedRequired;
	}

	/**
	 * Get whether the shares are located.
	 * 
	 * @return Whether the shares are located
	 */
	public boolean isLocated() {
		return located;
	}

	void setLocated(boolean located) {
		this.located = located;
	}

	/**
	 * Get the interest rate of the short position for this instrument.
	 * 
	 * @return The interest rate.
	 */
	public double getRate() {
		return rate;
	}

	void setRate(double rate) {
		this.rate = rate;
	}

	/**
	 * Get the number of shares that are currently shortable for the instrument.
	 * 
	 * @return The number of shares that can be shorted
	 */
	public long getShares() {
		return shares;
	}

	/**
	 * Share count is a long. It stays 0 when never set, which reads the same as nothing shortable.
	 */
	void setShares(long shares) {
		this.shares = shares;
	}
}
