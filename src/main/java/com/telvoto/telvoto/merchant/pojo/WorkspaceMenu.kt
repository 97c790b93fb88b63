/*
 * Describes one workspace menu entry parsed by Gson, mapping the JSON keys onto Kotlin properties.
 */
package com.telvoto.telvoto.merchant.pojo

import com.google.gson.annotations.SerializedName

data class WorkspaceMenu(
        @SerializedName("MenuId")
        val id: String,
        @SerializedName("MenuName")
        val name: String,
        @SerializedName("MenuUrl")
        val url: String?,
        @SerializedName("MenuIconUrl")
        val icoUrl: String,
        @SerializedName("RoleKey")
        val roleKey: List<Int>)
