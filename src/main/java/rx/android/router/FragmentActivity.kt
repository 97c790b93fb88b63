/*
 * Hosts a fragment picked from the "url" extra. The URI host is looked up in the router's fragment
 * registry, and the class is created by reflection. The new fragment gets the whole intent extras
 * as its arguments and replaces whatever sits in the content container.
 */
package rx.android.router

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

import rx.android.R
import rx.android.common.transactionNowAllowingStateLoss

class FragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        supportActionBar?.hide()
        val uri = Uri.parse(intent.getStringExtra("url"))
        // host!! throws when the url has no host, and newInstance needs a public no-argument
        // constructor.
        val clazz = _Router.instance.getFragment(uri.host!!) as Class<Fragment>
        supportFragmentManager.transactionNowAllowingStateLoss {
            replace(R.id.content, clazz.newInstance().apply {
                arguments = intent.extras
            })
        }
    }
}
