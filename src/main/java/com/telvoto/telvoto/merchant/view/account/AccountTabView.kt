/*
 * Shows a two-tab switch (login and register) as a card with a sliding indicator under two labels.
 * Clicking a label sets tab, whose setter ignores repeats, hands the new index to the inner
 * Animator and then emits it on onChange. The Animator cancels whatever is running and starts
 * three animations together: it slides the indicator and cross-fades both label colours from their
 * current values, so a reversal mid-way continues from where things stopped. onLayout supplies the
 * right-hand slide limit, which stays 0 until the first layout pass.
 */
package com.telvoto.telvoto.merchant.view.account

import android.animation.ValueAnimator
import android.content.Context
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.telvoto.telvoto.merchant.R
import io.reactivex.subjects.BehaviorSubject

class AccountTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    /**
     * Indices stored in tab and emitted on onChange.
     */
    companion object {
        const val TAB_LOGIN = 0
        const val TAB_REGISTER = 1
    }

    private val indicator: View
    private val normalColor: Int
    private val highlightColor: Int
    private val animator = Animator()
    private val login: TextView
    private val register: TextView

    /**
     * Setting a different value starts the animation first and then notifies subscribers;
     * assigning the current value does nothing.
     */
    var tab: Int = TAB_LOGIN
        set(value) {
            if (field == value) return
            field = value
            animator.setTab(value)
            onChange.onNext(field)
        }

    /**
     * Starts holding TAB_LOGIN, so a new subscriber immediately receives the current tab and then
     * each later change.
     */
    val onChange: BehaviorSubject<Int> = BehaviorSubject.createDefault(tab)

    init {
        LayoutInflater.from(context).inflate(R.layout.account_tab, this)
        indicator = findViewById(R.id.indicator)
        normalColor = context.resources.getColor(R.color.tabColorNormal)
        highlightColor = context.resources.getColor(R.color.tabColorHighlight)

        login = findViewById(R.id.login)
        login.setOnClickListener { tab = TAB_LOGIN }
        register = findViewById(R.id.register)
        register.setOnClickListener { tab = TAB_REGISTER }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Rightmost indicator offset, used as the register position; e.g. a 600 px card with a 300
        // px indicator gives 300.
        animator.maxTranslationX = (width - indicator.layoutParams.width).toFloat()
    }

    inner class Animator {
        var maxTranslationX = 0f

        private val animators = ArrayList<ValueAnimator>()

        // Elapsed play time of the last indicator animation, reused as the next duration
        var residueDuration = 250L

        fun setTab(tab: Int) {
            // Only a switch mid-animation is shortened; otherwise the full 250 ms is used.
            if (animators.none { it.isRunning }) residueDuration = 250L
            // Cancelling first leaves the indicator and colours where they stopped, so the new
            // animators start from those values.
            animators.forEach { it.cancel() }
            animators.clear()

            animators.add(
                ValueAnimator.ofFloat(
                    indicator.translationX,
                    if (tab == TAB_REGISTER) maxTranslationX else 0f
                ).setDuration(residueDuration).apply {
                    // Records elapsed time on each frame; e.g. switching 100 ms into a slide makes
                    // the reverse slide, and both colour fades, last 100 ms, covering the distance
                    // already travelled.
                    addUpdateListener {
                        residueDuration = it.currentPlayTime
                        this@AccountTabView.indicator.translationX = it.animatedValue as Float
                    }
                }
            )

            animators.add(
                ValueAnimator.ofArgb(
                    login.currentTextColor,
                    if (tab == TAB_LOGIN) highlightColor else normalColor
                ).setDuration(residueDuration).apply {
                    addUpdateListener {
                        this@AccountTabView.login.setTextColor(it.animatedValue as Int)
                    }
                }
            )
            animators.add(
                ValueAnimator.ofArgb(
                    register.currentTextColor,
                    if (tab == TAB_REGISTER) highlightColor else normalColor
                ).setDuration(residueDuration).apply {
                    addUpdateListener {
                        this@AccountTabView.register.setTextColor(it.animatedValue as Int)
                    }
                }
            )
            animators.forEach {
                it.start()
            }
        }
    }
}
