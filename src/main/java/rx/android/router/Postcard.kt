/*
 * Collects what is needed to launch a screen: a target class or base intent, extras, intent
 * attributes and transition animations. Chained setters each return the same instance.
 * toActivityIntent merges these into a new Intent, while start, replace, startForResult and
 * loadFragment hand the whole postcard to _Router.instance. The builder factory applies the
 * router's default transition first, so later transition calls override it. Finish animations
 * travel in the bundle, while start animations stay on the object for overridePendingTransition.
 */
package rx.android.router

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment

import com.google.gson.Gson

import io.reactivex.Observable

import java.io.Serializable

import rx.android.result.ActivityResult

class Postcard(val context: Context, val target: Class<*>?) {

    /**
     * Extras gathered by the with overloads and by transition; toActivityIntent copies them into
     * the intent.
     */
    val bundle = Bundle()
    /**
     * Base intent; toActivityIntent builds a copy of it, so the stored intent is not changed by
     * building.
     */
    var intent: Intent? = null
        private set
    var isGreenChannel: Boolean = false
        private set
    var action: String? = null
        private set
    /**
     * Nullable so that "not set" differs from 0; only a set value replaces the base intent's
     * flags.
     */
    var flags: Int? = null
        private set
    var type: String? = null
        private set
    var chooser: String? = null
        private set
    val categories = arrayListOf<String>()
    /**
     * Bundle form of the options; null when optionsCompat was given null.
     */
    var optionsCompat: Bundle? = null
        private set
    /**
     * -1 means no start animation; overridePendingTransition does nothing unless both start values
     * differ from -1.
     */
    var startEnterTransition: Int = -1
        private set
    var startExitTransition: Int = -1
        private set
    /**
     * Publicly settable, unlike the other attributes; when set it replaces the base intent's data.
     */
    var data: Uri? = null

    fun intent(intent: Intent): Postcard {
        this.intent = intent
        return this
    }

    fun data(data: Uri): Postcard {
        this.data = data
        return this
    }

    /**
     * Each overload writes to bundle under key, so a later call with the same key replaces the
     * earlier value whatever its type.
     */
    fun with(key: String, value: Int): Postcard =
            apply { bundle.putInt(key, value) }

    fun with(key: String, value: Float): Postcard =
            apply { bundle.putFloat(key, value) }

    fun with(key: String, value: Double): Postcard =
            apply { bundle.putDouble(key, value) }

    fun with(key: String, value: Char): Postcard =
            apply { bundle.putChar(key, value) }

    fun with(key: String, value: String): Postcard =
            apply { bundle.putString(key, value) }

    fun with(key: String, value: Parcelable): Postcard =
            apply { bundle.putParcelable(key, value) }

    fun with(key: String, value: Serializable): Postcard =
            apply { bundle.putSerializable(key, value) }

    fun with(key: String, value: IntArray): Postcard =
            apply { bundle.putIntArray(key, value) }

    fun with(key: String, value: FloatArray): Postcard =
            apply { bundle.putFloatArray(key, value) }

    fun with(key: String, value: DoubleArray): Postcard =
            apply { bundle.putDoubleArray(key, value) }

    fun with(key: String, value: CharArray): Postcard =
            apply { bundle.putCharArray(key, value) }

    fun with(key: String, value: Array<String>): Postcard =
            apply { bundle.putStringArray(key, value) }

    /**
     * Any list is copied into the ArrayList the bundle takes.
     */
    fun with(key: String, value: List<Parcelable>): Postcard =
            apply { bundle.putParcelableArrayList(key, ArrayList(value)) }

    /**
     * Stores the Gson JSON string of value, so the receiver must read a String and parse it back
     * with the matching type.
     */
    fun withObject(key: String, value: Any): Postcard =
            apply { with(key, gson.toJson(value)) }

    fun greenChannel(isGreenChannel: Boolean): Postcard =
            apply { this.isGreenChannel = isGreenChannel }

    fun action(action: String): Postcard =
            apply { this.action = action }

