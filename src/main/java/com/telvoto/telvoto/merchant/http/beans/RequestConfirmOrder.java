/*
 * Order confirmation request: platform merchant id plus a JsonConfirmOrder payload.
 */
package com.telvoto.telvoto.merchant.http.beans;

import com.telvoto.telvoto.merchant.http.beans.base.JsonMerchantId;

public class RequestConfirmOrder extends JsonMerchantId<JsonConfirmOrder>{
}
