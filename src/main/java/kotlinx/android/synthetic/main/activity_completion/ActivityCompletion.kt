/*
 * Each property searches the Activity's current content view by id on every read and caches
 * nothing, so it only finds views after setContentView; JvmName lets Java call them as
 * ActivityCompletion.getPassword(activity).
 */
@file:JvmName("ActivityCompletion")

package kotlinx.android.synthetic.main.activity_completion

import android.app.Activity
import android.view.View
import android.widget.Button
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.view.account.AccountInputView
import com.telvoto.telvoto.merchant.view.account.AccountTextView

// Views of layout/activity_completion, as the retired kotlin-android-extensions plugin made them (only the ids used).
val Activity.password: AccountInputView get() = findViewById(R.id.password)
val Activity.shopName: AccountInputView get() = findViewById(R.id.shopName)
val Activity.userName: AccountInputView get() = findViewById(R.id.userName)
val Activity.address: AccountInputView get() = findViewById(R.id.address)
val Activity.location: AccountTextView get() = findViewById(R.id.location)
val Activity.complete: Button get() = findViewById(R.id.complete)
/**
 * Other layout packages here declare a back property too; the import a screen uses decides which
 * one it gets.
 */
val Activity.back: View get() = findViewById(R.id.back)
