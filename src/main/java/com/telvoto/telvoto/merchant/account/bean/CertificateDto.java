/*
 * Code-check response that adds the certificate ID required by the reset request.
 */
package com.telvoto.telvoto.merchant.account.bean;

/**
 * 校验验证码响应实体bean
 */
public class CertificateDto extends HttpResult {

	public String CertificateID;

}
