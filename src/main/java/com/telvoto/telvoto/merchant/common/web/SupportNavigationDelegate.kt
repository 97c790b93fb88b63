/*
 * Lets a component be told to show or hide its navigation bar.
 */
package com.telvoto.telvoto.merchant.common.web

interface SupportNavigationDelegate {
     fun navigationShow(isShow: Boolean)
}
