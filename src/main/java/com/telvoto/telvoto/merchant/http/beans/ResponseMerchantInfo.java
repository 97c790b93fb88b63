/*
 * Typed response whose Data field holds a JsonMerchantInfo.
 */
package com.telvoto.telvoto.merchant.http.beans;

import com.telvoto.telvoto.merchant.http.beans.base.JsonResult;

public class ResponseMerchantInfo extends JsonResult<JsonMerchantInfo>{
}
