/*
 * Request payload carrying a single SSO identifier as a string.
 */
package com.telvoto.telvoto.merchant.http.beans;

public class JsonGetHomePage {
	public String SSOID;
}
