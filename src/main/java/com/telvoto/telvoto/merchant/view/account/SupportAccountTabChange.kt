/*
 * Declares one callback for switching to an account tab by its integer index.
 */
package com.telvoto.telvoto.merchant.view.account

interface SupportAccountTabChange {
    fun changeTab(index: Int)
}
