/*
 * Exercises ModelSelectionActivity with MODEL_0_5B: the two-row list and premium lock, download,
 * stop, resume and delete, retries after server errors, and Continue. A file of 90% of the model's
 * expected size is made sparse and treated as finished. The download tests run a JDK HttpServer on
 * a free local port and point zexa.model.host at it, clearing the property in finally. Progress is
 * read from the activity's models list and ModelDownloader.statusMap, polled with idleUntil.
 */
package com.elnolio.aioffline

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.DownloadStatus
import com.elnolio.aioffline.data.ModelDownloader
import com.elnolio.aioffline.data.PreferenceManager
import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.ui.ModelSelectionActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Each round idles the main looper, checks, then sleeps 10 ms. The default 500 rounds give about 5
 * s, and callers can pass more for slow paths.
 */
private fun idleUntil(tries: Int = 500, cond: () -> Boolean) {
    repeat(tries) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(10) }
    throw AssertionError("condition not reached")
}

@RunWith(RobolectricTestRunner::class)
class ModelSelectionActivityTest {
    @get:Rule val settlePreferences = SettlePreferences()

    private val app = RuntimeEnvironment.getApplication()
    private val small = ModelDownloader.MODEL_0_5B
    /**
     * 90% of the expected size in bytes, computed in integer arithmetic; it is both the
     * sparse-file length and the size the servers below report.
     */
    private val complete = small.expectedSizeMB * 1024 * 1024 * 9 / 10

    @Before
    fun reset() = runBlocking { PreferenceManager(app).setPremiumStatus(false) }

    /**
     * setLength sets the length without writing bytes, so large files cost no disk writes.
     */
    private fun sparse(file: File, length: Long) = RandomAccessFile(file, "rw").use { it.setLength(length) }

