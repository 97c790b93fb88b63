/*
 * Merchant profile data: identity, store name and address, operator contact and ID card images,
 * business licence and organization code URLs, and merchant type.
 */
package com.telvoto.telvoto.merchant.http.beans;

public class JsonMerchantInfo {
    public int SSOID;
	public String PlatformMerchantID;
	/**
	 * 商户名称
	 */
	public String StoreName;
    /**
     * 运营商手机号
     */
    public String OperatorsPhone;
	/**
	 * 组织机构代码
	 */
	public String OrganizationCodeURL;
	/**
	 * 营业执照
	 */
	public String BusinessLicenseURL;
	/**
	 * 营业执照ID
	 */
	public String BusinessLicenseID;
	/**
	 * 法人名称
	 */
	public String LegalName;
	/**
	 * 商家联系方式
	 */
	public String OperatorsName;
	/**
	 * 身份证号正面
	 */
	public String OperatorsPositiveURL;
	/**
	 * 身份证号反面
	 */
	public String OperatorsNegativeURL;
	public String OperatorsCardID;
	public String StoreAddress;
	/**
	 * 商户类型 10:个体工商户   20：企业
	 */
	public int MerchantType;

	/**
	 * True only for type 20; type 10 and any other value count as not enterprise.
	 */
	public boolean isEnterprise(){
		return MerchantType==20;
	}
}
