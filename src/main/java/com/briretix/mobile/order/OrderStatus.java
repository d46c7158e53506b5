/*
 * Carries one mutable flag telling whether an order may be cancelled; it defaults to false.
 */
package com.briretix.mobile.order;

public class OrderStatus {
	private boolean cancelable;
	
	public OrderStatus() {
		
	}
	
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}
	
	public boolean isCancelable() {
		return cancelable;
	}
}
