/*
 * Maps the market codes "N" and "Q" to enum values.
 */
package com.briretix.api;

public enum SymbolMarket {
	N("N"), Q("Q");

	private String code;

	SymbolMarket(String code) {
		this.code = code;
	}

	/**
	 * Matching is exact; any other string, or null, returns null.
	 */
	public static SymbolMarket getSymbolMarket(String s) {
		for (SymbolMarket symbolMarket : SymbolMarket.values()) {
			if (symbolMarket.code.equals(s))
				return symbolMarket;

		}
		return null;
	}
}
