/*
 * Holds an optional back-press handler, presumably returning true when it consumed the press.
 */
package com.telvoto.telvoto.merchant.common.web

interface SupportOnBackPressedDelegate {
     var onBackPressedDelegate: (() -> Boolean)?
}
