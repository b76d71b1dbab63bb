package com.valrarix.callback

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    private val permissions = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.SEND_SMS,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.POST_NOTIFICATIONS
    )

    // The store outlives a test in the sandbox: each test starts from an empty one.
    @Before
    fun clearStore() = runBlocking<Unit> {
        DataStoreManager.getInstance(app).dataStore.edit { it.clear() }
    }

    /** Starts the launcher activity of the manifest, as Android does. */
    private fun start(): LoginActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    /** The start reads the store on another thread: runs the main looper until [done]. */
    private fun idleUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    @Test
    fun startShowsLoginForm() {
        shadowOf(app).grantPermissions(*permissions)
        assertTrue(app is CallbackApp)

        val activity = start()
        val button = activity.findViewById<Button>(R.id.buttonLogin)
        idleUntil { button.hasOnClickListeners() }

        assertNotNull(activity.findViewById<EditText>(R.id.editTextId))
        assertNotNull(activity.findViewById<EditText>(R.id.editTextPw))
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun guideOnStartRequestsOnlyMissingPermissionsAndToastsDenial() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        val activity = start()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()

        dialog.findViewById<Button>(R.id.btnConfirm).performClick()

        assertFalse(dialog.isShowing)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(100, request.requestCode)
        val missing = permissions.filter { it != Manifest.permission.READ_PHONE_STATE && it != Manifest.permission.SEND_SMS }
        assertArrayEquals(missing.toTypedArray(), request.requestedPermissions)

        val granted = IntArray(missing.size) { PackageManager.PERMISSION_GRANTED }
        activity.onRequestPermissionsResult(100, request.requestedPermissions, granted)
        assertEquals(0, ShadowToast.shownToastCount())
        granted[1] = PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(100, request.requestedPermissions, granted)
        assertEquals("원활한 기능을 위해 모든 권한을 허용해주세요.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginTapWithoutAPermissionShowsGuide() {
        shadowOf(app).grantPermissions(*permissions)
        val activity = start()
        val button = activity.findViewById<Button>(R.id.buttonLogin)
        idleUntil { button.hasOnClickListeners() }
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)

        button.performClick()

        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun savedTokenLogsInAutomatically() {
        shadowOf(app).grantPermissions(*permissions)
        runBlocking { DataStoreManager.getInstance(app).saveAuthToken("auto-member") }

        val activity = start()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        assertEquals("auto-member", CallbackApp.getAuthToken())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedTokenWithoutPermissionsShowsGuideInstead() {
        runBlocking { DataStoreManager.getInstance(app).saveAuthToken("guide-member") }

        val activity = start()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

        assertEquals("guide-member", CallbackApp.getAuthToken())
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun mainActivityShowsItsLayout() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(1, activity.findViewById<ViewGroup>(android.R.id.content).childCount)
    }
}
