/*
 * Pairs one launch's result code with the optional intent it returned.
 */
package rx.android.result

import android.content.Intent

data class ActivityResult(val code: Int, val data: Intent?)
