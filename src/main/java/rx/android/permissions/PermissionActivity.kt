/*
 * Shows the system permission dialog in a short-lived activity and routes the answer back. get
 * takes a request code from Config.requestCode, registers a delegate under it in the static map
 * and prepares an intent. The delegate starts this activity, which requests the permissions named
 * in the intent. It then builds one PermissionResult per permission, removes its delegate from the
 * map, passes it the results and finishes.
 */
package rx.android.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import rx.android.Config
import java.util.HashMap

internal class PermissionActivity : Activity(), ActivityCompat.OnRequestPermissionsResultCallback, ActivityCompat.RequestPermissionsRequestCodeValidator {

    private var code: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the extra is missing, -1 is used as the request code.
        code = intent.getIntExtra(EXTRA_CODE, -1)
        // A recreated activity waits for the answer to the request already shown.
        if (savedInstanceState == null) ActivityCompat.requestPermissions(this, intent.getStringArrayExtra(EXTRA_PERMISSIONS), code)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results are paired by index, and a permission counts as granted only when its result
        // equals PERMISSION_GRANTED.
        val results = permissions.mapIndexed { index, permission -> PermissionResult(permission, grantResults[index] == PackageManager.PERMISSION_GRANTED) }
                .toTypedArray()
        // The lookup uses the code from the intent rather than requestCode, and remove keeps the
        // map from holding delegates after they are answered.
        delegates.remove(code)!!.onNext(results)
        finish()
    }

    override fun validateRequestPermissionsRequestCode(requestCode: Int) {
    }

    companion object {

        private val delegates = HashMap<Int, ActivityPermissionDelegate>()

        private const val EXTRA_CODE = "code"

        const val EXTRA_PERMISSIONS = "permissions"

        operator fun get(context: Context): PermissionDelegate {
            // Each call takes the next code, so concurrent requests map to separate delegates.
            val code = Config.requestCode.getAndIncrement()
            val intent = Intent(context, PermissionActivity::class.java)
            intent.putExtra(EXTRA_CODE, code)
            // Starting an activity from a non-Activity context, such as the application context,
            // requires a new task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val delegate = ActivityPermissionDelegate(context, intent)
            delegates.put(code, delegate)
            return delegate
        }
    }
}
