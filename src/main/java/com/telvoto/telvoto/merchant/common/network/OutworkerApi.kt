/*
 * Declares two POST endpoints of the marketing service, each taking a JSON body and emitting the
 * wrapped server Response as an RxJava Observable.
 */
package com.telvoto.telvoto.merchant.common.network

import com.telvoto.telvoto.merchant.common.network.request.OutworkerConfigRequest
import com.telvoto.telvoto.merchant.common.network.request.OutworkerLocationRequest
import com.telvoto.telvoto.merchant.pojo.OutworkerConfigResponse
import com.telvoto.telvoto.merchant.pojo.Response
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface OutworkerApi {
    @POST("vendor.marketingservice/api/Qjw/GetUserLocationGroup")
    fun outworkerConfig(@Body param: OutworkerConfigRequest): Observable<Response<OutworkerConfigResponse>>

    /**
     * Uploads a location record; the wrapped data is a plain String.
     */
    @POST("vendor.marketingservice/api/Qjw/CreateUserLocationRecord")
    fun sendUserLocation(@Body req: OutworkerLocationRequest): Observable<Response<String>>
}
