/*
 * Gson request body carrying one store id, sent under the name StoreId.
 */
package com.telvoto.telvoto.merchant.common.network.request

import com.google.gson.annotations.SerializedName

data class GetStoreInfo(
        @SerializedName("StoreId") val storeId: String
)
