/*
 * Declares the account, store, notice and order endpoints as a Retrofit interface; paths are
 * relative to the base URL set in Api, and each call returns an Observable that emits one Response
 * wrapper once subscribed.
 */
package com.telvoto.telvoto.merchant.common.network

import com.telvoto.telvoto.merchant.common.network.request.CheckRegisterMobile
import com.telvoto.telvoto.merchant.common.network.request.GetStoreInfo
import com.telvoto.telvoto.merchant.common.network.request.HaveNewOrderRequest
import com.telvoto.telvoto.merchant.common.network.request.Login
import com.telvoto.telvoto.merchant.common.network.request.OrderStatisticalRequest
import com.telvoto.telvoto.merchant.common.network.request.Register
import com.telvoto.telvoto.merchant.common.network.request.ResetPassword
import com.telvoto.telvoto.merchant.common.network.request.SmsVerifyCode
import com.telvoto.telvoto.merchant.pojo.Ad
import com.telvoto.telvoto.merchant.pojo.AmountStatistical
import com.telvoto.telvoto.merchant.pojo.Area
import com.telvoto.telvoto.merchant.pojo.ForceNotice
import com.telvoto.telvoto.merchant.pojo.HaveNewOrder
import com.telvoto.telvoto.merchant.pojo.NoticeDetail
import com.telvoto.telvoto.merchant.pojo.OrderStatistical
import com.telvoto.telvoto.merchant.pojo.Response
import com.telvoto.telvoto.merchant.pojo.Store
import com.telvoto.telvoto.merchant.pojo.StoreInfo
import com.telvoto.telvoto.merchant.pojo.UserToken
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ServiceApi {

    // 用户相关

    @POST("qjw.service/api/NativeApp/Login")
    fun login(@Body req: Login): Observable<Response<UserToken>>

    /**
     * Takes no arguments, so the request carries only what the client's interceptors add; Void
     * means the wrapped data is always null.
     */
    @POST("qjw.service/api/NativeApp/Logout")
    fun logout(): Observable<Response<Void>>

    @POST("qjw.service/api/NativeApp/Register")
    fun register(@Body req: Register): Observable<Response<String>>

    /**
     * As with logout, the wrapped data is Void, so callers read only the wrapper's other fields.
     */
    @POST("qjw.service/api/NativeApp/ForgetPwd")
    fun resetPassword(@Body req: ResetPassword): Observable<Response<Void>>

    /**
     * The mobile value is sent as a URL query parameter, not in a body.
     */
    @GET("qjw.service/api/NativeApp/GetImgVerifyCode")
    fun getImageVerifyCode(@Query("mobile") mobile: String): Observable<Response<String>>

    /**
     * Same query-parameter form as getImageVerifyCode, with a Boolean as data.
     */
    @GET("qjw.service/api/NativeApp/MobileIsRegist")
    fun isRegister(@Query("mobile") mobile: String): Observable<Response<Boolean>>

    @POST("qjw.service/api/NativeApp/CheckRegistMobile")
    fun checkRegisterMobile(@Body req: CheckRegisterMobile): Observable<Response<String>>

    @GET("qjw.service/api/NativeApp/Stores")
    fun stores(): Observable<Response<List<Store>>>

    /**
     * Declared POST although it takes no body parameter.
     */
    @POST("qjw.service/api/NativeApp/GetMerchantAdList")
    fun getBanner(): Observable<Response<List<Ad>>>

    @GET("qjw.service/api/NativeApp/GetForceNotice")
    fun getForceNotice(): Observable<Response<ForceNotice>>

    /**
     * The data type is declared nullable, so callers must handle a response with no detail.
     */
    @GET("qjw.service/api/NativeApp/GetNoticeDetail")
    fun getNoticeDetail(@Query("ID") id: String): Observable<Response<NoticeDetail?>>

    @POST("qjw.service/api/NativeApp/GetSmsVerifyCode")
    fun getSmsVerifyCode(@Body req: SmsVerifyCode): Observable<Response<Boolean>>

    @GET("qjw.service/api/NativeApp/GetArea")
    fun getArea(): Observable<Response<List<Area>>>

    /**
     * StoreMainInfo is reached by POST with a GetStoreInfo body, unlike the GET used by stores().
     */
    @POST("qjw.service/api/NativeApp/StoreMainInfo")
    fun storeInfo(@Body req: GetStoreInfo): Observable<Response<StoreInfo>>

    @POST("qjw.service/api/NativeApp/OrderStatistical")
    fun getOrderStatistical(@Body req: OrderStatisticalRequest): Observable<Response<OrderStatistical>>

    /**
     * Returns one HaveNewOrder result per subscription; repeated checks need repeated
     * subscriptions.
     */
    @POST("qjw.service/api/NativeApp/HaveNewOrder")
    fun haveNewOrder(@Body req: HaveNewOrderRequest): Observable<Response<HaveNewOrder>>

    /**
     * Takes no arguments, like stores() and getArea(), so nothing in the call itself selects which
     * record is returned.
     */
    @GET("qjw.service/api/NativeApp/GetMerchantAccount")
    fun getAmountStatistical(): Observable<Response<AmountStatistical>>
}
