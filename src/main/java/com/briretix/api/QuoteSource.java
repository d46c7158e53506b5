/*
 * Maps lowercase source codes, such as "delayed", to quote source values.
 */
package com.briretix.api;

/**
 * The source of the quote data
 * 
 * 
 */
public enum QuoteSource {
	REALTIME("realtime"), DELAYED("delayed"), CBOE1("cboe1"), BATS("bats");

	private String code;

	private QuoteSource(String code) {
		this.code = code;
	}

	/**
	 * Matching is exact and case-sensitive, so "DELAYED" or null returns null.
	 */
	public static QuoteSource fromCode(String code) {
		for (QuoteSource quoteSource : QuoteSource.values())
			if (quoteSource.code.equals(code))
				return quoteSource;

		return null;
	}
}
