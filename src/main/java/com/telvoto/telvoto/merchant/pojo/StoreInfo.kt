/*
 * Carries the signed-in user's role, menus, businesses and store, plus figures such as repair
 * income, withdrawable amount and order counts, all mapped by Gson from the annotated keys. The
 * store field nests a full Store object.
 */
package com.telvoto.telvoto.merchant.pojo

import com.google.gson.annotations.SerializedName

data class StoreInfo(
    @SerializedName("UserId") val userId:String,
    @SerializedName("UserName") val userName:String,
    @SerializedName("MobilePhone") val phone:String,
    @SerializedName("RoleInStore") val role:Int,
    @SerializedName("RoleInStoreName") val roleName:String,
    @SerializedName("RoleMenu") val menus:List<WorkspaceMenu>,
    @SerializedName("UserFaceImgUrl") val avatar:String?,
    @SerializedName("OpenningBusiness") val businesses: List<Business>?,
    @SerializedName("Store") val store: Store,
    @SerializedName("RepairIncomeAmount") val repairIncomeAmount:String?,//维修收入
    @SerializedName("CashWithdrawalAmount") val cashWithdrawalAmount:String?, //可提现金额
    @SerializedName("TodayHandledOrderCount") val completedOrder:Int?, //今日完成订单数量
    @SerializedName("OnHandOrderCount") val pendingOrder:Int? //进行中订单数量
){
    /**
     * Admin status rests only on role being 200; any other value, such as 100, gives false.
     */
    val isAdmin: Boolean get() = role == 200
}
