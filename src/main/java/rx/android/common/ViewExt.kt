/*
 * Kotlin extension helpers for Android views cover visibility toggling, a text-change stream,
 * layout inflation, IME action handling, showing and hiding the soft keyboard, and checks that
 * required inputs are not empty. Each helper stands alone and shares no state with the others. The
 * text stream pushes into a caller-supplied or newly created BehaviorSubject. The empty-input
 * checks stop at the first empty entry and show one toast for it.
 */
package rx.android.common

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

fun View.isShow(): Boolean = visibility == View.VISIBLE

fun View.setShow(value: Boolean) {
    visibility = if (value) View.VISIBLE else View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Any visibility constant is accepted; passing View.INVISIBLE keeps the view's layout space, while
 * the default GONE removes it.
 */
fun View.hide(type: Int = View.GONE) {
    visibility = type
}

/**
 * The default subject is seeded with the current text, so a new subscriber gets it at once. After
 * that, each afterTextChanged emits the new text, with null turned into "". Each call adds another
 * watcher, so reusing one subject across two calls makes it emit twice per edit.
 */
fun TextView.onTextChange(observable: BehaviorSubject<CharSequence> = BehaviorSubject.createDefault(text.toString())): Observable<CharSequence> {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            observable.onNext(s ?: "")
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    })
    return observable
}

fun ViewGroup.inflate(resource: Int, attachToRoot: Boolean = false): View =
        LayoutInflater.from(context).inflate(resource, this, attachToRoot)

/**
 * imeOptions makes the keyboard show this action key. The listener consumes only the matching
 * action id and returns false for others, so default handling continues. A later call replaces
 * this listener.
 */
fun EditText.editorAction(actionId: Int, clearFocus: Boolean = true, action: () -> Unit) {
    imeOptions = actionId
    setOnEditorActionListener { _, i, _ ->
        if (i == actionId) {
            if (clearFocus) {
                clearFocus()
            }
            action()
            true
        } else {
            false
        }
    }
}

fun EditText.editorNext(clearFocus: Boolean = true, action: () -> Unit) =
        editorAction(EditorInfo.IME_ACTION_NEXT, clearFocus, action)


fun EditText.editorDone(clearFocus: Boolean = true, action: () -> Unit) =
        editorAction(EditorInfo.IME_ACTION_DONE, clearFocus, action)


/**
 * When already attached, the keyboard is requested now. Otherwise a layout listener waits for the
 * first layout pass where this view has focus.
 */
fun EditText.showSoftInput() {
    if (isAttachedToWindow) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, 0)
    } else {
        // Not attached yet: wait for a layout pass with focus before showing the keyboard
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                if (hasFocus()) {
                    // The listener is removed before posting so the keyboard request runs once. If
                    // focus never arrives, the listener stays registered.
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    post {
                        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this@showSoftInput, 0)
                    }
                }
            }
        })
    }
}


fun EditText.hideSoftInput() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Entries are checked in order. For [("a", r1), ("", r2), ("", r3)], only r2 is toasted and false
 * is returned. An empty list returns true.
 */
fun Context.checkStringEmptyAndShowToast(inputs: List<Pair<String, Int>>): Boolean {
    inputs.forEach {
        if (it.first.isEmpty()) {
            toast(it.second)
            return false
        }
    }
    return true
}

/**
 * Only a zero-length text counts as empty, so whitespace-only text passes.
 */
fun Context.checkTextViewEmptyAndShowToast(inputs: List<Pair<TextView, Int>>): Boolean {
    inputs.forEach {
        if (it.first.text.isEmpty()) {
            toast(it.second)
            return false
        }
    }
    return true
}
