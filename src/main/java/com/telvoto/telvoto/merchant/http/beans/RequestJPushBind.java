/*
 * Push binding request whose Data is a single string beside the merchant id.
 */
package com.telvoto.telvoto.merchant.http.beans;

import com.telvoto.telvoto.merchant.http.beans.base.JsonMerchantId;

public class RequestJPushBind extends JsonMerchantId<String>{
}
