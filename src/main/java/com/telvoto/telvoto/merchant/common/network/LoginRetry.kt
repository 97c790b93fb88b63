/*
 * Marker error that authCheck raises on a 401 to trigger re-login.
 */
package com.telvoto.telvoto.merchant.common.network

class LoginRetry: Exception("Login retry") {
}
