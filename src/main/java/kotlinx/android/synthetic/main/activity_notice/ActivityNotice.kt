@file:JvmName("ActivityNotice")

package kotlinx.android.synthetic.main.activity_notice

import android.app.Activity
import android.widget.TextView
import com.telvoto.telvoto.merchant.R

// Views of layout/activity_notice, as the retired kotlin-android-extensions plugin made them (only the ids used).
val Activity.countDown: TextView get() = findViewById(R.id.countDown)
val Activity.noticeTitle: TextView get() = findViewById(R.id.noticeTitle)
val Activity.author: TextView get() = findViewById(R.id.author)
val Activity.content: TextView get() = findViewById(R.id.content)
