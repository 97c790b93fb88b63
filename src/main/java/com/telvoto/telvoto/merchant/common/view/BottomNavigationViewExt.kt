/*
 * Extensions that add badges to a BottomNavigationView by reaching its first child, the menu view,
 * and the item views inside it. The badge view is cached in the item's tag, so showBadge inflates
 * it only once and hideBadge only toggles it. The tag is cast to View, so item tags must be left
 * for this use.
 */
package com.telvoto.telvoto.merchant.common.view

import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.view.LayoutInflater
import android.view.View
import com.telvoto.telvoto.merchant.R
import rx.android.common.hide
import rx.android.common.show

fun BottomNavigationView.showBadge(index: Int) {
    // The menu view must be child 0, and index must be an existing item, or a cast fails.
    val menuView = getChildAt(0) as BottomNavigationMenuView
    val itemView = menuView.getChildAt(index) as BottomNavigationItemView
    if (itemView.tag == null) {
        val badge = LayoutInflater.from(itemView.context)
                .inflate(R.layout.view_notification_badge, itemView, false)
        itemView.addView(badge)
        itemView.tag = badge
    }
    (itemView.tag as View).show()
}

fun BottomNavigationView.hideBadge(index: Int) {
    val menuView = getChildAt(0) as BottomNavigationMenuView
    val itemView = menuView.getChildAt(index) as BottomNavigationItemView
    // If no badge was ever inflated, there is nothing to hide.
    if (itemView.tag != null) {
        (itemView.tag as View).hide()
    }
}
