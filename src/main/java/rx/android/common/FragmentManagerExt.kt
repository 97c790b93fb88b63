/*
 * Each helper begins a FragmentTransaction, runs the block with it as receiver, and commits it in
 * one of four ways: deferred or immediate, with or without state loss allowed.
 */
package rx.android.common

import android.annotation.SuppressLint
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction

fun FragmentManager.transaction(block: FragmentTransaction.() -> Unit) {
    val t = beginTransaction()
    block(t)
    t.commit()

}

/**
 * commitNow throws IllegalStateException if the block calls addToBackStack.
 */
fun FragmentManager.transactionNow(block: FragmentTransaction.() -> Unit) {
    val t = beginTransaction()
    block(t)
    t.commitNow()
}

@SuppressLint("CommitTransaction")
fun FragmentManager.transactionAllowingStateLoss(block: FragmentTransaction.() -> Unit) {
    val t = beginTransaction()
    block(t)
    t.commitAllowingStateLoss()
}

@SuppressLint("CommitTransaction")
fun FragmentManager.transactionNowAllowingStateLoss(block: FragmentTransaction.() -> Unit) {
    val t = beginTransaction()
    block(t)
    t.commitNowAllowingStateLoss()
}
