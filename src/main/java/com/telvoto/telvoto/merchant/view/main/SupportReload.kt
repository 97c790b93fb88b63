/*
 * Contract for screens that can redo their loading on request.
 */
package com.telvoto.telvoto.merchant.view.main

interface SupportReload {
    fun reload()
}
