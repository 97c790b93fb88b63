/*
 * Builds shared-element scene transition options from views, pairing each view with its transition
 * name. Every entry point converts to a typed array of pairs and ends in the array overload, which
 * drops null pairs.
 */
package rx.android.common

import android.app.Activity
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.util.Pair
import android.view.View

/**
 * A view without a transition name yields null and is dropped later.
 */
fun View.toSharedElementPair(): Pair<View, String>? {
    return transitionName?.let { return Pair.create(this, it) }
}

fun Array<out View>.makeSceneTransitionAnimation(activity: Activity): ActivityOptionsCompat? {
    return map { it.toSharedElementPair() }.makeSceneTransitionAnimation(activity)
}

/**
 * Returns null when no pair remains, for example when two views both lack transition names, so no
 * options are built.
 */
fun Array<out Pair<View, String>?>.makeSceneTransitionAnimation(activity: Activity): ActivityOptionsCompat? {
    val arr = filterNotNull().toTypedArray()
    return if (!arr.isEmpty()) {
        ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *arr)
    } else null
}

fun List<Pair<View, String>?>.makeSceneTransitionAnimation(activity: Activity): ActivityOptionsCompat? {
    return toTypedArray().makeSceneTransitionAnimation(activity)
}

fun Activity.makeSceneTransitionAnimation(vararg views: View): ActivityOptionsCompat? {
    return views.makeSceneTransitionAnimation(this)
}
