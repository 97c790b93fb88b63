/*
 * Shows the shop home screen for a ShopPresenter. The presenter drives it through the
 * ShopContract.View methods, pushing the user and shop names, labels, statistics, workspace menu
 * and ad list, while taps and pull-to-refresh go back to the presenter. The menu grid and the ad
 * banner share one RecyclerView through FooterRecyclerWrapper, with the banner as the footer. An
 * ad tap may launch another app and schedule a delayed broadcast that carries the ad link.
 */
package com.telvoto.telvoto.merchant.view.shop.main

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.com.syrazo.appupdate.util.ViewUtils

import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.pojo.Ad
import com.telvoto.telvoto.merchant.pojo.StoreInfo
import com.telvoto.telvoto.merchant.pojo.UserToken
import com.telvoto.telvoto.merchant.pojo.WorkspaceMenu
import com.youth.banner.Banner

import java.math.BigDecimal
import java.text.DecimalFormat

import kotlinx.android.synthetic.main.fragment_shop.*

import rx.android.common.hide
import rx.android.common.setShow

class ShopFragment : Fragment(), ShopContract.View {


    /**
     * Holds the loading dialog from showLoading, so that hide can dismiss it in onStop or after a
     * failed launch.
     */
    private var alertDialog: AlertDialog? = null
    private val presenter: ShopContract.Presenter = ShopPresenter(this)
    /**
     * Read through UserTokenDelegate from Config.cache under the USER_TOKEN key, and used only as
     * the fallback user name.
     */
    private var userToken: UserToken? by UserTokenDelegate(Config.cache, Config.USER_TOKEN.name)
    private val adapter = WorkspaceAdapter()
    /**
     * Wraps adapter so a footer view can follow the menu items, and the grid's span lookup relies
     * on footer positions coming after adapter.data.
     */
    private val wrapperAdapter = FooterRecyclerWrapper<WorkspaceAdapter.ViewHolder, WorkspaceMenu>(adapter)

    /**
     * Created with the first non-empty ad list and reused by later updates.
     */
    private var banner: Banner? = null

    /**
     * Uses grouping and two fixed decimals, so 1234.5 becomes 1,234.50.
     */
    private val priceFormat = DecimalFormat("#,##0.00")

    /**
     * Label backgrounds cycle through these colors by label index.
     */
    private val labelColors = arrayOf("#FF9A45", "#1FCAC2", "#FFAD00", "#56A8EC")

