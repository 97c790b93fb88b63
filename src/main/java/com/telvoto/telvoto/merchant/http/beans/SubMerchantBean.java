/*
 * Holds one sub-merchant account entry: account, name, SSO id, status, and sales and validation
 * counts for today and in total. Each field is read and written only through its getter and
 * setter.
 */
package com.telvoto.telvoto.merchant.http.beans;

public class SubMerchantBean {

	String Account;
	String Name;
	String SsoId;
	int Status;
	/**
	 * Today's counts and the totals are stored independently; nothing here keeps today's value at
	 * or below the total.
	 */
	int TodaySellCount;
	int TodayValidationCount;
	int TotalSellCount;
	int TotalValidationCount;

	public String getAccount() {
		return Account;
	}

	public String getName() {
		return Name;
	}

	public String getSsoId() {
		return SsoId;
	}

	public int getStatus() {
		return Status;
	}

	public int getTodaySellCount() {
		return TodaySellCount;
	}

	public int getTodayValidationCount() {
		return TodayValidationCount;
	}

	public int getTotalSellCount() {
		return TotalSellCount;
	}

	public int getTotalValidationCount() {
		return TotalValidationCount;
	}

	public void setAccount(String account) {
		Account = account;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setSsoId(String ssoId) {
		SsoId = ssoId;
	}

	public void setStatus(int status) {
		Status = status;
	}

	public void setTodaySellCount(int todaySellCount) {
		TodaySellCount = todaySellCount;
	}

	public void setTodayValidationCount(int todayValidationCount) {
		TodayValidationCount = todayValidationCount;
	}

	public void setTotalSellCount(int totalSellCount) {
		TotalSellCount = totalSellCount;
	}

	public void setTotalValidationCount(int totalValidationCount) {
		TotalValidationCount = totalValidationCount;
	}

}
