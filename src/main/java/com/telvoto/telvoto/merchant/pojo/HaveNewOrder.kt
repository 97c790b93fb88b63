/*
 * Gson flag telling whether new orders exist; it is false when the field is absent.
 */
package com.telvoto.telvoto.merchant.pojo

import com.google.gson.annotations.SerializedName

data class HaveNewOrder(@SerializedName("HaveNewOrder")val haveNewOrder: Boolean = false)
