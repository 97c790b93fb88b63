/*
 * A nested tree of areas for a picker view, which shows each node's value text.
 */
package com.telvoto.telvoto.merchant.pojo

import com.contrarywind.interfaces.IPickerViewData

data class Area(
    val id: String, val value: String,
    val children: List<Area>
) : IPickerViewData {
    override fun getPickerViewText(): String {
        return value
    }
}