    private fun open(): Pair<ModelSelectionActivity, RecyclerView> {
        val a = Robolectric.buildActivity(ModelSelectionActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Both model rows must be bound before the tests read or click them.
        idleUntil { list.childCount == 2 }
        return a to list
    }

    private fun RecyclerView.text(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id).text.toString()

    @Test
    fun listShowsModelsAndLocksThePremiumOne() {
        sparse(ModelDownloader.getModelFile(app, small), complete)
        val (a, list) = open()
        assertEquals("ZEXA 3 - 0.6B", list.text(0, R.id.modelName))
        assertEquals("480MB 0.6B Fast", "${list.text(0, R.id.modelSize)} ${list.text(0, R.id.modelParams)} ${list.text(0, R.id.modelSpeed)}")
        // A model file of length complete counts as DOWNLOADED, which enables the continue button.
        assertEquals(DownloadStatus.DOWNLOADED, a.models[0].status)
        assertTrue(a.findViewById<View>(R.id.button).isEnabled)
        assertEquals("ZEXA 3 - 1.7B (Premium Only)", list.text(1, R.id.modelName))
        list.getChildAt(1).findViewById<View>(R.id.actionButton).performClick()
        // Clicking the locked premium row only shows a toast; no download starts.
        assertEquals("Please upgrade to PREMIUM to unlock this model!", ShadowToast.getTextOfLatestToast())
        runBlocking { PreferenceManager(app).setPremiumStatus(true) }
        // A fresh activity after premium is turned on; the label is polled because the row may
        // show its locked text first.
        val (_, premiumList) = open()
        idleUntil { premiumList.text(1, R.id.modelName) == "ZEXA 3 - 1.7B (Premium)" }
    }

    @Test
    fun downloadFromLocalServerThenStopResetAndDelete() {
        // a local file server stands in for the model host; the first answer stalls after one chunk
        val firstCall = AtomicBoolean(true)
        // The latch holds the first response open until the test releases it.
        val gate = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toLong() ?: 0L
            // A Range header "bytes=N-" gives the resume offset N, and no header means 0; only
            // this open-ended form is parsed. A resume gets 206 Partial Content, and the body
            // length is what remains of complete.
            ex.sendResponseHeaders(if (from > 0) 206 else 200, complete - from)
            ex.responseBody.use { out ->
                var left = complete - from
                while (left > 0) {
                    // The body is written in chunks of at most 64 KiB.
                    val n = minOf(left, 65536L).toInt()
                    out.write(ByteArray(n)); left -= n
                    // Only the first chunk of the first response is flushed and then blocks on the
                    // gate, holding the download in DOWNLOADING until the test stops it. getAndSet
                    // lets every later chunk and request stream straight through.
                    if (firstCall.getAndSet(false)) { out.flush(); gate.await() }
                }
            }
        }
        server.start()
        // Every model URL now points at this local server until the property is cleared.
        System.setProperty("zexa.model.host", "http://127.0.0.1:${server.address.port}")
        try {
            // a partial file from an earlier attempt: the download resumes with a Range request
            sparse(File(app.filesDir, "${small.fileName}.tmp"), complete - 2 * 1024 * 1024)
            val (a, list) = open()
            val action = { list.getChildAt(0).findViewById<View>(R.id.actionButton).performClick() }
            action()
            idleUntil { a.models[0].status == DownloadStatus.DOWNLOADING }
            assertEquals("99%", list.text(0, R.id.progressPercent))
            // button1 stops the stalled download, and the row returns to AVAILABLE.
            a.findViewById<View>(R.id.button1).performClick()
            idleUntil { a.models[0].status == DownloadStatus.AVAILABLE }
            // Releasing the gate lets the blocked handler finish; the 200 ms sleep gives it time
            // before the next click starts a download that completes.
            gate.countDown()
            Thread.sleep(200)
            action()
            idleUntil { a.models[0].status == DownloadStatus.DOWNLOADED }
            assertTrue(a.findViewById<View>(R.id.button).isEnabled)
            assertTrue(ModelDownloader.getModelFile(app, small).length() >= complete)
            // A third click on a downloaded model deletes its file and disables Continue.
            action()
            assertFalse(ModelDownloader.getModelFile(app, small).exists())
            assertFalse(a.findViewById<View>(R.id.button).isEnabled)
        } finally {
            // Counting down again here means a failed assertion cannot leave a handler thread
            // blocked; countDown on an open latch does nothing.
            gate.countDown()
            System.clearProperty("zexa.model.host")
            server.stop(0)
            // Cancelling ensures no download job for this model outlives the test.
            ModelDownloader.cancelDownload(small)
        }
    }

    @Test
    fun serverErrorEndsInNetworkErrorAfterRetries() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of -1 sends the 500 headers with no body.
        server.createContext("/") { ex -> ex.sendResponseHeaders(500, -1); ex.close() }
        server.start()
        System.setProperty("zexa.model.host", "http://127.0.0.1:${server.address.port}")
        try {
            val (a, list) = open()
            list.getChildAt(0).findViewById<View>(R.id.actionButton).performClick()
            // five attempts, 3 + 6 + 9 + 12 s apart
            idleUntil(5000) { ModelDownloader.statusMap.value[small.fileName]?.contains("Network Error") == true }
            // The wait above allows 5000 rounds, so at least 50 s of sleep, enough for the 30 s
            // the four gaps add up to. Once "Network Error" shows, the row is expected back at
            // AVAILABLE so the user can try again.
            idleUntil { a.models[0].status == DownloadStatus.AVAILABLE }
        } finally {
            System.clearProperty("zexa.model.host")
            server.stop(0)
        }
    }

    @Test
    fun continueStoresTheSetupAndOpensChat() {
        sparse(ModelDownloader.getModelFile(app, small), complete)
        val (a, _) = open()
        // Continue is enabled because the sparse file counts as a finished download.
        a.findViewById<View>(R.id.button).performClick()
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(ChatActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val pm = PreferenceManager(app)
        runBlocking {
            assertEquals(small.fileName, pm.selectedModel.first())
            // Continue is expected to store the model's file name and to set the downloaded,
            // setup-completed and ready flags together.
            assertTrue(pm.isModelDownloaded.first() && pm.isSetupCompleted.first() && pm.isModelReady.first())
        }
    }
}
