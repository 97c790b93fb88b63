/*
 * Shows the login form and forwards user actions to a LoginPresenter created with this fragment as
 * its view. Once the view exists, bindEvents wires the keyboard actions and button clicks,
 * prefills the cached account, and keeps the login button's enabled state tied to both fields.
 * Login validates the fields first, then passes the button and a callback that blanks its label
 * while loading.
 */
package com.telvoto.telvoto.merchant.view.account.login

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.telvoto.telvoto.merchant.R

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_login.*

import rx.android.common.allNotNullOrEmpty
import rx.android.common.checkStringEmptyAndShowToast
import rx.android.common.isPhoneNumber
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable

class LoginFragment : Fragment(), LoginContract.View {

    private val life = lifecycle.toObservable()

    private val presenter: LoginContract.Presenter = LoginPresenter(this)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindEvents()
    }

    private fun bindEvents() {
        phoneNumber.editorNext {
            password.requestFocus()
        }
        password.editorDone(login)
        login.setOnClickListener { login() }

        // When an account is cached, it fills the phone field and moves focus straight to the
        // password.
        presenter.accountCache?.let {
            phoneNumber.setText(it)
            password.requestFocus()
        }

        forgetPassword.setOnClickListener {
            presenter.gotoForgetPassword(
                phoneNumber.getText().let {
                    // Only text that passes isPhoneNumber is forwarded, so for any other text the
                    // reset screen opens without a phone.
                    if (it.isPhoneNumber()) {
                        it
                    } else {
                        null
                    }
                }, null
            )
        }

        // The button's enabled state follows the combined check of both fields' text streams. It
        // is observed on the main thread because setEnabled touches a view, and it stops on
        // destroy.
        arrayOf(
            phoneNumber.textChangeObservable(),
            password.textChangeObservable()
        ).allNotNullOrEmpty()
            .takeUntil(life.onDestroy())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(login::setEnabled)
    }

    private fun checkInputValid(): Boolean {
        // Each pair maps a field's text to the toast shown when it is empty. activity!! throws if
        // the fragment is detached.
        return activity!!.checkStringEmptyAndShowToast(
            arrayListOf<Pair<String, Int>>().apply {
                add(phoneNumber.getText() to R.string.account_cannot_empty)
                add(password.getText() to R.string.password_cannot_empty)
            }
        )
    }

    private fun login() {
        if (!checkInputValid()) {
            return
        }
        // The label is captured before loading starts so that the callback can restore it when
        // loading ends.
        val btnText: CharSequence = login.getText()
        presenter.login(phoneNumber.getText(), password.getText(), login) { loading ->
            login.setText(if (loading) "" else btnText)
        }
    }

}
