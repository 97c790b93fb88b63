/*
 * Generic response envelope with error flag, code, messages and a typed Data payload.
 */
package com.telvoto.telvoto.merchant.http.beans.base;

public class JsonResult<T>{
	/**
	 * 是否错误
	 */
	public boolean IsError;
	/**
	 * 错误代码
	 */
	public int ErrCode;
	/**
	 * 错误面向用户提示的信息
	 */
	public String ErrMsg;
	/**
	 * 错误详细信息
	 */
	public String DetailError;
	/**
	 * 业务实体
	 */
	public T Data;
	
	/**
	 * True whenever Data is set, even if IsError is also true.
	 */
	public boolean isNotNull(){
		return Data != null;
	}
}
