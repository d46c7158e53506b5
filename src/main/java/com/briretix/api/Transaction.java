package com.briretix.api;

/**
 * Codes must stay unique, because lookups return the first constant that matches.
 */
public enum Transaction {
	// Stock trades
	BUY("B", "BUY"), SELL("S", "SELL"), SHORT_SELL("SS"), BUY_TO_COVER("BC"),

	// Options
	BUY_TO_OPEN("BTO"), BUY_TO_CLOSE("BTC"), SELL_TO_OPEN("STO"), SELL_TO_CLOSE("STC");

	private String code;
	private String notificationCode;

	/**
	 * Uses the same string for the order code and the notification code.
	 */
	private Transaction(String code) {
		this(code, code);
	}

	private Transaction(String code, String notificationCode) {
		this.code = code;
		this.notificationCode = notificationCode;
	}

	/**
	 * Get a transaction given its code.
	 * <p>
	 * The comparison is case-sensitive. Any code that is not found will
	 * return <tt>null</tt>.
	 * 
	 * @param s
	 *            The transaction code
	 * @return The transaction or <tt>null</tt> if no corresponding
	 *         transaction is found.
	 */
	public static Transaction fromCode(String s) {
		for (Transaction transaction : Transaction.values())
			if (transaction.code.equals(s))
				return transaction;

		return null;
	}

	/**
	 * Matches the notification code, which differs from the order code only for BUY and SELL. For
	 * example, "BUY" resolves here while fromCode needs "B".
	 */
	public static Transaction fromNotification(String code) {
		for (Transaction transaction : Transaction.values()) {
			if (transaction.notificationCode.equals(code)) {
				return transaction;
			}
		}
		return null;
	}
}
