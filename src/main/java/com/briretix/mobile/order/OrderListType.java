/*
 * Lists the kinds of order list the app can request, each paired with the lowercase key that
 * getType returns.
 */
package com.briretix.mobile.order;

public enum OrderListType {
  /**
   * 今日单
   */
  TODAY("today"),
  /**
   * 最新单
   */
  LATEST("latest"),
  /**
   * 今日执行单
   */
  EXECUTED_TODAY("executed"),
  /**
   * 开放单
   */
  OPEN("open");

  private String type;

  OrderListType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }
}