    fun flags(flags: Int): Postcard =
            apply { this.flags = flags }

    /**
     * Categories accumulate in call order, and toActivityIntent adds every one of them to the
     * intent.
     */
    fun category(category: String): Postcard =
            apply { this.categories.add(category) }

    fun chooser(title: String): Postcard =
            apply { this.chooser = title }

    fun type(type: String): Postcard =
            apply { this.type = type }

    fun optionsCompat(compat: ActivityOptionsCompat?): Postcard =
            apply { this.optionsCompat = compat?.toBundle() }

    /**
     * Start animations stay on this object for overridePendingTransition, while finish animations
     * go into the bundle under the Extras names so the started activity can read them.
     */
    fun transition(startEnter: Int, startExit: Int, finishEnter: Int, finishExit: Int): Postcard =
            apply {
                this.startEnterTransition = startEnter
                this.startExitTransition = startExit
                bundle.putInt(Extras.FINISH_ENTER_ANIM.name, finishEnter)
                bundle.putInt(Extras.FINISH_EXIT_ANIM.name, finishExit)
            }

    /**
     * A null transition becomes 0 for all four values; 0 is not the -1 sentinel, so
     * overridePendingTransition still runs with 0 and 0.
     */
    fun transition(transition: ActivityTransition?): Postcard =
            apply {
                if (transition == null) {
                    transition(0, 0, 0, 0)
                } else {
                    transition(transition.startEnter, transition.startExit, transition.finishEnter, transition.finishExit)
                }
            }

    /**
     * Steps run in order. The base intent is copied first, then bundle extras are merged over it,
     * so equal keys take the postcard's value. The chooser wraps last, so it sees every other
     * setting.
     */
    fun toActivityIntent(): Intent {
        var intent = if (this.intent != null) Intent(this.intent) else Intent()
        if (target != null) {
            intent.component = ComponentName(context, target)
        }
        intent.putExtras(bundle)
        if (action != null) {
            intent.action = action
        }
        if (data != null) {
            intent.data = data
        }
        categories.forEach {
            intent.addCategory(it)
        }
        // flags() replaces the flags; without it a supplied intent keeps its own.
        flags?.let { intent.flags = it }
        if (type != null) {
            intent.type = type
        }
        // With a chooser, the returned intent is the chooser wrapper, and the configured intent
        // sits inside it.
        if (chooser != null) {
            intent = Intent.createChooser(intent, chooser)
        }
        return intent
    }

    /**
     * Only an Activity context can override the animation; any other context makes this a no-op.
     * Android expects the call right after starting the activity.
     */
    fun overridePendingTransition() {
        if (context is Activity && startEnterTransition != -1 && startExitTransition != -1) {
            context.overridePendingTransition(startEnterTransition, startExitTransition)
        }
    }

    fun loadFragment(): Fragment = _Router.instance.loadFragment(this)

    fun start() {
        _Router.instance.startActivity(this)
    }

    /**
     * Same as start, but passes isReplace = true; what replacing does is left to _Router.
     */
    fun replace() {
        _Router.instance.startActivity(this, isReplace = true)
    }

    fun startForResult(): Observable<ActivityResult> = _Router.instance.startActivityForResult(this)

    companion object {

        // One shared Gson instance for withObject.
        private val gson = Gson()

        // The default transition is applied before the caller's setters, so any later transition
        // call wins; with no default, both start animations stay -1.
        fun builder(context: Context, clazz: Class<*>? = null): Postcard =
                Postcard(context, clazz)
                        .apply {
                            if (_Router.instance.defaultTransition != null) {
                                transition(_Router.instance.defaultTransition!!)
                            }
                        }
    }

    override fun toString(): String {
        return "Postcard(context=$context, target=$target, bundle=$bundle, isGreenChannel=$isGreenChannel, action=$action, flags=$flags, type=$type, chooser=$chooser, categories=$categories, optionsCompat=$optionsCompat, startEnterTransition=$startEnterTransition, startExitTransition=$startExitTransition, intent=$intent, data=$data)"
    }
}
