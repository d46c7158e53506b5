package com.briretix.mobile.portfolio;

/*
   This class stores constants for the different types of data we can pass into our bundle: an
   order, or a portfolio entry.
 */
public enum BundlePassType {
  /* This is an order. */
  ORDER("order"),
  /* This is an entry found in our portfolio. */
  PORTFOLIO("portfolio");

  private String code;

  BundlePassType(String id) {
    code = id;
  }

  /**
   * Returns the lowercase code given at construction, such as "order".
   */
  public String getType() {return code;}
}
