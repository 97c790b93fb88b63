/*
 * Shows one notice fetched by its id and keeps the close control locked until a countdown ends.
 * getData loads the notice; on success it starts the countdown and renders the title, author, time
 * and rich-text content, while a null result unlocks closing at once. Back presses and clicks on
 * the countdown view both leave the screen only once that view is clickable.
 */
package com.telvoto.telvoto.merchant.view.notice

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.result
import com.telvoto.telvoto.merchant.pojo.NoticeDetail
import com.zzhoujay.richtext.RichText
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_notice.*
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable
import rx.android.router.annotation.Router
import rx.android.router.goBack
import java.util.concurrent.TimeUnit

@Router("notice")
class NoticeActivity : AppCompatActivity() {

    private val life = lifecycle.toObservable()

    private val noticeId by lazy { intent.getStringExtra("id") }

    /**
     * The countDown extra is read as a string; a missing or non-numeric value gives 5 seconds.
     */
    private val countDownTime: Long by lazy {
        if (intent.hasExtra("countDown")) intent.getStringExtra("countDown").toLongOrNull()
                ?: 5L
        else 5L
    }

    private var countDownDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)
        supportActionBar?.hide()

        countDown.setOnClickListener {
            goBack()
        }
        initCountDown()

        getData()
    }

    private fun initCountDown() {
        // Locking the click here also makes onBackPressed ignore back until the countdown or a
        // failed load unlocks it.
        countDown.isClickable = false
    }

    private fun startCountDown() {
        countDown.isClickable = false
        // intervalRange emits 0 through countDownTime, the first at once and then one per second,
        // so with 5 the label shows 5s down to 1s and the final tick, where count is 0, unlocks
        // closing.
        countDownDisposable = Observable
                .intervalRange(0, countDownTime + 1, 0, 1, TimeUnit.SECONDS)
                .takeUntil(life.onDestroy())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val count = (countDownTime - it)
                    if (count > 0) {
                        countDown.text = "${count}s"
                    } else {
                        countDown.isClickable = true
                        countDown.setText(R.string.close)
                    }
                }
    }

    private fun bindData(notice: NoticeDetail) {
        noticeTitle.text = notice.title
        author.text = "${notice.author}\t\t${notice.time}"
        notice.content?.let {
            RichText.from(it).into(content)
        }
    }

    private fun getData() {
        Api.get().getNoticeDetail(noticeId)
                .takeUntil(life.onDestroy())
                .observeOn(AndroidSchedulers.mainThread())
                .result(this) { notice ->
                    if (notice == null) {
                        countDown.isClickable = true
                        countDown.setText(R.string.close)
                        return@result
                    }
                    startCountDown()
                    bindData(notice)
                }
    }

    override fun onBackPressed() {
        if (countDown.isClickable) {
            goBack()
        }
    }
}
