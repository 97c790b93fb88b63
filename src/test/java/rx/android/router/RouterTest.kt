package rx.android.router

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rx.android.R
import rx.android.result.ActivityResult
import rx.android.result.RxResult

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RouterTest {

    /**
     * Plain AppCompat activities: one to start routes from, one to be started.
     */
    class HostActivity : AppCompatActivity()

    class TargetActivity : AppCompatActivity()

    @rx.android.router.annotation.Router("sample")
    class SampleFragment : Fragment()

    /** Lets a postcard through unless it carries "deny", and remembers what it saw. */
    private val seen = ArrayList<Postcard>()
    private val guard = object : IRouterGuard {
        override fun process(postcard: Postcard): Observable<Pair<Postcard, Boolean>> {
            seen.add(postcard)
            return Observable.just(postcard to !postcard.bundle.containsKey("deny"))
        }
    }

    /**
     * Drains the main looper's queue so that queued starts and result deliveries run before the
     * assertions that follow.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun startsByClassAndByUrlThroughGuardAndReturnsResult() {
        // Configured before any route is started, since every start below goes through this guard
        // and fragment registration.
        Router.builder(RuntimeEnvironment.getApplication()).addGuard(guard).addFragment(SampleFragment::class.java).build()
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()

        // by class
        host.router(TargetActivity::class).with("k", 1).start()
        idle()
        val started = shadowOf(host).nextStartedActivity
        assertEquals(TargetActivity::class.java.name, started.component!!.className)
        // Values given to with arrive as extras on the started intent; "k" stays an int.
        assertEquals(1, started.getIntExtra("k", 0))

        // by native:// url, for a result: the fragment route opens FragmentActivity
        var result: ActivityResult? = null
        // The emission is kept in result so it can be checked after receiveResult.
        host.router("native://sample?id=7").startForResult().subscribe { result = it }
        idle()
        val forResult = shadowOf(host).nextStartedActivity
        assertEquals(FragmentActivity::class.java.name, forResult.component!!.className)
        // The URL query id=7 arrives as a String extra, not an int.
        assertEquals("7", forResult.getStringExtra("id"))
        // Answers as if the started activity had finished with RESULT_OK; the subscriber sees it
        // only after idle().
        shadowOf(host).receiveResult(forResult, Activity.RESULT_OK, Intent().putExtra("r", "done"))
        idle()
        assertEquals(Activity.RESULT_OK, result!!.code)
        assertEquals("done", result!!.data!!.getStringExtra("r"))

        // FragmentActivity hosts the routed fragment with the url's parameters
        val fragmentHost = Robolectric.buildActivity(FragmentActivity::class.java, forResult).setup().get()
        val fragment = fragmentHost.supportFragmentManager.findFragmentById(R.id.content)
        assertTrue(fragment is SampleFragment)
        assertEquals("7", fragment!!.arguments!!.getString("id"))

        // a guard's refusal starts nothing and comes back as a cancelled result
        host.router(TargetActivity::class).with("deny", 1).startForResult().subscribe { result = it }
        idle()
        // null: the guard refused this postcard, so no intent was queued on the host.
        assertNull(shadowOf(host).nextStartedActivity)
        // A refusal is reported as RESULT_CANCELED with null data rather than as an error.
        assertEquals(ActivityResult(Activity.RESULT_CANCELED, null), result)
        // Three guard calls, one per start: by class, by URL, and the refused one.
        assertEquals(3, seen.size)
    }

    @Test
    fun postcardKeepsASuppliedIntentsFlagsAndTakesAnyList() {
        val app = RuntimeEnvironment.getApplication()
        // A supplied Intent keeps its flags in the built activity intent, and a List of Intents is
        // stored as a parcelable ArrayList extra.
        val intent = Postcard(app, TargetActivity::class.java).intent(Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                .with("list", listOf(Intent("a"))).toActivityIntent()
        // Exactly NEW_TASK: building the activity intent added no flags of its own here.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        assertEquals("a", intent.getParcelableArrayListExtra<Intent>("list")!!.single().action)
    }

    @Test
    fun aFailedLaunchFailsOnlyItsOwnRequest() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // With checkActivities(true), Robolectric makes startActivity throw
        // ActivityNotFoundException for an intent nothing resolves, and the request must surface
        // that as an error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        @Suppress("DEPRECATION")
        val failed = RxResult.with(host).start(Intent("no.such.action")).test()
        idle()
        failed.assertError(android.content.ActivityNotFoundException::class.java)
        // the same delegate still answers the next request
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        var result: ActivityResult? = null
        host.router(TargetActivity::class).startForResult().subscribe { result = it }
        idle()
        // receiveResult needs the intent the host actually started, taken from the shadow's queue.
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivity, Activity.RESULT_OK, null)
        idle()
        // The result still arrives, so the earlier error did not leave the shared delegate unable
        // to answer later requests.
        assertEquals(Activity.RESULT_OK, result!!.code)
    }
}
