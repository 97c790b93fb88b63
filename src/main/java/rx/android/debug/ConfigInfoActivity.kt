/*
 * A debug screen lists the key/value pairs passed in the "configs" intent extra, then appends the
 * app's signature digests. Tapping a row copies its value to the clipboard.
 */
package rx.android.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_config_info.*

import rx.android.R
import rx.android.common.toast
import rx.android.router.goBack

class ConfigInfoActivity : AppCompatActivity() {

    private val clipboard by lazy { getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config_info)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        initList()
    }

    private fun initList() {
        // The extra must be present and hold an ArrayList of Pair<String, String>; a missing extra
        // makes this cast throw.
        val configs = intent.getSerializableExtra("configs") as ArrayList<Pair<String, String>>
        // Signature rows are added after the passed configs, so they appear last in the list.
        addSignatures(configs)

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = ConfigInfoAdapter().apply {
            data = configs
            onItemClickListener = { _, item ->
                copyToClipboard(item)
            }
        }
    }

    private fun copyToClipboard(item: Pair<String, String>) {
        // The row's key becomes the clip label and its value the copied text.
        clipboard.primaryClip = ClipData.newPlainText(item.first, item.second)
        toast("已复制")
    }

    private fun addSignatures(list: ArrayList<Pair<String, String>>) {
        signatures().let {
            list.add("签名 (MD5)" to it.md5())
            list.add("签名 (SHA1)" to it.sha1())
            list.add("签名 (SHA265)" to it.sha256())
        }
    }

    /**
     * Both the toolbar up arrow and the system back key end up in goBack.
     */
    override fun onBackPressed() {
        goBack()
    }
}
