/*
 * Tests ChatActivity and its ViewModel. launchChat writes the preferences and a model file, waits
 * for the engine and clears history; ask sends a question; idleChatUntil polls until messages,
 * flags or views reach the wanted state. The tests cover syllabus and engine answers, the free
 * limit, cancelling and clearing, the status line, history in chat_history.json, refetching a
 * deleted model from a local HTTP server, copying, a session on another device and the date lock.
 * Because the ViewModel keeps the first test's application, files are reached through
 * viewModel.context where that matters.
 */
package com.elnolio.aioffline

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.adapter.ChatMessageHolder
import com.elnolio.ai.zimsec.core.TermCalendarManager
import com.elnolio.aioffline.data.ModelDownloader
import com.elnolio.aioffline.data.PreferenceManager
import com.elnolio.aioffline.ui.AuthActivity
import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.ui.fragments.PremiumSettingsFragment
import com.elnolio.aioffline.ui.fragments.SettingsFragment
import com.elnolio.aioffline.viewmodel.AIStatus
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.elnolio.aioffline.data.ChatMessage
import com.elnolio.aioffline.data.ChatRepository
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs the main looper (and lets background work go on) until [done] holds; at most about 10 s. */
internal fun idleChatUntil(what: () -> Any? = { "" }, done: () -> Boolean) {
    // done is checked before each round, so a condition already met returns at once. idleFor
    // advances the looper clock 10 ms so delayed posts run, and the real sleep gives background
    // threads time.
    repeat(1000) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
    // what() is evaluated only here, to put the last seen state into the failure message.
    assertTrue("condition not reached: " + what(), done())
}

