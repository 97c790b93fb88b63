/*
 * Makes InputValidator's members reachable under this package and class name.
 */
package com.telvoto.telvoto.merchant.util.common;

public class PhoneUtils extends com.telvoto.telvoto.merchant.common.ui.InputValidator {
}