    private val PACKAGE_DING_TALK = "com.alibaba.android.rimet"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shop, container, false)
    }

    override fun onPause() {
        banner?.stopAutoPlay()
        super.onPause()
    }

    override fun onStart() {
        banner?.startAutoPlay()
        super.onStart()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter.init()
        // The pull-to-refresh spinner stops at swipe_offset below the top, and each pull asks the
        // presenter to reload.
        swipe.setProgressViewEndTarget(true, view.resources.getDimension(R.dimen.swipe_offset).toInt())
        swipe.setOnRefreshListener {
            presenter.refreshData()
        }
        swipe.setColorSchemeResources(R.color.colorAccent)
        // The grid has four columns, and each menu item takes one span, so four fit in a row. Any
        // position past the menu data, meaning the footer banner, takes all four spans and fills
        // its own row. With null or empty data, every position spans four.
        val manager = GridLayoutManager(activity!!, 4)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.data != null && adapter.data!!.isNotEmpty() && position < adapter.data!!.size) {
                    1
                } else {
                    4
                }
            }
        }
        workspace.layoutManager = manager
        workspace.adapter = wrapperAdapter
        // Clicks reach the presenter with the tapped WorkspaceMenu.
        wrapperAdapter.onItemClickListener = { _, menu -> presenter.gotoMenu(menu) }

        // Shows the cached token's name before the presenter reports one.
        updateUserName()

        bindEvents()
    }

    private fun bindEvents() {
        namePoint.setOnClickListener { presenter.gotoMine() }
        userName.setOnClickListener { presenter.gotoMine() }
        changeShop.setOnClickListener { presenter.gotoSwitching() }
        more.setOnClickListener { presenter.gotoBusiness() }
    }

    override fun updateLabel(labels: List<String>?) {
        shopFlags.removeAllViews()
        // more stays hidden when labels is null.
        more.hide()
        if (labels != null) {
            val outLabels = ArrayList<String>()
            var totalLength = 0
            // at most 4 labels, no more than 11 characters in total
            labels.take(4).forEach {
                // The running total also counts skipped labels, so once it passes 11 no later
                // label is added. For example, lengths 4, 5 and 3 give totals 4, 9 and 12, so only
                // the first two labels show.
                totalLength += it.length
                if (totalLength <= 11) outLabels.add(it)
            }
            outLabels.forEachIndexed { index, label -> buildLabel(index, label) }
            // more shows whenever any label came in, even if none of them fitted.
            more.setShow(labels.isNotEmpty())
        }
    }

    private fun buildLabel(index: Int, label: String) {
        val color = labelColors[index % labelColors.size]
        val text = LayoutInflater.from(activity).inflate(R.layout.item_shop_flag, shopFlags, false) as TextView
        text.text = label
        val bg = GradientDrawable()
        bg.setColor(Color.parseColor(color))
        // The radius is in pixels, not dp.
        bg.cornerRadius = 14f
        text.background = bg
        shopFlags.addView(text)
    }

    override fun updateUserName(name: String?) {
        // A null name falls back to the cached token's name, which may also be null.
        if (name == null) userName.text = userToken?.userName
        else userName.text = name
    }

    override fun updateShopName(name: String?) {
        shopName.text = name
    }

    override fun updateData(storeInfo: StoreInfo?) {

        updateAmountOrOrders(storeInfo)
        updateWorkspace(storeInfo)
    }

    private fun updateAmountOrOrders(storeInfo: StoreInfo?) {
        // Admins see repair income and withdrawable amount, other users see pending and completed
        // order counts, and null clears all four cells.
        if (storeInfo == null) clearStatistical()
        else if (storeInfo.isAdmin) refreshAmount(storeInfo.repairIncomeAmount, storeInfo.cashWithdrawalAmount)
        else refreshOrderCount(storeInfo.pendingOrder, storeInfo.completedOrder)
    }

    private fun clearStatistical() {
        leftCount.text = null
        leftInfo.text = null
        rightCount.text = null
        rightInfo.text = null
    }

    override fun refreshAmount(earning: String?, cashWithdrawal: String?) {
        leftCount.text = formatPrice(earning)
        leftInfo.setText(R.string.repair_earnings)

        rightCount.text = formatPrice(cashWithdrawal)
        rightInfo.setText(R.string.can_carry)
    }

    override fun refreshOrderCount(pending: Int?, completed: Int?) {
        // A null count shows as a dash.
        leftCount.text = pending?.toString() ?: "-"
        leftInfo.setText(R.string.pending_order)

        rightCount.text = completed?.toString() ?: "-"
        rightInfo.setText(R.string.completed_order)
    }

    override fun updateAdsBanner(ads: List<Ad>?) {
        if (ads != null && !ads.isEmpty()) {
            // The footer is built and attached only while banner is null, and later calls just
            // swap the images and the click handler.
            if (banner == null) {
                val header = LayoutInflater.from(context).inflate(R.layout.item_shop_ads_banner, workspace, false)
                banner = header.findViewById(R.id.banner)
                banner?.setImageLoader(BannerImageLoader())
                // Slides switch every 3000 ms.
                banner?.setDelayTime(3000)
                wrapperAdapter.setFooterView(header)
            }
            banner?.setImages(ads.map { it.imgPath })
            // The listener captures this ads list, so position indexes the same list the images
            // came from.
            banner?.setOnBannerListener({ position ->
                val adHref = ads[position].adHref
                // An empty or null link does nothing.
                if (!TextUtils.isEmpty(adHref)) {
                    if (isDingTalkInstall(context!!)) {
                        // The loading dialog stays up until onStop, which runs once the other app
                        // comes to the front, or until the launch fails.
                        showLoading()
                        if (openApp(context!!, PACKAGE_DING_TALK)) {
                            // hand the ad link to DingTalkLauncher one second after DingTalk is opened
                            val delay = 1000
                            val alarmManager = context!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                            val intent = Intent(context, DingTalkLauncher::class.java)
                            intent.data = Uri.parse(adHref)
                            // RTC does not wake the device. The one-shot PendingIntent delivers
                            // the broadcast once to DingTalkLauncher, with adHref as the intent
                            // data.
                            alarmManager.set(
                                    AlarmManager.RTC, System.currentTimeMillis() + delay,
                                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)
                            )
                        } else {
                            hide()
                            val dialog = ViewUtils.newConfirmDialog(context!!, R.string.failed)
                            dialog.setCancelable(false)
                            dialog.show()
                        }
                    } else {
                        val dialog = ViewUtils.newConfirmDialog(context!!, R.string.dingtalk_not_install)
                        dialog.setCancelable(false)
                        dialog.show()
                    }
                }
            })
            banner?.start()
        } else {
            // With no ads, the footer is removed so the grid ends at the menu.
            banner?.update(emptyList<Any>())
            wrapperAdapter.setFooterView(null)
        }
        // Refreshes positions after the footer was added, kept or removed.
        wrapperAdapter.notifyDataSetChanged()
    }

    private fun openApp(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        try {
            // This is null when the package is missing or has no launcher activity, and the method
            // then returns false.
            val intent: Intent? = packageManager.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                context.startActivity(intent)
                return true
            }

        } catch (e: ActivityNotFoundException) {
            return false
        }

        return false
    }

    private fun isDingTalkInstall(context: Context): Boolean {
        val packageManager = context.packageManager
        // Scans every installed package and compares names ignoring case, returning true on the
        // first match.
        val packages: List<PackageInfo> = packageManager.getInstalledPackages(0)
        for (i in packages.indices) {
            val name = packages[i].packageName
            if (name.equals(PACKAGE_DING_TALK, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * Blocking loading dialog: not cancelable by back or outside touch, and dismissed when the
     * fragment stops or DingTalk fails to open.
     */
    private fun showLoading() {
        // A new dialog is built on each call and replaces the stored reference.
        alertDialog = AlertDialog.Builder(context!!).create()
        // An empty ColorDrawable is transparent, so only the loading layout shows.
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable())
        alertDialog?.setCancelable(false)
        alertDialog?.show()
        // The layout is set after show because AlertDialog installs its own content when first
        // shown, which would replace a layout set earlier.
        alertDialog?.setContentView(R.layout.view_loading)
        alertDialog?.setCanceledOnTouchOutside(false)
    }

    private fun hide() {
        alertDialog?.dismiss()
    }

    override fun onStop() {
        hide()
        super.onStop()
    }

    private fun updateWorkspace(storeInfo: StoreInfo?) {
        // Replacing the data also changes span sizes, since getSpanSize reads adapter.data.
        adapter.data = storeInfo?.menus
        wrapperAdapter.notifyDataSetChanged()
    }

    private fun formatPrice(price: String?): String {
        // A null price gives a dash. Otherwise the string is parsed as a BigDecimal, so its exact
        // decimal value is formatted and rounded to two places.
        return if (price == null) "-" else priceFormat.format(BigDecimal(price))
    }

    override fun updateRefreshState(isRefreshing: Boolean) {
        // This may be called after the view is gone, and the checks skip the update then.
        if (activity != null && swipe != null) swipe.isRefreshing = isRefreshing
    }
}
