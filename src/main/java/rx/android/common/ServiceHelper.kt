/*
 * Starts and binds an Android service, turns the connected IBinder into a caller-chosen type T,
 * and runs blocks against it. The builder collects the service class, the foreground flag and the
 * bind flag, and build calls bind at once, so the service is already started and bound when the
 * helper is returned. Each connection stores the converted value in iService and pushes it into a
 * BehaviorSubject. execute runs at once when iService is set and otherwise waits on the subject.
 * release needs bind to have run, because connection is set only there.
 */
package rx.android.common

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.RemoteException
import io.reactivex.subjects.BehaviorSubject
import kotlin.reflect.KClass

class ServiceHelper<T> {

    companion object {

        fun <T> builder(context: Context): Builder<T> {
            return Builder(context)
        }

    }

    class Builder<T>(private val context: Context) {

        /**
         * service must be called before build, or reading this lateinit in build throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var serviceClass: KClass<out Service>
        private var foreground = false
        /**
         * flag replaces this default entirely rather than adding to it.
         */
        private var flag = Context.BIND_AUTO_CREATE

        fun foreground(foreground: Boolean): Builder<T> {
            this.foreground = foreground
            return this
        }

        fun service(serviceClass: KClass<out Service>): Builder<T> {
            this.serviceClass = serviceClass
            return this
        }

        fun flag(flag: Int): Builder<T> {
            this.flag = flag
            return this
        }

        /**
         * binder is applied to the raw IBinder on every connection, including reconnects.
         */
        fun build(binder: (IBinder) -> T): ServiceHelper<T> {
            val helper = ServiceHelper<T>()
            helper.bind(context, serviceClass, foreground, flag, binder)
            return helper
        }
    }

    private lateinit var context: Context
    private lateinit var connection: ServiceHelper<T>.ServiceConnection

    private var iService: T? = null
    /**
     * New subscribers get the last binder pushed, even a stale one, which is why execute filters
     * by identity with iService.
     */
    private val loaderObserver: BehaviorSubject<T> = BehaviorSubject.create()

    private fun bind(context: Context, clazz: KClass<out Service>, foreground: Boolean = false,
                     bindFlag: Int = Context.BIND_AUTO_CREATE, binder: (IBinder) -> T) {
        this.context = context
        val intent = Intent(context, clazz.java)
        // Below Android O, a foreground request falls back to startService. Because the service is
        // started as well as bound, unbinding alone does not stop it.
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
        connection = ServiceConnection(binder)
        context.bindService(intent, connection, bindFlag)
    }

    /**
     * Declared inner so the callbacks write the enclosing helper's iService and subject.
     */
    inner class ServiceConnection(val binder: (IBinder) -> T) : android.content.ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            // The subject keeps its last binder; execute skips it until the service connects again.
            iService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A null IBinder here throws NullPointerException.
            iService = binder(service!!)
            loaderObserver.onNext(iService!!)
        }
    }

    fun release() {
        context.unbindService(connection)
    }

    /**
     * Only RemoteException thrown by block is printed and swallowed; any other exception reaches
     * the caller, or the Rx error path when deferred.
     */
    fun execute(block: (service: T) -> Unit) {
        val function: (service: T) -> Unit = f@ { it ->
            try {
                block(it)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        // While connected, block runs synchronously on the calling thread.
        if (iService != null) {
            function(iService!!)
        } else {
            // firstElement runs the block once with the first live binder, then the subscription
            // ends; a binder replayed after a disconnect is not the current one and is skipped.
            loaderObserver.filter { it === iService }.firstElement().subscribe {
                function(it)
            }
        }
    }
}
