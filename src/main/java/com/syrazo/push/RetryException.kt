/*
 * Carries a nonzero JPush result code so execute's retry step chooses its delay.
 */
package com.syrazo.push

internal class RetryException(val code: Int) : Exception()
