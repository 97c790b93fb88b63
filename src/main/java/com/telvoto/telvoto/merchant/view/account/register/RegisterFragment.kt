/*
 * Runs the merchant registration screen. It inflates the form, wires the phone, verification-code
 * and next-step widgets, and passes decisions to a RegisterPresenter built with this fragment as
 * its view. When a code is requested, the presenter's isRegister answer decides what happens next:
 * a registered number gets a dialog offering login or password reset, and any other number starts
 * image verification on the code button. Phone edits are copied into the code button, and both
 * inputs together drive the next-step button's enabled state until the lifecycle reaches destroy.
 */
package com.telvoto.telvoto.merchant.view.account.register

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.view.SMSVerifyCodeButton
import com.telvoto.telvoto.merchant.view.account.AccountInputView

import rx.android.common.allNotNullOrEmpty
import rx.android.common.checkStringEmptyAndShowToast
import rx.android.common.isPhoneNumber
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable

/** Support Fragment 28 has no requireView(). */
private fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")

class RegisterFragment : Fragment(), RegisterContract.View {

    // Lifecycle events as a stream; its onDestroy() ends the text subscriptions made in
    // bindEvents.
    private val life = lifecycle.toObservable()
    // Created during construction, so it already exists when onViewCreated reads accountCache.
    internal val presenter: RegisterContract.Presenter = RegisterPresenter(this)


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_register, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val presenterAccount = presenter.accountCache
        // The cached account goes into the phone field only if it passes isPhoneNumber; any other
        // cached value leaves the field as inflated.
        if (presenterAccount.isPhoneNumber()) {
            requireView().findViewById<AccountInputView>(R.id.phoneNumber).setText(presenterAccount)
        }

        // Gives the code button the verification field's edit text and sets its service to 2
        // before any events are bound.
        requireView().findViewById<SMSVerifyCodeButton>(R.id.verificationButton)
                .smsVerifyInputView = requireView().findViewById<AccountInputView>(R.id.verification).getEdit()
        requireView().findViewById<SMSVerifyCodeButton>(R.id.verificationButton).service = 2

        bindEvents()

    }

    private fun bindEvents() {
        requireView().findViewById<Button>(R.id.nextStep).setOnClickListener {
            nextStep()
        }

        // On the phone field's next action, a tap is simulated on the code button if it is
        // enabled; otherwise focus moves to the code field.
        requireView().findViewById<AccountInputView>(R.id.phoneNumber).editorNext {
            if (requireView().findViewById<SMSVerifyCodeButton>(R.id.verificationButton).isEnabled) {
                requireView().findViewById<SMSVerifyCodeButton>(R.id.verificationButton).callOnClick()
            } else {
                requireView().findViewById<AccountInputView>(R.id.verification).requestFocus()
            }
        }

        requireView().findViewById<AccountInputView>(R.id.verification)
                .editorDone(requireView().findViewById(R.id.nextStep))

        // Each phone edit is copied into the code button's phone, so the button always holds the
        // current number.
        requireView().findViewById<AccountInputView>(R.id.phoneNumber)
                .textChangeObservable()
                .takeUntil(life.onDestroy())
                .subscribe {
                    requireView().findViewById<SMSVerifyCodeButton>(R.id.verificationButton)
                            .phone = it.toString()
                }

        requireView().findViewById<TextView>(R.id.agreementLink).setOnClickListener {
            presenter.gotoAgreement()
        }

        requireView().findViewById<SMSVerifyCodeButton>(R.id.verificationButton).setOnClickListener {
            // The button stays disabled while the registration check runs and is enabled again
            // when the answer arrives.
            requireView().findViewById<SMSVerifyCodeButton>(R.id.verificationButton).isEnabled = false

            val mobile = requireView().findViewById<AccountInputView>(R.id.phoneNumber).getText()
            presenter.isRegister(mobile).subscribe { isRegister ->

                requireView().findViewById<SMSVerifyCodeButton>(R.id.verificationButton).isEnabled = true

                if (isRegister) {
                    showRegisterDialog(mobile)
                } else {
                    requireView().findViewById<SMSVerifyCodeButton>(R.id.verificationButton).requestImageVerify()
                }
            }
        }

        // Both input streams are combined with allNotNullOrEmpty, and each value it emits is
        // written to the next-step button's enabled state until destroy.
        arrayOf(
                requireView().findViewById<AccountInputView>(R.id.phoneNumber).textChangeObservable(),
                requireView().findViewById<AccountInputView>(R.id.verification).textChangeObservable()
        ).allNotNullOrEmpty()
                .takeUntil(life.onDestroy())
                .subscribe(requireView().findViewById<Button>(R.id.nextStep)::setEnabled)

    }

    // Pairs each input with the message for its empty case and returns the result of
    // checkStringEmptyAndShowToast; activity!! throws if the fragment is detached.
    private fun checkInputValid(): Boolean =
            activity!!.checkStringEmptyAndShowToast(
                    arrayListOf(
                            requireView().findViewById<AccountInputView>(R.id.phoneNumber).getText() to R.string.account_cannot_empty,
                            requireView().findViewById<AccountInputView>(R.id.verification).getText() to R.string.verify_cannot_empty
                    )
            )


    private fun nextStep() {
        // Does nothing while the button is disabled, so the call gets past this check only when
        // the enabled state set in bindEvents allows it.
        if (!requireView().findViewById<Button>(R.id.nextStep).isEnabled) return
        if (!checkInputValid()) return

        presenter.checkRegisterMobile(
                requireView().findViewById<AccountInputView>(R.id.phoneNumber).getText(),
                requireView().findViewById<AccountInputView>(R.id.verification).getText(),
                requireView().findViewById(R.id.nextStep))


    }


    internal fun showRegisterDialog(mobile: String) {
        // context!! throws if the fragment is detached. The negative button opens login, and the
        // positive button opens password reset for the same mobile.
        val dialog = AlertDialog.Builder(context!!).setMessage(R.string.this_phone_is_register)
                .setCancelable(true)
                .setNegativeButton(R.string.goto_login) { dialog, which -> presenter.gotoLogin() }
                .setPositiveButton(R.string.forgetPassword) { dialog, which -> presenter.gotoResetPassword(mobile) }
                .show()

        // The buttons are recoloured only after show(), because AlertDialog's getButton returns
        // null until the dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#333333"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#333333"))
    }
}
