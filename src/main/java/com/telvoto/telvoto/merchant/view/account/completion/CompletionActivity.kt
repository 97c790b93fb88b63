/*
 * Collects a password, shop name, user name, location and address to finish an account
 * registration, then hands them with the phone extra to the presenter's completionRegister. Each
 * text field filters input as it is typed and shows an error when it loses focus. The five field
 * streams are combined with allTrue to set whether the complete button is enabled. Keyboard "next"
 * actions move focus from password to shop name to user name and then open the location picker,
 * which fills location and areaCodeId and moves focus to address.
 */
package com.telvoto.telvoto.merchant.view.account.completion

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputFilter
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.view.LocationPicker
import com.telvoto.telvoto.merchant.view.account.AccountInputView
import kotlinx.android.synthetic.main.activity_completion.*
import rx.android.common.allTrue
import rx.android.common.hideSoftInput
import rx.android.common.showSoftInput
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable
import rx.android.router.extraString
import rx.android.router.goBack

/**
 * 完善信息
 */
class CompletionActivity : AppCompatActivity(), CompletionContract.View {

    override fun getContext(): Context {
        return this
    }

    /**
     * Lifecycle events as an observable; onDestroy() on it ends the enable-state subscription when
     * the activity is destroyed.
     */
    private val life = this.lifecycle.toObservable()

    /**
     * Read from the "phone" extra; the complete handler dereferences it with !!, so the extra must
     * be present by then.
     */
    private val phone: String? by extraString("phone", true)

    /**
     * matches() needs the whole string to match, so the surrounding .* turns this into "contains
     * at least one digit", e.g. "abc1" matches and "abcd" does not.
     */
    private val regexNumber = ".*[0-9].*".toRegex()

    private val regexLetter = ".*[a-zA-Z].*".toRegex()

    private val presenter: CompletionContract.Presenter = CompletionPresenter(this)

    private val locationPicker by lazy { LocationPicker(this) }

    /**
     * Stays null until the location picker returns a result.
     */
    private var areaCodeId: String? = null

    /**
     * 输入校验 支持中英文
     */
    private val regexName = Regex("^[\u4e00-\u9fa5a-zA-Z\\d]+$")

