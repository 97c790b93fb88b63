/*
 * Runtime-visible class annotation listing the permission strings a route target needs.
 */
package rx.android.router.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Permission(val value: Array<String>)
