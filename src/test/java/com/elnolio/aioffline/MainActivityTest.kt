/*
 * Launches MainActivity under Robolectric and checks how it starts. Signed out, it goes to
 * AuthActivity; with the clock behind the stored time, it shows the locked layout. Signed in, it
 * shows the three-tab dashboard, the AI loading stages, the free chat limit, the subjects list and
 * the WebView's URL filter. Each launch first creates a sparse 60,000,000-byte model file so the
 * chat screen finds a model to load. Timing is driven by idling the main looper for set spans, and
 * waitFor covers work done off the main thread.
 */
package com.elnolio.aioffline

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import com.elnolio.ai.zimsec.AIManager
import com.elnolio.aioffline.data.ModelDownloader
import com.elnolio.aioffline.data.PreferenceManager
import com.elnolio.aioffline.ui.PaymentActivity
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.robolectric.shadows.ShadowDialog
import com.elnolio.aioffline.ui.AuthActivity
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val settlePreferences = SettlePreferences()


    /**
     * idleFor advances the main looper's clock by ms and runs whatever falls due. idle(600) lets
     * steps posted up to 600 ms ahead run; ms 0 runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper until [done] holds (coroutines on Dispatchers.IO), at most ~5 s. */
    private fun waitFor(done: () -> Boolean) {
        // 100 rounds of a 50 ms sleep plus 50 ms idle give about 5 s. On timeout it returns
        // quietly, leaving the next assertion to fail.
        repeat(100) { if (done()) return; Thread.sleep(50); idle(50) }
    }

    /**
     * nanoTime makes a new address on each call, so every test gets its own account. The returned
     * task is not awaited.
     */
    private fun signIn() = FirebaseAuth.getInstance()
        .createUserWithEmailAndPassword("main${System.nanoTime()}@test.example", "secret1")

    /** Launches with a model file the app accepts (sparse), so a chat screen loads it and downloads none. */
    private fun launch(): MainActivity {
        // setLength makes the file this long without writing data to it.
        RandomAccessFile(ModelDownloader.getModelFile(RuntimeEnvironment.getApplication(), ModelDownloader.MODEL_0_5B), "rw")
            .use { it.setLength(60_000_000L) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun signedOutStartOpensAuthAndFinishes() {
        FirebaseAuth.getInstance().signOut()
        val activity = launch()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, next.component?.className)
        // NEW_TASK with CLEAR_TASK puts the auth screen on a fresh task, so Back cannot return to
        // the dashboard.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun clockSetBackShowsLockedLayout() {
        // A last_known_time one hour (3,600,000 ms) ahead of now makes the device clock look set
        // back against the time guard's record.
        RuntimeEnvironment.getApplication().getSharedPreferences("time_guard_prefs", Context.MODE_PRIVATE).edit()
            .putLong("last_known_time", System.currentTimeMillis() + 3_600_000L).commit()
        val activity = launch()
        assertEquals(activity.getString(R.string.date_locked_message), activity.text(R.id.main_locked_message))
        // While locked, no other screen is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun signedInShowsDashboardAndLabelsEachDestination() {
        signIn()
        val activity = launch()
        // The bottom navigation has exactly three items; selecting Subjects is expected to retitle
        // the toolbar.
        assertEquals(3, activity.binding.bottomNav.menu.size())
        activity.binding.bottomNav.selectedItemId = R.id.subjectsFragment
        idle()
        assertEquals("Subjects", activity.binding.toolbar.title.toString())
    }

    @Test
    fun aiLoadingStagesThenOpensChat() {
        signIn()
        val activity = launch()
        // After 600 ms the loader should show its first stage at 30%. After 2000 ms more, it
        // should have moved on to the chat destination, titled Ask ZEXA.
        idle(600)
        assertEquals("Initializing offline brain...", activity.text(R.id.ai_loading_status))
        assertEquals("30%", activity.text(R.id.ai_loading_progress))
        idle(2000)
        assertEquals("Ask ZEXA", activity.binding.toolbar.title.toString())
    }

    @Test
    fun chatAsksOnceTheModelIsReadyAndStopsAtTheFreeLimit() {
        signIn()
        // Starting from an engine that is not ready means the status label must change to AI
        // Engine Ready before the send below.
        AIManager.isEngineReady = false
        val prefs = PreferenceManager(RuntimeEnvironment.getApplication())
        runBlocking {
            prefs.setPremiumStatus(false)
            // Five offline queries already counted for today's date (yyyy-MM-dd) on a non-premium
            // account puts the user at the free limit. The next send should therefore raise the
            // upgrade dialog instead of answering.
            prefs.updateOfflineQueryCount(5, SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
        }
        val activity = launch()
        idle(2500)
        activity.findViewById<TextView>(R.id.chat_input).text = "What is photosynthesis?"
        waitFor { activity.text(R.id.chat_status_label) == "AI Engine Ready" }
        activity.findViewById<View>(R.id.chat_send).performClick()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Accepting the limit dialog is expected to open PaymentActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(PaymentActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun subjectsOfTheLevelOrTheEmptyText() {
        signIn()
        // With O-Level stored, the subjects list should fill and the empty-state text stay GONE.
        runBlocking { PreferenceManager(RuntimeEnvironment.getApplication()).setContentLevel("O-Level") }
        val activity = launch()
        activity.binding.bottomNav.selectedItemId = R.id.subjectsFragment
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.subjects_recycler)
        // The adapter is set after subjects load off the main thread, so the test waits for it.
        waitFor { list.adapter != null }
        assertTrue(list.adapter!!.itemCount > 0)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.subjects_empty).visibility)
    }

    @Test
    fun webViewRefusesPaynowAndLoadsOthers() {
        signIn()
        val activity = launch()
        val web = activity.binding.webView
        // A minimal WebResourceRequest lets the test call the client's shouldOverrideUrlLoading
        // directly; only the URL differs between the two checks.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returning true means the client takes the URL and the WebView does not load it. The
        // Paynow link gets true, while example.org gets false and loads normally.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request("https://www.paynow.co.zw/Payment/Link")))
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, request("https://example.org/")))
    }
}
