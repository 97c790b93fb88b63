/*
 * Common response body whose flags and message fields callers check to decide success and pick an
 * error text.
 */
package com.telvoto.telvoto.merchant.account.bean;

import lib.json.util.JsonParser;

/**
 * Http请求响应结果通用实体bean
 *
 */
public class HttpResult {

	public boolean IsError;
	public boolean IsSuccess;
	public String Message;
	public String ErrMsg;
	public String DetailError;
	public String ErrCode;
    public static HttpResult fromJson(String json){
        return JsonParser.parse(json,HttpResult.class);
    }

}
