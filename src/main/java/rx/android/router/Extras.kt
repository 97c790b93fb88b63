/*
 * Entry names serve as bundle keys for transition animation values.
 */
package rx.android.router

enum class Extras {
    START_ENTER_ANIM, START_EXIT_ANIM, FINISH_ENTER_ANIM, FINISH_EXIT_ANIM
}
