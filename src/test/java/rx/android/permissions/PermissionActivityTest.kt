/*
 * Checks, under Robolectric, that a permission request made from an Application context runs
 * through PermissionActivity. Each test subscribes to Permissions.with(app).requestPermissions
 * with a TestObserver. It then takes the activity-start intent the shadow application recorded,
 * builds PermissionActivity from that intent, and feeds a made-up system answer into
 * onRequestPermissionsResult. The observer must then hold one PermissionResult per permission
 * asked. The second test recreates the activity between the request and the answer, to check that
 * the pending request survives without a second system dialog.
 */
package rx.android.permissions

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermissionActivityTest {

    @Test
    fun requestFromApplicationGoesThroughPermissionActivity() {
        val app = RuntimeEnvironment.getApplication()
        val asked = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // test() subscribes at once, so by the time it returns the activity start read on the next
        // line has already been recorded by the shadow application.
        val results = Permissions.with(app).requestPermissions(asked).test()

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PermissionActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(PermissionActivity::class.java, intent).setup().get()
        // the system dialog is asked for exactly these permissions
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(asked, request.requestedPermissions)

        // the user allows storage and denies the camera
        activity.onRequestPermissionsResult(request.requestCode, asked,
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        results.assertComplete()
        // A single emission carries the whole answer in the order asked, each permission paired
        // with whether its code was PERMISSION_GRANTED: storage true, camera false.
        assertEquals(listOf(PermissionResult(asked[0], true), PermissionResult(asked[1], false)), results.values().single().toList())
        // Once the answer is delivered, the activity finishes itself.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreatedWhileAskingWaitsForTheAnswerItAskedFor() {
        val app = RuntimeEnvironment.getApplication()
        val results = Permissions.with(app).requestPermissions(Manifest.permission.CAMERA).test()
        val controller = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val request = shadowOf(controller.get()).lastRequestedPermission
        // turned while the system dialog shows: the new activity does not ask again
        controller.recreate()
        val activity = controller.get()
        // null means the recreated instance made no permission request of its own, so the answer
        // below reuses the first instance's request code.
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The single-permission form emits one bare PermissionResult rather than an array as in
        // the first test.
        results.assertValue(PermissionResult(Manifest.permission.CAMERA, true))
    }
}
