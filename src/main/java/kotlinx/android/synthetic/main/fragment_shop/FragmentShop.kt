/*
 * Each property reads the Fragment's root view through view!!, so a read before onCreateView has
 * returned a view, or after onDestroyView, throws a NullPointerException. While the view exists,
 * each read searches it by id again and caches nothing. Java calls these as
 * FragmentShop.getSwipe(fragment).
 */
@file:JvmName("FragmentShop")

package kotlinx.android.synthetic.main.fragment_shop

import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.telvoto.telvoto.merchant.R

// Views of layout/fragment_shop, as the retired kotlin-android-extensions plugin made them (only the ids used).
val Fragment.swipe: SwipeRefreshLayout get() = view!!.findViewById(R.id.swipe)
/**
 * The RecyclerView holding the shop home grid of rows.
 */
val Fragment.workspace: RecyclerView get() = view!!.findViewById(R.id.workspace)
val Fragment.namePoint: View get() = view!!.findViewById(R.id.namePoint)
val Fragment.userName: TextView get() = view!!.findViewById(R.id.userName)
val Fragment.changeShop: View get() = view!!.findViewById(R.id.changeShop)
val Fragment.more: TextView get() = view!!.findViewById(R.id.more)
val Fragment.shopFlags: LinearLayout get() = view!!.findViewById(R.id.shopFlags)
val Fragment.shopName: TextView get() = view!!.findViewById(R.id.shopName)
val Fragment.leftCount: TextView get() = view!!.findViewById(R.id.leftCount)
val Fragment.leftInfo: TextView get() = view!!.findViewById(R.id.leftInfo)
val Fragment.rightCount: TextView get() = view!!.findViewById(R.id.rightCount)
val Fragment.rightInfo: TextView get() = view!!.findViewById(R.id.rightInfo)
