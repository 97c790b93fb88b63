@file:JvmName("ActivityBusiness")

package kotlinx.android.synthetic.main.activity_business

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import com.telvoto.telvoto.merchant.R

// Views of layout/activity_business, as the retired kotlin-android-extensions plugin made them (only the ids used).
val Activity.back: View get() = findViewById(R.id.back)
val Activity.list: RecyclerView get() = findViewById(R.id.list)