/** Opens the chat screen with a model file in place, the O-Level content and [used] of [limit] free questions today. */
internal fun launchChat(limit: Int = 3, used: Int = 0, premium: Boolean = false, ready: Boolean = true, fresh: Boolean = true): ChatActivity {
    val app = RuntimeEnvironment.getApplication()
    // Sets the file's length to 50_000_001 bytes without writing content; the refetch test puts
    // the same length back when it ends.
    RandomAccessFile(ModelDownloader.getModelFile(app, ModelDownloader.MODEL_0_5B), "rw").use { it.setLength(50_000_001) }
    PreferenceManager(app).let { prefs ->
        withMainThreadRunning {
            prefs.setContentLevel("O-Level")
            prefs.setEducationLevel("Form 3")
            prefs.setDailyLimit(limit)
            prefs.setPremiumStatus(premium)
            // The count is dated today, so it is kept rather than restarted as an older date would
            // be; used 2 of limit 2 therefore starts at the limit.
            prefs.updateOfflineQueryCount(used, SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
        }
    }
    val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
    // With ready false the caller gets the activity at once, for tests where it finishes before
    // the engine loads.
    if (ready) idleChatUntil { activity.viewModel.aiStatus.value == AIStatus.READY }
    // the ViewModel factory keeps the first test's application, so earlier tests' chat history is there
    if (fresh) activity.viewModel.clearChat()
    return activity
}

/** Types [text] into the chat input and presses send. */
internal fun ask(activity: ChatActivity, text: String) {
    activity.binding.queryInput.setText(text)
    activity.binding.sendButton.performClick()
    // One idle runs the send on the main thread but does not wait for the answer; answered does
    // that.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ChatActivityTest {
    @get:Rule val settlePreferences = SettlePreferences()

    /**
     * An answer counts as finished when generation has stopped, the list holds exactly count
     * messages and the last has metrics; a cancelled answer keeps null metrics.
     */
    private fun answered(a: ChatActivity, count: Int) =
        idleChatUntil({ a.viewModel.messages.value }) { !a.viewModel.isGenerating.value && a.viewModel.messages.value.size == count && a.viewModel.messages.value.last().metrics != null }

    @Test
    fun questionsAreAnsweredFromTheSyllabusOrByTheEngine() {
        val a = launchChat()
        ask(a, "   ")
        assertTrue(a.viewModel.messages.value.map { it.text }.toString(), a.viewModel.messages.value.isEmpty())

        ask(a, "What is photosynthesis?")
        answered(a, 2)
        val direct = a.viewModel.messages.value.last()
        assertTrue(direct.text, direct.text.startsWith("Photosynthesis is the process") && "Source: Photosynthesis" in direct.text)
        assertTrue("Syllabus Match" in direct.metrics!!)

        ask(a, "Who won the football world cup?")
        answered(a, 4)
        val engine = a.viewModel.messages.value.last()
        assertEquals("Who won the football world cup?", engine.text)
        assertTrue(engine.metrics!!.startsWith("Prefill:") && "General knowledge" in engine.metrics!!)
        assertEquals(2L, a.viewModel.questionsUsedToday.value)
        // Row 3 is the engine answer, and its metrics line must also reach the view holder.
        idleChatUntil { (a.binding.chatRecycler.findViewHolderForAdapterPosition(3) as? ChatMessageHolder)?.metricsView?.text?.startsWith("Prefill:") == true }
        assertEquals("", a.binding.queryInput.text.toString())
    }

    @Test
    fun freeLimitReachedOffersPremiumAndKeepsTheQuestion() {
        val a = launchChat(limit = 2, used = 2)
        ask(a, "What is osmosis?")
        idleChatUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Limit Reached", dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("What is osmosis?", a.binding.queryInput.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleChatUntil { a.supportFragmentManager.findFragmentById(R.id.fragment_container) is PremiumSettingsFragment }
        assertTrue(a.viewModel.messages.value.isEmpty())

        val premium = launchChat(limit = 2, used = 2, premium = true)
        ask(premium, "What is osmosis?")
        answered(premium, 2)
    }

    @Test
    fun cancelClearAndOptions() {
        val a = launchChat()
        a.binding.queryInput.setText("Who won the football world cup?")
        a.binding.sendButton.performClick()
        val looper = shadowOf(Looper.getMainLooper())
        // one main-thread task at a time, so the answer cannot finish before the cancel
        repeat(2000) { if (!a.viewModel.isGenerating.value) { if (looper.isIdle) Thread.sleep(5) else looper.runOneTask() } }
        // Clear stops generation at once, and the later rounds show the cancelled answer never
        // gets metrics.
        a.binding.clearButton.performClick()
        assertFalse(a.viewModel.isGenerating.value)
        repeat(20) { looper.idleFor(Duration.ofMillis(10)); Thread.sleep(5) }
        assertNull(a.viewModel.messages.value.last().metrics)
        // The menu button empties the history, which brings back the welcome layout; the options
        // button opens SettingsFragment in the visible container.
        a.binding.menuButton.performClick()
        idleChatUntil({ "${a.adapter.itemCount} ${a.viewModel.messages.value}" }) { a.adapter.itemCount == 0 }
        assertTrue(a.viewModel.messages.value.isEmpty())
        assertEquals(View.VISIBLE, a.welcomeLayout!!.visibility)
        a.binding.optionsButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.currentFragment is SettingsFragment)
        assertEquals(View.VISIBLE, a.binding.fragmentContainer.visibility)
    }

    @Test
    fun statusLineFollowsTheSubscription() {
        // Used 1 of the default limit 3 reads (1/3), with a free or holiday label depending on the
        // calendar. A has_paid record reads Unlimited Access, and the premium flag switches the
        // line to Pro Active without another update call.
        val a = launchChat(used = 1)
        a.updateSubscriptionStatus()
        val free = if (TermCalendarManager.isHolidayPeriod()) "Holiday Basic (1/3)" else "Free User (1/3)"
        assertEquals(free, a.binding.statusText.text.toString())
        a.getSharedPreferences("zexa_sub", Context.MODE_PRIVATE).edit().putBoolean("has_paid", true).commit()
        a.updateSubscriptionStatus()
        assertEquals("Unlimited Access", a.binding.statusText.text.toString())
        runBlocking { a.viewModel.preferenceManager.setPremiumStatus(true) }
        idleChatUntil { a.binding.statusText.text.toString() == "Pro Active" }
    }

    @Test
    fun historySurvivesARestart() {
        val a = launchChat()
        ask(a, "What is photosynthesis?")
        answered(a, 2)
        val saved = a.viewModel.messages.value.map { it.text }
        // The pause lets the first activity's history reach the file before the second launch,
        // with fresh false, reads it.
        Thread.sleep(200)
        val b = launchChat(fresh = false)
        idleChatUntil { b.adapter.itemCount == 2 }
        assertEquals(saved, b.viewModel.messages.value.map { it.text })
    }

    @Test
    fun historyKeepsWhatIsAddedWhileItLoadsAndSavesInOrder() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "chat_history.json")
        fun saved() = JSONArray(file.readText()).let { arr -> List(arr.length()) { arr.getJSONObject(it).getString("text") } }
        // Three hundred long entries are written before the repository exists, and fifty more are
        // added at once while they are still loading.
        val old = List(300) { "old $it " + "word ".repeat(200) }
        file.writeText(JSONArray(old.map { JSONObject().put("id", it.take(7)).put("text", it).put("isUser", true) }).toString())
        val repo = ChatRepository(RuntimeEnvironment.getApplication())
        repeat(50) { repo.addMessage(ChatMessage(text = "new $it", isUser = true)) }
        val expected = old + List(50) { "new $it" }
        // The entries must end in order, old then new, 350 in all; the file then holds old 50 to
        // 299 followed by new 0 to 49.
        idleChatUntil({ repo.messages.value.size }) { repo.messages.value.map { it.text } == expected }
        // the file keeps the last 300
        idleChatUntil({ saved().size }) { saved() == expected.takeLast(300) }
    }

    @Test
    fun longPressWithTheModelFileGoneFetchesItAgain() {
        val a = launchChat()
        val model = ModelDownloader.MODEL_0_5B
        // the ViewModel keeps the first test's application, and with it that application's files
        val files = a.viewModel.context
        ModelDownloader.getModelFile(files, model).delete()
        // a partial download is left, and a local model host serves its last 64 KiB
        RandomAccessFile(File(files.filesDir, "${model.fileName}.tmp"), "rw").use { it.setLength(model.expectedSizeMB * 1024 * 1024 * 9 / 10 - 65536) }
        // Port 0 lets the system pick a free port, read back through server.address; every path
        // answers 206 with 65536 zero bytes.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> ex.sendResponseHeaders(206, 65536); ex.responseBody.use { it.write(ByteArray(65536)) } }
        server.start()
        System.setProperty("zexa.model.host", "http://127.0.0.1:${server.address.port}")
        try {
            a.binding.menuButton.performLongClick()
            // The long press starts the refetch, and the wait holds until READY and the model file
            // exists again.
            idleChatUntil({ a.viewModel.modelStatus.value }) { a.viewModel.aiStatus.value == AIStatus.READY && ModelDownloader.getModelFile(files, model).exists() }
        } finally {
            System.clearProperty("zexa.model.host")
            server.stop(0)
            // no finished download is left to later tests: the size launchChat gives, and no progress of 100
            RandomAccessFile(ModelDownloader.getModelFile(files, model), "rw").use { it.setLength(50_000_001) }
            ModelDownloader.cancelDownload(model)
        }
    }

    @Test
    fun copyAnAnswerAndLongPressRestartsTheEngine() {
        val a = launchChat()
        ask(a, "What is photosynthesis?")
        answered(a, 2)
        // the list's diff is worked out off the main thread, so the answer's row is bound a little later
        idleChatUntil { (a.binding.chatRecycler.findViewHolderForAdapterPosition(1) as? ChatMessageHolder)?.textView?.text?.toString() == a.viewModel.messages.value.last().text }
        val holder = a.binding.chatRecycler.findViewHolderForAdapterPosition(1) as ChatMessageHolder
        // The copy button puts the answer text on the clipboard and toasts; a long press on the
        // menu button then restarts the engine until the status reads ✅ Ready.
        holder.copyButton.performClick()
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(a.viewModel.messages.value.last().text, clip.getItemAt(0).text.toString())
        assertEquals("Answer copied!", ShadowToast.getTextOfLatestToast())

        a.binding.menuButton.performLongClick()
        idleChatUntil { a.viewModel.modelStatus.value == "✅ Ready" }
        assertEquals(AIStatus.READY, a.viewModel.aiStatus.value)
    }

    @Test
    fun sessionOnAnotherDeviceSignsOut() {
        val auth = FirebaseAuth.getInstance()
        // The uptime in the address keeps each run's account new; its users document then carries
        // another device's token.
        val uid = runBlocking { auth.createUserWithEmailAndPassword("chat-session-${SystemClock.uptimeMillis()}@test.zw", "secret1").await().user!!.uid }
        runBlocking { FirebaseFirestore.getInstance().collection("users").document(uid).set(mapOf("active_hardware_token" to "another-device")).await() }
        // The activity signs out and finishes rather than waiting for the engine;
        // nextStartedActivity must be AuthActivity carrying the logout message.
        val a = launchChat(ready = false)
        idleChatUntil { a.isFinishing }
        assertNull(auth.currentUser)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, next.component!!.className)
        assertEquals("Account active on another device. Logged out.", next.getStringExtra("logout_message"))
    }

    @Test
    fun tamperedClockLocksTheScreen() {
        val now = System.currentTimeMillis()
        // The stored wall time is ten days ahead of now, with the current uptime and a count of 1,
        // so the chat screen is replaced by the lock and chatRecycler is absent.
        RuntimeEnvironment.getApplication().getSharedPreferences("zexa_date_guard_fallback_v3", Context.MODE_PRIVATE).edit()
            .putLong("first_launch_millis", now).putLong("last_known_wall_millis", now + 10L * 86_400_000)
            .putLong("last_known_elapsed_millis", SystemClock.elapsedRealtime()).putInt("tamper_detected_count", 1).commit()
        val a = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        idleChatUntil { a.findViewById<View>(R.id.date_locked_message) != null }
        assertNull(a.findViewById<View>(R.id.chatRecycler))
    }
}