    /**
     * 地址校验
     */
    private val regexAddress = Regex("[!\$^&*+=|{}';'\",<>?~！#￥%……&*|{}【】‘；：”“'。，、？]")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_completion)
        supportActionBar?.hide()

        initViews()

        // 绑定事件
        bindEvents()
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        // 姓名、店名过滤规则
        val checkNameAndShopName = InputFilter { source: CharSequence, _,
                                                 _, _, _, _ ->
            if (!regexName.matches(source)) "" else null
        }

        // 地址过滤规则
        val checkAddress = InputFilter { source: CharSequence, _,
                                         _, _, _, _ ->
            if (regexAddress.containsMatchIn(source)) "" else null
        }
        // Each inserted chunk is rejected whole (replaced by "") if any character fails, so
        // pasting "ab!" into a name inserts nothing; the lengths are capped at 30, 5 and 60.
        shopName.setTextFilter(
                checkNameAndShopName, InputFilter.LengthFilter(30))
        userName.setTextFilter(
                checkNameAndShopName, InputFilter.LengthFilter(5))
        address.setTextFilter(
                checkAddress, InputFilter.LengthFilter(60))
    }

    private fun bindEvents() {

        // 登录密码 ---> 店名
        password.editorNext {
            shopName.requestFocus()
        }

        // 店名 ---> 法人代表
        shopName.editorNext {
            userName.requestFocus()
        }

        // 法人代表 ---> 选择位置
        userName.editorNext {
            // The keyboard is hidden before the picker opens over the screen.
            userName.getEdit().hideSoftInput()
            // 弹出位置选择器
            showLocationPicker()
        }

        // 编辑聚焦
        password.onFocusChangeListener = android.view.View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // The password keeps its own listener instead of onLostFocusCheckIsNull, so it
                // gets the rule checks of passwordOnLostFocus rather than an empty check.
                password.getEdit().showSoftInput()
            } else {
                // 检查密码
                passwordOnLostFocus()
            }
        }

        // 店名 为空时 提示错误
        shopName.onLostFocusCheckIsNull(getString(R.string.shop_name_cannot_empty))

        // 法人代表 为空时 提示错误
        userName.onLostFocusCheckIsNull(getString(R.string.user_name_cannot_empty))

        // 详细地址 为空时 提示错误
        address.onLostFocusCheckIsNull(getString(R.string.address_cannot_empty))

        // 密码 店名 法人代表 地址 均不能为空校验
        arrayOf(
                password.textChangeObservable().map { checkPasswordIsValid(it) },
                shopName.textChangeObservable().map { it.isNotEmpty() },
                userName.textChangeObservable().map { it.isNotEmpty() },
                address.textChangeObservable().map { it.isNotEmpty() },
                location.onTextChange().map { it.isNotEmpty() }
        ).allTrue().takeUntil(life.onDestroy())
                .subscribe { complete.isEnabled = it }

        // 选择位置
        location.setOnClickListener {
            showLocationPicker()
        }

        // 完成
        complete.setOnClickListener {
            // Both !! operators assume the phone extra exists and a location has been picked,
            // since only the picker sets areaCodeId.
            presenter.completionRegister(userName.getText(), phone!!, password.getText()
                    , address.getText(), areaCodeId!!, shopName.getText(), complete
            )
        }

        // 返回
        back.setOnClickListener { this.onBackPressed() }
    }

    /**
     * 显示位置选择器
     */
    private fun showLocationPicker() {
        // Each call subscribes again to a fresh show(); missing levels become empty text, so a
        // province-only pick "Guangdong" displays "Guangdong" followed by two spaces.
        locationPicker.show()
                .subscribe { (province, city, county) ->
                    location.setText("${province?.value ?: ""} ${city?.value
                            ?: ""} ${county?.value ?: ""}")

                    // The most specific level chosen wins: county id, else city id, else province
                    // id.
                    areaCodeId= county?.id ?:city?.id ?:province?.id

                    address.requestFocus()
                }
    }

    /**
     * 检查密码是否合法
     * @param password CharSequence
     * @return Boolean
     */
    private fun checkPasswordIsValid(password: CharSequence)
            = password.length in 6..16
            && regexNumber.matches(password)
            && regexLetter.matches(password)

    /**
     * 密码 失去焦点时 验证密码是否合格
     */
    private fun passwordOnLostFocus() {
        // Rules are checked in order and only the first failure is shown, e.g. "abcdef" passes
        // length and reports missing digits. There is no 16-character limit here, so a
        // 17-character password shows no error while checkPasswordIsValid still returns false.
        when {
            password.getText().length < 6 -> {
                password.setError(getString(R.string.password_must_be_greater_than_6_digits))
            }

            !regexNumber.matches(password.getText()) -> {
                password.setError(getString(R.string.passwords_must_contain_numbers))
            }

            !regexLetter.matches(password.getText()) -> {
                password.setError(getString(R.string.passwords_must_contain_letters))
            }

            else -> {
                password.setError(null)
            }
        }
    }

    /**
     * 输入框 失去焦点时 校验输入是否为空
     * @receiver AccountInputView
     * @param error CharSequence
     * @receiver AccountInputView
     */
    private fun AccountInputView.onLostFocusCheckIsNull(
            error: CharSequence = this.getHint()) {
        // Replaces any focus listener already set on the view: on focus it shows the keyboard, on
        // blur it sets the error if the text is empty and clears it otherwise.
        this.onFocusChangeListener = android.view.View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (this.getText().isEmpty()) {
                    this.setError(error)
                } else {
                    this.setError(null)
                }
            } else {
                this.getEdit().showSoftInput()
            }
        }
    }

    /**
     * 点击返回按钮
     */
    override fun onBackPressed() {
        // Replaces the default back handling with the router's goBack; the back view's click
        // listener also comes here.
        goBack()
    }
}
