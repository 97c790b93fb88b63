/*
 * Builds the account screen, showing the signed-in user's name, avatar and phone from the cached
 * token, with a column of function rows and a logout button. onCreate sets the layout, fills the
 * header, inflates one row per enabled Item into functionsLayout, then wires the logout and back
 * buttons. Each row's click hands its own view to the Item's lambda, which opens a web page, a
 * dialer prompt, config info or a store lookup. Logout clears the three cached Config values only
 * after the server call succeeds, then restarts at LoadingActivity.
 */
package com.telvoto.telvoto.merchant.view.account.mine

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.telvoto.telvoto.merchant.BuildConfig
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.config.showConfigInfo
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.result
import com.telvoto.telvoto.merchant.common.view.loadingView
import com.telvoto.telvoto.merchant.pojo.Store
import com.telvoto.telvoto.merchant.pojo.UserToken
import com.telvoto.telvoto.merchant.view.loading.LoadingActivity
import com.telvoto.telvoto.merchant.view.shop.location.list.LocationShopsActivity
import com.telvoto.telvoto.merchant.view.shop.location.manager.LocationManagerActivity
import com.telvoto.telvoto.merchant.view.web.WebActivity
import com.syrazo.push.push

import io.reactivex.android.schedulers.AndroidSchedulers

import rx.android.common.hide
import rx.android.common.show
import rx.android.common.size
import rx.android.common.toast
import rx.android.common.toUri
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable
import rx.android.router.goBack
import rx.android.router.router

class MineActivity : AppCompatActivity() {

    /**
     * Each of these three properties is delegated to Config.cache, keyed by the name of its Config
     * entry; logout assigns null to all three.
     */
    private var token: UserToken? by Config.cache.property<UserToken>(Config.USER_TOKEN.name)
    private var currentStore: Store? by Config.cache.property<Store>(Config.CURRENT_STORE.name)
    private var isAdmin: Boolean? by Config.cache.property<Boolean>(Config.IS_ADMIN.name)
    /**
     * Lifecycle events as an observable; its onDestroy() ends the store request in
     * gotoLocationShops when the activity is destroyed.
     */
    private val life = lifecycle.toObservable()

    /**
     * Rows appear in this list order. Each lambda receives the clicked row view, so a handler can
     * reach widgets inside its own row.
     */
    private val items = listOf(
            Item(
                R.drawable.ic_input_location,
                R.string.store_location_manager,
                false
            ) {
                gotoLocationShops(it)
            },
            Item(R.drawable.ic_mine_notification, R.string.notification_center) {
                router(WebActivity::class).with("url", "https://h5.shop.example/app/announcement".toUri()).start()
            },
            Item(R.drawable.ic_mine_abort_us, R.string.abort_us) {
                router(WebActivity::class).with("url", "https://h5.shop.example/app/about".toUri()).start()
            },
            Item(R.drawable.ic_mine_call, R.string.call_us) {
                callUs()
            },
            Item(R.drawable.ic_guide, R.string.user_guide) {
                router(WebActivity::class).with("url", "https://guide.shop.example/guide".toUri()).start()
            },
            // Config info is only shown on preProduct and dailyTest builds
            Item(R.drawable.ic_completion_logo,
                    R.string.config_info,
                    enable = BuildConfig.FLAVOR == "preProduct" || BuildConfig.FLAVOR == "dailyTest") {
                showConfigInfo()
            }
    )

    /**
     * setContentView must run before the init steps, since they all look up views from this
     * layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine)
        supportActionBar?.hide()
        initViews()
        initItems()
        bindEvents()
    }

    private fun initViews() {
        // Read into a local so the delegated getter runs once; if no token is cached, all three
        // fields get null text.
        val token = this.token
        findViewById<TextView>(R.id.name).text = token?.userName
        findViewById<SimpleDraweeView>(R.id.avatar).setImageURI(token?.userAvatar)
        findViewById<TextView>(R.id.account).text = token?.phone
    }

    private fun initItems() {
        val inflater = LayoutInflater.from(this)
        // Items whose enable is false are skipped entirely, so no row is inflated for them.
        items.forEach { item ->
            if (item.enable) {
                // The parent is passed so the row gets LinearLayout params, but attachToRoot is
                // false because addView below attaches it.
                val itemView = inflater.inflate(R.layout.item_mine, findViewById<LinearLayout>(R.id.functionsLayout), false)
                itemView.findViewById<ImageView>(R.id.icon).setImageResource(item.icon)
                itemView.findViewById<TextView>(com.syrazo.ask.R.id.name).setText(item.name)
                itemView.setOnClickListener { item.runnable(itemView) }
                findViewById<LinearLayout>(R.id.functionsLayout).addView(itemView)
            }
        }
    }

    private fun bindEvents() {
        findViewById<Button>(R.id.logout).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.confirm_logout)
                .setPositiveButton(R.string.confirm, { _, _ -> logout() })
                .setNegativeButton(R.string.cancel, { _, _ -> })
                .show()
        }
        findViewById<ImageView>(R.id.back).setOnClickListener { onBackPressed() }
    }

    /**
     * Requests the store list and picks a destination from how many stores come back.
     */
    private fun gotoLocationShops(view: View) {
        val rightIcon = view.findViewById<View>(R.id.right)
        // While the request is loading, the callback gets true: the right icon is hidden with
        // INVISIBLE so the row keeps its width, and the row stops taking clicks so a second
        // request can't start. On false both are restored.
        Api.get().stores().takeUntil(life.onDestroy()).loadingView(rightIcon) {
            if (it) {
                rightIcon.hide(View.INVISIBLE)
                view.isClickable = false
            } else {
                rightIcon.show()
                view.isClickable = true
            }
        }.result(this) {
            // For example, one store opens LocationManagerActivity with that store's id, three
            // stores open LocationShopsActivity with the whole list, and zero shows a toast. The
            // !! is reached only when size is nonzero.
            val size = it.size()
            if (size != 0) {
                if (size == 1) {
                    router(LocationManagerActivity::class).with("id", it!![0].id).start()
                } else {
                    router(LocationShopsActivity::class).with("list", it!!).start()
                }
            } else {
                toast("获取店铺列表失败")
            }
        }
    }

    private fun callUs() {
        AlertDialog.Builder(this)
            .setMessage(String.format(getString(R.string.is_call), "(010)5550 0100"))
            .setNegativeButton(R.string.cancel, { _, _ -> })
            .setPositiveButton(R.string.confirm, { _, _ ->
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:(010)5550 0100"))
                startActivity(intent)
            }).show()
    }

    private fun logout() {
        // Local state is cleared only after the server call answers; a failed call leaves the
        // user signed in on this screen.
        Api.get().logout().takeUntil(lifecycle.toObservable().onDestroy()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            token = null
            currentStore = null
            isAdmin = null
            push().unsubscribe()
            // NEW_TASK with CLEAR_TASK clears the existing task, so Back cannot return to this
            // signed-out screen.
            router(LoadingActivity::class).flags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK).start()
        }, { toast(R.string.network_error) })
    }

    /**
     * A row description: drawable and string resource ids, whether to show it (true unless
     * stated), and the click handler.
     */
    class Item(val icon: Int, val name: Int, val enable: Boolean = true, val runnable: (View) -> Unit)

    /**
     * The back icon in bindEvents also calls this, so both ways of leaving go through goBack.
     */
    override fun onBackPressed() {
        goBack()
    }
}
