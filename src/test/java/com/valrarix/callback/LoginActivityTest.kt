/*
 * Robolectric tests of the login screen's start flow, covering the permission guide dialog, manual
 * login against a local LoginServer, and automatic login from a token saved in DataStore. Each
 * test clears the shared store first and starts LoginActivity through the manifest's launch
 * intent. It then drives the main looper with idleUntil, because the store is read on another
 * thread. Assertions check toasts, the MainActivity intent and its flags, the stored token and
 * phone number, and CallbackApp's in-memory token.
 */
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
import androidx.datastore.preferences.core.stringPreferencesKey
import com.valrarix.callback.stubs.LoginServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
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

    /**
     * This is a getter, so each access returns the application Robolectric built for the current
     * test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * These are the six runtime permissions the login screen checks. Tests grant all or some of
     * them to choose between the form and the guide dialog.
     */
    private val permissions = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.SEND_SMS,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.POST_NOTIFICATIONS
    )

    /**
     * member1 has a phone number and can log in. nophone has an empty phone, which must end in the
     * user-info error toast.
     */
    private val server = LoginServer(listOf(
        LoginServer.Member("member1", "secret1", "01012345678"),
        LoginServer.Member("nophone", "secret2", "")
    ))

    // The store outlives a test in the sandbox: each test starts from an empty one.
    @Before
    fun clearStore() = runBlocking<Unit> {
        // Clearing through the singleton's own dataStore avoids opening a second DataStore on the
        // same file.
        DataStoreManager.getInstance(app).dataStore.edit { it.clear() }
    }

    /**
     * Releases the bound port after each test so no listener stays open.
     */
    @After
    fun stopServer() = server.close()

    /** Starts the launcher activity of the manifest, as Android does. */
    private fun start(): LoginActivity {
        // The !! turns a manifest without a launcher activity into an immediate failure.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    /** The start reads the store on another thread: runs the main looper until [done]. */
    private fun idleUntil(done: () -> Boolean) {
        // 500 rounds with a 10 ms sleep give the background work roughly five seconds. Idling
        // first lets posted main-thread work run before each check.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Starts the app with all permissions granted, against the stand-in login server. */
    private fun startWithAllPermissions(): LoginActivity {
        // Granting before start means the activity finds nothing missing and shows no guide
        // dialog.
        shadowOf(app).grantPermissions(*permissions)
        System.setProperty("login.api.url", server.url)
        val activity = start()
        // A click listener on the login button is taken as the sign that the form is ready after
        // the store read.
        idleUntil { activity.findViewById<Button>(R.id.buttonLogin).hasOnClickListeners() }
        return activity
    }

    /** Types [id] and [password], taps login and waits for the toast it gives. */
    private fun login(activity: LoginActivity, id: String, password: String): String {
        // Counting toasts before the tap lets the wait notice a new toast even when its text
        // equals an earlier one.
        val toasts = ShadowToast.shownToastCount()
        activity.findViewById<EditText>(R.id.editTextId).setText(id)
        activity.findViewById<EditText>(R.id.editTextPw).setText(password)
        activity.findViewById<Button>(R.id.buttonLogin).performClick()
        idleUntil { ShadowToast.shownToastCount() > toasts }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun startShowsLoginForm() {
        val activity = startWithAllPermissions()

        // Checks that the manifest registers CallbackApp as the application class.
        assertTrue(app is CallbackApp)
        assertNotNull(activity.findViewById<EditText>(R.id.editTextId))
        assertNotNull(activity.findViewById<EditText>(R.id.editTextPw))
        // With all permissions and an empty store, there must be neither a guide dialog nor any
        // activity start.
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun guideOnStartRequestsOnlyMissingPermissionsAndToastsDenial() {
        // Two of six are granted, so the request must list exactly the other four, in the same
        // order as permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        val activity = start()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()

        dialog.findViewById<Button>(R.id.btnConfirm).performClick()

        assertFalse(dialog.isShowing)
        val request = shadowOf(activity).lastRequestedPermission
        // 100 is the request code the activity must use, and the later result calls pass it back.
        assertEquals(100, request.requestCode)
        val missing = permissions.filter { it != Manifest.permission.READ_PHONE_STATE && it != Manifest.permission.SEND_SMS }
        assertArrayEquals(missing.toTypedArray(), request.requestedPermissions)

        // An all-granted result must show no toast. Then entry 1 of missing, READ_CONTACTS, is
        // denied, and that must show the all-permissions toast.
        val granted = IntArray(missing.size) { PackageManager.PERMISSION_GRANTED }
        activity.onRequestPermissionsResult(100, request.requestedPermissions, granted)
        assertEquals(0, ShadowToast.shownToastCount())
        granted[1] = PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(100, request.requestedPermissions, granted)
        assertEquals("원활한 기능을 위해 모든 권한을 허용해주세요.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginTapWithoutAPermissionShowsGuide() {
        val activity = startWithAllPermissions()
        // Revoking after start shows that the permission check runs again on each login tap.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)

        activity.findViewById<Button>(R.id.buttonLogin).performClick()

        // This is asserted without idling the looper, so the dialog must appear within the click
        // itself.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun loginSavesMemberAndOpensMain() {
        val activity = startWithAllPermissions()

        assertEquals("로그인 성공!", login(activity, "member1", "secret1"))

        // nextStartedActivity consumes the intent, unlike peekNextStartedActivity.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // Together these flags start MainActivity in a fresh task with the login screen cleared
        // from the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        val store = DataStoreManager.getInstance(app)
        assertEquals("member1", runBlocking { store.getAuthToken() })
        // This is read through the raw key, since DataStoreManager has no getter for the phone
        // number. It must equal member1's mb_hp.
        assertEquals("01012345678", runBlocking { store.dataStore.data.first()[stringPreferencesKey("my_phone_number")] })
        assertEquals("member1", CallbackApp.getAuthToken())
    }

    @Test
    fun loginMistakesAndErrorsToastAndStay() {
        val activity = startWithAllPermissions()

        // A single space must count as a missing password.
        assertEquals("아이디와 비밀번호를 입력해주세요.", login(activity, "member1", " "))
        assertEquals("로그인 정보 불일치", login(activity, "member1", "wrong"))
        // nophone matches on the server but has an empty mb_hp, and must still be refused.
        assertEquals("사용자 정보 오류", login(activity, "nophone", "secret2"))
        server.close()
        // With the server stopped the request fails, and only the toast's prefix is fixed.
        assertTrue(login(activity, "member1", "secret1").startsWith("통신 오류: "))

        assertNull(shadowOf(activity).peekNextStartedActivity())
        // None of the failures may save a token.
        assertNull(runBlocking { DataStoreManager.getInstance(app).getAuthToken() })
    }

    @Test
    fun savedTokenLogsInAutomatically() {
        shadowOf(app).grantPermissions(*permissions)
        // A token saved before start drives the automatic login path.
        runBlocking { DataStoreManager.getInstance(app).saveAuthToken("auto-member") }

        val activity = start()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        assertEquals("auto-member", CallbackApp.getAuthToken())
        // The login screen must finish itself after starting MainActivity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedTokenWithoutPermissionsShowsGuideThenLogsInOnceGranted() {
        // No permissions are granted here, so the saved token meets the guide dialog first.
        runBlocking { DataStoreManager.getInstance(app).saveAuthToken("guide-member") }

        val activity = start()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

        // The token is already in CallbackApp while the guide shows, yet MainActivity must wait
        // for permissions.
        assertEquals("guide-member", CallbackApp.getAuthToken())
        assertNull(shadowOf(activity).peekNextStartedActivity())

        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnConfirm).performClick()
        // Granting before the result call means any permission check the activity makes afterward
        // also passes.
        shadowOf(app).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(100, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun mainActivityShowsItsLayout() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // A single child under android.R.id.content means setContentView inflated the layout.
        assertEquals(1, activity.findViewById<ViewGroup>(android.R.id.content).childCount)
    }
}
