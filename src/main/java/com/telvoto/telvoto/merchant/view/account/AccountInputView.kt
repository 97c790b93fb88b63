/*
 * A composite input with an icon and an EditText, set up from android text, hint, imeOptions,
 * maxLength, inputType and icon attributes. Each text change goes to a lazily created
 * BehaviorSubject and to every callback registered through onTextChange. Focus listeners set on
 * the wrapper go to the inner edit field, whose own listener shows or hides the soft keyboard. The
 * editor helpers wrap the editorAction extension, and editorDone(view) turns the keyboard's done
 * key into a click on another view.
 */
package com.telvoto.telvoto.merchant.view.account

import android.content.Context
import android.support.annotation.StringRes
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.telvoto.telvoto.merchant.R
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import rx.android.common.editorAction
import rx.android.common.hideSoftInput
import rx.android.common.showSoftInput

class AccountInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private val icon: ImageView
    private val text: EditText
    private var textObservable: BehaviorSubject<CharSequence>? = null
    private val textChangeAction = ArrayList<(String) -> Unit>()

    init {
        LayoutInflater.from(context).inflate(R.layout.account_input, this)

        icon = findViewById(R.id.icon)
        text = findViewById(R.id.text)

        context.obtainStyledAttributes(attrs, R.styleable.AccountInputView)!!
                .apply {
                    setText(getText(R.styleable.AccountInputView_android_text))
                    setHint(getText(R.styleable.AccountInputView_android_hint))

                    // IME_NULL is used when the attribute is absent.
                    text.imeOptions = getInteger(R.styleable.AccountInputView_android_imeOptions, EditorInfo.IME_NULL)

                    // Absent (-1) or non-positive lengths install no filter. A value of 11
                    // installs LengthFilter(11). setTextFilter later replaces this filter.
                    getInteger(R.styleable.AccountInputView_android_maxLength, -1)
                            .takeIf { it > 0 }
                            ?.let {
                                text.filters = arrayOf(InputFilter.LengthFilter(it))
                            }

                    text.inputType = getInt(R.styleable.AccountInputView_android_inputType, InputType.TYPE_NULL)

                    // -1 marks a missing icon, which setIcon ignores.
                    setIcon(getResourceId(R.styleable.AccountInputView_android_icon, -1))
                }.recycle()

        text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null sequence is sent to the subject as an empty string.
                textObservable?.onNext(s ?: "")
                textChangeAction.forEach {
                    it.invoke(s.toString())
                }
            }

        })

        text.showSoftInputOnFocus = true
        setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) text.requestFocus()
        }
        // setOnFocusChangeListener is overridden to target the edit field, so this keyboard
        // listener replaces the one set just above.
        text.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                text.showSoftInput()
            } else text.hideSoftInput()
        }
    }

    fun setIcon(res: Int) {
        if (res < 0) return
        icon.setImageResource(res)
    }

    fun setText(text: CharSequence?) {
        this.text.setText(text)
        // Puts the cursor at the end of the new text, or at 0 for null.
        this.text.setSelection(text?.length ?: 0)
    }

    fun setText(@StringRes text: Int) {
        this.text.setText(text)
    }

    fun setHint(text: CharSequence?) {
        this.text.hint = text
    }

    fun getHint() = text.hint

    fun getText() = text.text.toString()

    // Focus listeners are forwarded to the inner edit field
    override fun setOnFocusChangeListener(l: OnFocusChangeListener?) {
        // Any listener set here replaces the keyboard show and hide listener installed in init.
        text.onFocusChangeListener = l
    }

    override fun onDetachedFromWindow() {
        // Subscribers of textChangeObservable receive onComplete when the view leaves the window.
        textObservable?.onComplete()
        super.onDetachedFromWindow()
    }

    fun textChangeObservable(): Observable<CharSequence> {
        if (textObservable == null)
            // Created on first call and seeded with the current text, so a new subscriber gets the
            // present value at once. Later calls return the same subject.
            textObservable = BehaviorSubject.createDefault(text.text.toString())
        return textObservable!!
    }

    fun setTextFilter(vararg filters: InputFilter) {
        text.filters = filters
    }

    fun onTextChange(action: (String) -> Unit) {
        // The action runs once with the current text before it is kept for later changes.
        text.text.toString().also(action)
        textChangeAction.add(action)
    }

    fun setError(text: CharSequence?) {
        // Null or empty text clears the error indicator instead of setting an empty one.
        if (text == null || text.isEmpty())
            this.text.error = null
        else this.text.error = text
    }

    fun editorAction(actionId: Int, clearFocus: Boolean = true, action: () -> Unit) {
        text.editorAction(actionId, clearFocus, action)
    }

    fun editorNext(clearFocus: Boolean = true, action: () -> Unit) {
        editorAction(EditorInfo.IME_ACTION_NEXT, clearFocus, action)
    }

    fun editorDone(clearFocus: Boolean = true, action: () -> Unit) {
        editorAction(EditorInfo.IME_ACTION_DONE, clearFocus, action)
    }

    fun editorDone(view: View) {
        // Keeps focus, hides the keyboard and clicks the given view only if it is enabled.
        editorDone(clearFocus = false) {
            text.hideSoftInput()
            if (view.isEnabled) view.callOnClick()
        }
    }

    fun getEdit() = text

    fun whenNull(block: () -> Unit) {
        // The block runs when the text is the empty string.
        if (getText().isEmpty()) block()
    }

}
