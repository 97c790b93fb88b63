/*
 * Home page request type; it declares no fields of its own.
 */
package com.telvoto.telvoto.merchant.http.beans;

public class RequestGetHomePage{
}
