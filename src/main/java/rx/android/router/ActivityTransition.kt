/*
 * Groups enter and exit animations for starting and finishing activities.
 */
package rx.android.router

data class ActivityTransition(val startEnter: Int,
                              val startExit: Int,
                              val finishEnter: Int,
                              val finishExit: Int)
