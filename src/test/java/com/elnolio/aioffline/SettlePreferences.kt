package com.elnolio.aioffline

import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.elnolio.aioffline.data.dataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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
        val flushed = CoroutineScope(Dispatchers.IO).launch { RuntimeEnvironment.getApplication().dataStore.edit { } }
        val looper = shadowOf(Looper.getMainLooper())
        repeat(2000) {
            if (flushed.isCompleted) return
            looper.idle()
            Thread.sleep(5)
        }
    }
}
