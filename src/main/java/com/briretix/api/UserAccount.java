package com.briretix.api;

import java.io.Serializable;

/**
 * Representation of a user account
 * 
 * 
 */
public class UserAccount implements Serializable {

	private String accountNumber;
	/**
	 * Stays 0 until set.
	 */
	private long accountId;
	private String fullName;
	/**
	 * Defaults give non-null classification and balances until a setter assigns something else,
	 * null included.
	 */
	private AccountClassification accountClassification = AccountClassification.CASH;
	private AccountBalance balance = new AccountBalance();
	private boolean preferred;
	private int optionLevel;
	/**
	 * Replaced only through its setter, which is not synchronized, unlike the balance accessors.
	 */
	private CurrentBalance currentBalance = new CurrentBalance();

	/**
	 * @param accountNumber
	 *            The user's account to set
	 */
	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	/**
	 * @return The user's account
	 */
	public String getAccountNumber() {
		return accountNumber;
	}

	
	/**
	 * @return The user's unique account ID
	 */
	public long getAccountId() {
		return accountId;
	}

	/**
	 * The unique ID of the user's account
	 * 
	 * @param accountId
	 */
	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	/**
	 * The full name of the user's account
	 * 
	 * @param fullName
	 */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/**
	 * The full name of the user's account
	 * 
	 * @return
	 */
	public String getFullName() {
		return fullName;
	}

	/**
	 * Set the account classification
	 * 
	 * @param accountClassification
	 *            The account classification to set
	 */
	public void setAccountClassification(AccountClassification accountClassification) {
		this.accountClassification = accountClassification;
	}

	/**
	 * @return The account classification. The default is {@link AccountClassification#CASH}
	 */
	public AccountClassification getAccountClassification() {
		return accountClassification;
	}

	/**
	 * Balance of the account.
	 * 
	 * @return The account's balance
	 */
	public synchronized AccountBalance getBalance() {
		// Synchronized on this account, so reads and writes of balance by different threads are
		// ordered. The other fields are not guarded.
		return balance;
	}

	/**
	 * Set the current balance
	 * 
	 * @param balance
	 *            The account balance to set
	 */
	public synchronized void setBalance(AccountBalance balance) {
		this.balance = balance;
	}

	/**
	 * Get whether the account is preferred
	 * 
	 * @return Whether the account is the preferred account for the user
	 */
	public boolean isPreferred() {
		return preferred;
	}

	/**
	 * Set whether the account is the preferred account for the user.
	 * 
	 * @param preferred
	 *            Whether the account is the preferred account for the user
	 */
	public void setPreferred(boolean preferred) {
		this.preferred = preferred;
	}

	public int getOptionLevel() {
		return optionLevel;
	}

	public void setOptionLevel(int optionLevel) {
		this.optionLevel = optionLevel;

	}

	public CurrentBalance getCurrentBalance() {
		return currentBalance;
	}

	public void setCurrentBalance(CurrentBalance currentBalance) {
		this.currentBalance = currentBalance;
	}
}
