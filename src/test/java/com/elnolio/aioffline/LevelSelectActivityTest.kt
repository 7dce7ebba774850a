/*
 * Drives LevelSelectActivity under Robolectric, with FirebaseAuth and Firestore, and checks where
 * each level choice leads. Before each test it waits for the guard store, signs out and clears the
 * level and model flags, so the screen starts without a stored setup. Tests sign in a fresh
 * account with a user document and open the screen once its buttons have listeners. They then
 * click and read the next started activity, the stored preferences or the user document.
 */
package com.elnolio.aioffline

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elnolio.aioffline.data.PreferenceManager
import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.ui.LevelSelectActivity
import com.elnolio.aioffline.ui.ModelSelectionActivity
import com.elnolio.aioffline.ui.PaymentActivity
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

private fun idleUntil(cond: () -> Boolean) {
    // Up to 500 rounds, each idling the main looper, checking, then sleeping 10 ms, so work on
    // other threads has about 5 s. The throw makes a timeout fail the test instead of passing
    // silently.
    repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(10) }
    throw AssertionError("condition not reached")
}

@RunWith(RobolectricTestRunner::class)
class LevelSelectActivityTest {
    @get:Rule val settlePreferences = SettlePreferences()

    private val app = RuntimeEnvironment.getApplication()
    private val pm = PreferenceManager(app)

    @Before
    fun reset() = runBlocking {
        awaitGuardStore(app)
        FirebaseAuth.getInstance().signOut()
        // With both flags false the screen has no stored setup to forward from;
        // storedLevelAndModelGoToChat sets them true to test the opposite.
        pm.setLevelSelected(false); pm.setModelDownloaded(false)
    }

    /** Signs in a new account whose user document holds [fields]. */
    private fun signIn(email: String, fields: Map<String, Any?>) {
        // The task's result is read at once, and the !! fails the test if account creation yields
        // no user.
        val user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1").result.user!!
        // The task returned by set is not awaited here.
        FirebaseFirestore.getInstance().collection("users").document(user.uid).set(fields)
    }

    private fun open(intent: Intent = Intent(app, LevelSelectActivity::class.java)): LevelSelectActivity {
        val a = Robolectric.buildActivity(LevelSelectActivity::class.java, intent).setup().get()
        // Waiting until the Primary button has a listener ensures the clicks that follow land
        // after the screen has wired its buttons.
        idleUntil { a.findViewById<View>(R.id.btnLearnerPrimary).hasOnClickListeners() }
        return a
    }

    @Test
    fun chooseLevelFromDropdown() {
        // The user document starts with an empty studyLevel, which the test later expects to be
        // replaced with the chosen level.
        signIn("level@zexa.test", mapOf("studyLevel" to ""))
        val a = open()
        a.findViewById<View>(R.id.btnOLevelDropdown).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutOLevelDropdown).visibility)
        a.findViewById<View>(R.id.btnSecondaryEducation).performClick()
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(ModelSelectionActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Choosing Secondary Education stores "O-Level" as the local content level, while the
        // Firestore document keeps "Secondary Education".
        assertEquals("O-Level", runBlocking { pm.contentLevel.first() })
        val doc = FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().currentUser!!.uid).get().result
        assertEquals("Secondary Education", doc.getString("studyLevel"))
    }

    @Test
    fun storedLevelAndModelGoToChat() {
        // With both flags already set, the screen is expected to forward to chat with no click, so
        // no sign-in or button wait is needed.
        runBlocking { pm.setLevelSelected(true); pm.setModelDownloaded(true) }
        val a = Robolectric.buildActivity(LevelSelectActivity::class.java).setup().get()
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(ChatActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun upgradeModeAsksToPayForANewLevel() {
        // The account currently studies at Primary and has paid for Secondary. Tertiary must be
        // paid for, while Secondary can be applied without payment.
        signIn("upgrade@zexa.test", mapOf("studyLevel" to "Primary Education", "paidForLevel" to "Secondary Education"))
        val a = open(Intent(app, LevelSelectActivity::class.java).putExtra("IS_UPGRADE_MODE", true))
        a.findViewById<View>(R.id.btnTertiaryEducation).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog message must quote $5, matching the AMOUNT extra of 5.0 checked below.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("\$5"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling delivers the start of the activity that the positive button triggered.
        shadowOf(Looper.getMainLooper()).idle()
        val pay = shadowOf(a).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, pay.component!!.className)
        assertEquals("Tertiary Education", pay.getStringExtra("STUDY_LEVEL"))
        assertEquals(5.0, pay.getDoubleExtra("AMOUNT", 0.0), 0.0)
        assertEquals("LEVEL_UPGRADE", pay.getStringExtra("PURPOSE"))
        // a level already paid for is applied and the screen closes
        a.findViewById<View>(R.id.btnSecondaryEducation).performClick()
        // The activity finishing shows the paid level was applied; educationLevel holds the
        // display name, not "O-Level".
        idleUntil { a.isFinishing }
        assertEquals("Secondary Education", runBlocking { pm.educationLevel.first() })
    }
}
