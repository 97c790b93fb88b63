/*
 * User-information response that adds account, password, profile and avatar fields to the common
 * result flags.
 */
package com.telvoto.telvoto.merchant.account.bean;

/**
 * 用户信息响应实体bean
 *
 */
public class UserInfoDto extends HttpResult {

	public String Account;
	public String Pswd;
	public String NickName;
	public int sooId;
	public String Gender;
	public String Birthday;
	public String Phone;
	public String HeadImage;	// 头像地址
	
}
