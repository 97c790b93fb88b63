/*
 * A Gson-parsed pair of amounts, both kept as nullable strings rather than numbers.
 */
package com.telvoto.telvoto.merchant.pojo

import com.google.gson.annotations.SerializedName

data class AmountStatistical(
        @SerializedName("RepairIncomeAmount") val earning: String?,//维修收入
        @SerializedName("CashWithdrawalAmount") val cashWithdrawal: String?//提现金额
)
