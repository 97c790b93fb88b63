/*
 * Request body naming the code record to redeem and its type.
 */
package com.telvoto.telvoto.merchant.http.beans;

public class JsonConfirmOrder {
	/**
	 * 商城码或者二维码的Id
	 */
	public int OrderId;
	/**
	 * 验证码类型：10：商城码核销，20：二维码核销
	 */
	public int OrderType;
}
