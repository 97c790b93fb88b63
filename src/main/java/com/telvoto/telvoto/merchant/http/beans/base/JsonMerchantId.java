/*
 * Generic request envelope: platform merchant id plus a typed Data payload.
 */
package com.telvoto.telvoto.merchant.http.beans.base;

public class JsonMerchantId<T>{
	/**
	 * 用户中心商户ID
	 */
	public String PlatformMerchantId;
	/**
	 * 数据
	 */
	public T Data;
}
