/*
 * Camera screen that decodes QR codes and returns them to the caller as a string list under the
 * extra "result". Decoded texts pass a time-based duplicate filter, then optional prefix and
 * suffix rules, then a one-item limit in SINGLE mode. In SINGLE mode the first accepted code is
 * returned at once. In any other mode codes gather in the adapter and are returned when the
 * complete button is pressed. The camera view is resumed and paused along with the activity.
 */
package com.telvoto.telvoto.merchant.view.code

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.ImageView

import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.view.qr.QRCodeView
import com.telvoto.telvoto.merchant.common.view.qr.QRFinderView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import rx.android.common.distinctUntilTimeChanged
import rx.android.common.hide
import rx.android.common.show
import rx.android.common.toast
import rx.android.router.extraInt
import rx.android.router.extraString
import rx.android.router.goBack
import rx.android.router.annotation.Permission

@Permission([Manifest.permission.CAMERA])
class QRCodeActivity : AppCompatActivity() {
    companion object {
        const val SINGLE = 0
        const val CONTINUOUS = 1
    }

    /**
     * Falls back to SINGLE when the extra is missing; any value other than SINGLE, not only
     * CONTINUOUS, turns on list mode.
     */
    private val type: Int? by extraInt("type", SINGLE)
    private val codeStartRule: String? by extraString("start")
    private val codeEndRule: String? by extraString("end")
    /**
     * Holds the codes gathered in list mode; its data list is sent unchanged as the result when
     * complete is pressed.
     */
    val adapter = CodeAdapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode)

        initViews()
        initData()
    }

    private fun initViews() {
        supportActionBar?.hide()
        findViewById<QRFinderView>(R.id.finderView).cameraPreview = findViewById<QRCodeView>(R.id.qrView)
        if (type != SINGLE) {
            findViewById<ConstraintLayout>(R.id.bottom_layout).show()
            findViewById<RecyclerView>(R.id.list).apply {
                layoutManager = LinearLayoutManager(this@QRCodeActivity)
                adapter = this@QRCodeActivity.adapter
            }
            findViewById<Button>(R.id.clear).setOnClickListener {
                AlertDialog.Builder(this)
                        .setMessage(R.string.clear_confirm)
                        .setPositiveButton(R.string.confirm) { _, _ -> adapter.clear() }
                        .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }.show()
            }
            findViewById<Button>(R.id.complete).setOnClickListener {
                sendResult(adapter.data)
            }
        } else
            findViewById<ConstraintLayout>(R.id.bottom_layout).hide()
        findViewById<ImageView>(R.id.back).setOnClickListener {
            onBackPressed()
        }
    }

    private fun initData() {
        // The switch to the main thread happens before codeRule, so the rule toasts and the
        // adapter updates in subscribe run on the UI thread.
        mapType(codeRule(findViewById<QRCodeView>(R.id.qrView).decode()
                .map { it.text }
                .distinctUntilTimeChanged(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())))
                .subscribe {
                    if (type != SINGLE) {
                        // Scrolls to the new last row only when add accepted the code; a duplicate
                        // shows a toast instead.
                        if (adapter.add(it))
                            findViewById<RecyclerView>(R.id.list).scrollToPosition(adapter.itemCount - 1)
                        else
                            toast(R.string.existing)
                    } else
                        sendResult(arrayListOf(it))
                }
    }

    override fun onResume() {
        super.onResume()
        findViewById<QRCodeView>(R.id.qrView).resume()
    }

    override fun onPause() {
        // The camera view is paused before super.onPause, which mirrors onResume, where it resumes
        // after super.
        findViewById<QRCodeView>(R.id.qrView).pause()
        super.onPause()
    }

    private fun sendResult(code: ArrayList<String>) {
        // Finishes with RESULT_OK; in SINGLE mode the list holds exactly one code.
        goBack(code = Activity.RESULT_OK, result = Intent().putExtra("result", code))
    }

    // Keeps only codes with the configured prefix/suffix and strips them off
    private fun codeRule(codes: Observable<String>): Observable<String> {
        var result = codes
        // A null or empty rule skips the check. With start "AB", "AB123" passes and becomes "123",
        // while "X123" is dropped with an error toast.
        if (!codeStartRule.isNullOrEmpty()) {
            result = result.filter {
                if (it.startsWith(codeStartRule!!))
                    true
                else {
                    toast(R.string.qrcode_error)
                    false
                }
            }.map { it.substring(codeStartRule!!.length) }
        }
        // The suffix check sees text that has already lost its prefix. With end "Z", "123Z"
        // becomes "123".
        if (!codeEndRule.isNullOrEmpty()) {
            result = result.filter {
                if (it.endsWith(codeEndRule!!))
                    true
                else {
                    toast(R.string.qrcode_error)
                    false
                }
            }.map { it.substring(0, it.length - codeEndRule!!.length) }
        }
        return result
    }

    private fun mapType(observable: Observable<String>): Observable<String> {
        var result = observable
        // take(1) sits after codeRule, so a code that the rules reject does not use up the single
        // scan.
        if (type == SINGLE)
            result = result.take(1)
        return result
    }

    override fun onBackPressed() {
        // Back, from the system or the back image, leaves through goBack with no result code or
        // extra.
        goBack()
    }
}
