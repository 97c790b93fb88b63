/*
 * Combines an icon and a text field, inflated from account_text, into one input view, and applies
 * text, hint and icon from XML attributes at construction. Edits are pushed into a BehaviorSubject
 * that exists only once onTextChange has been called, and that subject is completed when the view
 * leaves the window.
 */
package com.telvoto.telvoto.merchant.view.account

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.telvoto.telvoto.merchant.R
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class AccountTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private val icon: ImageView
    private val text: TextView

    private var textObservable: BehaviorSubject<CharSequence>? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.account_text, this)

        icon = findViewById(R.id.icon)
        text = findViewById(R.id.text)

        val array = context.obtainStyledAttributes(attrs, R.styleable.AccountInputView)
        setText(array.getText(R.styleable.AccountInputView_android_text))
        setHint(array.getText(R.styleable.AccountInputView_android_hint))
        // -1 marks a missing icon attribute; setIcon ignores negative ids, so the layout's own
        // image stays.
        setIcon(array.getResourceId(R.styleable.AccountInputView_android_icon, -1))
        array.recycle()

        text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null sequence is sent as an empty string; nothing is sent before onTextChange
                // creates the subject.
                textObservable?.onNext(s ?: "")
            }
        })
    }

    fun setIcon(res: Int) {
        if (res < 0) return
        this.icon.setImageResource(res)
    }

    fun setText(text: CharSequence?) {
        this.text.text = text
    }

    fun setHint(text: CharSequence?) {
        this.text.hint = text
    }

    fun getText(): String {
        return this.text.text.toString()
    }

    fun getHint(): CharSequence {
        return this.text.hint
    }

    /**
     * The listener is attached to the inner text field, so it reports that field's focus rather
     * than the frame's.
     */
    override fun setOnFocusChangeListener(l: View.OnFocusChangeListener?) {
        this.text.onFocusChangeListener = l
    }

    override fun onDetachedFromWindow() {
        textObservable?.onComplete()
        super.onDetachedFromWindow()
    }

    fun onTextChange(): Observable<CharSequence> {
        if (textObservable == null) {
            // Seeded with the current text so a subscriber gets a value at once, even before any
            // edit.
            textObservable = BehaviorSubject.createDefault(text.text.toString())
        }

        return textObservable!!
    }

    fun setError(error: CharSequence?) {
        // Null and empty both clear the field's error indicator.
        if (error == null || error.isEmpty()) {
            text.error = null
        } else {
            text.error = error
        }
    }

}
