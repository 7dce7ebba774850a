/*
 * Delays throwing an exception until the calling coroutine has actually suspended and is resumed
 * through its dispatcher.
 */
package app.network.retrofit

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resumeWithException

// Suspends, then rethrows e from a task on the default dispatcher
suspend fun suspendAndThrow(e: Exception) {
    suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
        Dispatchers.Default.dispatch(continuation.context, Runnable {
            continuation.intercepted().resumeWithException(e)
        })
        // Returning this marker makes the caller wait; the exception arrives only when the posted
        // task resumes it.
        COROUTINE_SUSPENDED
    }
}
