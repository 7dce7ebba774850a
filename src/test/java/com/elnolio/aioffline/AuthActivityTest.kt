/*
 * Tests AuthActivity's login and sign-up form. Fields are filled and buttons clicked, then
 * idleUntil runs the main looper until a field error, AlertDialog, toast or started activity
 * appears. Each test begins signed out, with guest mode, level selection and education level
 * reset, after awaitGuardStore has let the date guard settle on this application's store. Accounts
 * and users documents are made through FirebaseAuth and FirebaseFirestore directly, so the form
 * meets existing emails, wrong passwords and another device's token.
 */
package com.elnolio.aioffline

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elnolio.aioffline.data.PreferenceManager
import com.elnolio.aioffline.ui.AuthActivity
import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.ui.LevelSelectActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Idles the main looper, tests cond and then sleeps 10 ms, up to 500 times (about five seconds of
 * sleep), and throws if cond never holds.
 */
private fun idleUntil(cond: () -> Boolean) {
    repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(10) }
    throw AssertionError("condition not reached")
}

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    @get:Rule val settlePreferences = SettlePreferences()

    private val app = RuntimeEnvironment.getApplication()
    private val auth = FirebaseAuth.getInstance()

    @Before
    fun reset() = runBlocking {
        awaitGuardStore(app)
        auth.signOut()
        // Left on, guest mode sends AuthActivity straight to ChatActivity, as
        // signedInGoesToChatUnlessLoggedOut shows, so it is turned off here.
        PreferenceManager(app).run { setGuestMode(false); setLevelSelected(false); setEducationLevel("") }
    }

    private fun form(intent: Intent = Intent(app, AuthActivity::class.java)): AuthActivity {
        // setup() drives create, start and resume; the wait then holds until the form's submit
        // button is in the view tree.
        val a = Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
        idleUntil { a.findViewById<View>(R.id.submitButton) != null }
        return a
    }

    private fun submit(a: AuthActivity, email: String, password: String) {
        a.findViewById<EditText>(R.id.emailInput).setText(email)
        a.findViewById<EditText>(R.id.passwordInput).setText(password)
        a.findViewById<View>(R.id.submitButton).performClick()
    }

    /**
     * Reads the message of the most recent dialog; the cast and !! throw if that is not an
     * AlertDialog with a message view.
     */
    private fun dialogText() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * peek leaves the intent queued, so repeated calls keep returning the same next activity.
     */
    private fun next(a: AuthActivity): Intent? = shadowOf(a).peekNextStartedActivity()

    private fun newAccount(email: String, password: String) {
        // Creating an account signs it in, so it is signed out at once and the form starts with no
        // current user.
        auth.createUserWithEmailAndPassword(email, password); auth.signOut()
    }

    @Test
    fun login() {
        newAccount("ann@zexa.test", "secret1")
        newAccount("bob@zexa.test", "secret2")
        val a = form()
        submit(a, "ann@zexa.test", "")
        assertEquals("Password is required", a.findViewById<EditText>(R.id.passwordInput).error?.toString())
        submit(a, "ann@zexa.test", "wrong-pass")
        idleUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("Wrong password or invalid email format.", dialogText())
        // Bob's account is active on another device: signed out with the toast
        val bob = auth.signInWithEmailAndPassword("bob@zexa.test", "secret2").result.user!!
        FirebaseFirestore.getInstance().collection("users").document(bob.uid).set(mapOf("active_hardware_token" to "other-device"))
        submit(a, "bob@zexa.test", "secret2")
        idleUntil { ShadowToast.getTextOfLatestToast()?.contains("already active on another device") == true }
        assertEquals(null, auth.currentUser)
        submit(a, "ann@zexa.test", "secret1")
        idleUntil { next(a) != null }
        assertEquals(LevelSelectActivity::class.java.name, next(a)!!.component!!.className)
    }

    @Test
    fun signUp() {
        newAccount("taken@zexa.test", "secret1")
        val a = form()
        a.findViewById<View>(R.id.toggleModeText).performClick()
        submit(a, "taken@zexa.test", "secret1")
        idleUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("Account already exists. Please login.", dialogText())
        submit(a, "new@zexa.test", "12345")
        assertEquals("Security key must be at least 6 chars", a.findViewById<EditText>(R.id.passwordInput).error?.toString())
        submit(a, "new@zexa.test", "secret9")
        idleUntil { next(a) != null }
        val doc = FirebaseFirestore.getInstance().collection("users").document(auth.currentUser!!.uid).get().result
        assertEquals("new@zexa.test", doc.getString("email"))
        assertEquals(LevelSelectActivity::class.java.name, next(a)!!.component!!.className)
    }

    @Test
    fun toggleMode() {
        val a = form()
        val submit = a.findViewById<TextView>(R.id.submitButton)
        a.findViewById<View>(R.id.toggleModeText).performClick()
        assertEquals("Create Account", submit.text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.forgotPassword).visibility)
        a.findViewById<View>(R.id.toggleModeText).performClick()
        assertEquals("Login", submit.text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.forgotPassword).visibility)
    }

    @Test
    fun forgotPassword() {
        newAccount("reset@zexa.test", "secret1")
        val a = form()
        a.findViewById<View>(R.id.forgotPassword).performClick()
        assertEquals("Enter your email address above first", ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.emailInput).setText("reset@zexa.test")
        a.findViewById<View>(R.id.forgotPassword).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        assertTrue(dialogText().contains("sent to reset@zexa.test"))
    }

    @Test
    fun startWithoutAccount() {
        val a = form()
        a.findViewById<View>(R.id.secondaryButton).performClick()
        idleUntil { next(a) != null }
        assertEquals(LevelSelectActivity::class.java.name, next(a)!!.component!!.className)
        assertTrue(next(a)!!.getBooleanExtra("IS_GUEST_START", false))
        assertTrue(runBlocking { PreferenceManager(app).isGuestMode.first() })
    }

    @Test
    fun signedInGoesToChatUnlessLoggedOut() {
        runBlocking { PreferenceManager(app).setGuestMode(true) }
        val a = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        idleUntil { next(a) != null }
        assertEquals(ChatActivity::class.java.name, next(a)!!.component!!.className)
        form(Intent(app, AuthActivity::class.java).putExtra("logout_message", "Signed out: term ended"))
        assertEquals("Signed out: term ended", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tamperedClockShowsDateLock() {
        // The stored wall time is ten days behind now and the count is already 1, so this launch
        // must show the lock view; idleUntil throws if it never appears.
        app.getSharedPreferences("zexa_date_guard_fallback_v3", 0).edit().putLong("first_launch_millis", 1L)
            .putLong("last_known_wall_millis", System.currentTimeMillis() - 10L * 86_400_000).putLong("last_known_elapsed_millis", 0L)
            .putInt("tamper_detected_count", 1).commit()
        val a = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        idleUntil { a.findViewById<View>(R.id.date_locked_message) != null }
    }
}
