package com.elnolio.aioffline

import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.elnolio.aioffline.data.dataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Lets the preference edits in flight finish before Robolectric clears the main thread's queue. DataStore runs an
 * edit in its caller's context and the store is one per JVM, so an edit from a main-thread coroutine dropped with
 * the queue would block every later edit: a last empty edit, with the main thread running, waits for all of them.
 */
class SettlePreferences : ExternalResource() {
    override fun after() {
        // twice, a little apart: work still running in the background may start one more edit
        repeat(2) {
            withMainThreadRunning { RuntimeEnvironment.getApplication().dataStore.edit { } }
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        }
    }
}

/**
 * Runs [block] off the main thread and keeps the main thread's queue running until it ends (at most about 10 s): an
 * edit waiting in the store for a main-thread coroutine's edit would never end while the main thread is blocked.
 * A failure of [block] is thrown here, as runBlocking would.
 */
fun withMainThreadRunning(block: suspend () -> Unit) {
    val done = CoroutineScope(Dispatchers.IO).async { block() }
    val looper = shadowOf(Looper.getMainLooper())
    repeat(2000) {
        if (done.isCompleted) return runBlocking { done.await() }
        looper.idle()
        Thread.sleep(5)
    }
}
