/*
 * Home page response data: merchant identifiers, first-page URL and a numeric SSOID.
 */
package com.telvoto.telvoto.merchant.http.beans;

public class JsonHomePageResult {
	public String PlatformMerchantId;
	
	public String PlatformMerchantNo;
	
	/**
	 * 网页首页URL
	 */
	public String FirstPageUrl;
	
	public int SSOID;

}
