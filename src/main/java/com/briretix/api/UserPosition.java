/*
 * Holds three whole-number position totals: long cash, long margin and short. Each is set and read
 * on its own, with no checks.
 */
package com.briretix.api;

public class UserPosition {
	/**
	 * Each total reads 0 until its setter is called.
	 */
	private int totalLongCash;
	private int totalShort;
	private int totalLongMargin;

	public void setTotalLongCash(int totalLongCash) {
		this.totalLongCash = totalLongCash;
	}

	public void setTotalLongMargin(int totalLongMargin) {
		this.totalLongMargin = totalLongMargin;
	}

	public void setTotalShort(int totalShort) {
		this.totalShort = totalShort;
	}

	public int getTotalLongCash() {
		return totalLongCash;
	}

	public int getTotalLongMargin() {
		return totalLongMargin;
	}

	public int getTotalShort() {
		return totalShort;
	}

}
