/*
 * Each read searches the Activity's content view by id again; Java reaches these as static getters
 * of ActivityWeb, such as ActivityWeb.getWeb(activity).
 */
@file:JvmName("ActivityWeb")

package kotlinx.android.synthetic.main.activity_web

import android.app.Activity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.telvoto.telvoto.merchant.R

// Views of layout/activity_web, as the retired kotlin-android-extensions plugin made them (only the ids used).
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * The property keeps the id's underscore so that name and id match.
 */
val Activity.tv_title: TextView get() = findViewById(R.id.tv_title)
val Activity.web: WebView get() = findViewById(R.id.web)
val Activity.errorLayout: ViewGroup get() = findViewById(R.id.errorLayout)
val Activity.errorImg: View get() = findViewById(R.id.errorImg)
val Activity.refresh: View get() = findViewById(R.id.refresh)
