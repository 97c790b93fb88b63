/*
 * Pairs a permission name with whether it was granted.
 */
package rx.android.permissions

data class PermissionResult(val permission: String, val result: Boolean)
