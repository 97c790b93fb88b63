/*
 * Hosts the login and register fragments in one container and switches between them whenever the
 * tab view emits a mode. onCreate finds the fragment that is still visible after a restore, then
 * listens for tab changes until the activity is destroyed. changeAccountMode looks up the target
 * fragment by its class's canonical name, or creates and adds it, then hides the previous one with
 * a slide animation and shows the target. changeTab only sets the tab view's tab. Back press asks
 * for confirmation, then starts LoadingActivity in a fresh task with an isExit extra.
 */
package com.telvoto.telvoto.merchant.view.account

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.view.account.login.LoginFragment
import com.telvoto.telvoto.merchant.view.account.register.RegisterFragment
import com.telvoto.telvoto.merchant.view.loading.LoadingActivity
import kotlin.reflect.KClass
import rx.android.common.transactionAllowingStateLoss
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable
import rx.android.router.router

class AccountActivity : AppCompatActivity(), SupportAccountTabChange {

    private var showFragment: Fragment? = null

    private val life = lifecycle.toObservable()

    /**
     * Keys are tab modes; any mode outside TAB_LOGIN and TAB_REGISTER makes getValue throw.
     */
    private val modes = mapOf<Int, KClass<out Fragment>>(
            AccountTabView.TAB_LOGIN to LoginFragment::class,
            AccountTabView.TAB_REGISTER to RegisterFragment::class
    )

    /**
     * Each pair is (enter, exit) for setCustomAnimations: login slides in from the left, register
     * from the right.
     */
    private val fragmentAnim = mapOf(
            AccountTabView.TAB_LOGIN to (R.anim.left_in to R.anim.right_out),
            AccountTabView.TAB_REGISTER to (R.anim.right_in to R.anim.left_out)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        supportActionBar?.hide()
        // A recreated activity gets its fragments back; the one still shown is hidden on the next switch.
        showFragment = modes.values.mapNotNull { supportFragmentManager.findFragmentByTag(it.java.canonicalName) }.firstOrNull { !it.isHidden }

        // takeUntil ends the subscription on destroy, so tab events never reach a destroyed
        // activity.
        findViewById<AccountTabView>(R.id.accountTab).onChange.takeUntil(life.onDestroy()).subscribe { mode ->
            changeAccountMode(mode)
        }
    }

    private fun changeAccountMode(mode: Int) {
        val fragmentClass = modes.getValue(mode)
        val anim = fragmentAnim.getValue(mode)

        supportFragmentManager.transactionAllowingStateLoss {
            // The canonical-name tag matches the lookup in onCreate, so a restored fragment is
            // reused rather than added twice.
            val fragment = supportFragmentManager.findFragmentByTag(fragmentClass.java.canonicalName)
                    ?: let {
                        val fragment = router(fragmentClass).loadFragment()
                        add(R.id.account_fragment_layout, fragment, fragmentClass.java.canonicalName)
                        return@let fragment
                    }

            // Animations are set only when a fragment is already shown, so the very first show is
            // not animated.
            showFragment?.also {
                setCustomAnimations(anim.first, anim.second)
                hide(it)
            }
            show(fragment)
            // Remembered so the next switch knows which fragment to hide.
            showFragment = fragment
        }
    }

    override fun changeTab(index: Int) {
        findViewById<AccountTabView>(R.id.accountTab).tab = index
    }

    override fun onBackPressed() {
        AlertDialog
                .Builder(this)
                .setMessage(R.string.whether_to_exit_the_application)
                .setPositiveButton(R.string.confirm) { _, _ ->
                    router(LoadingActivity::class).flags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            .with("isExit", true)
                            .start()
                }.show()
    }

}
