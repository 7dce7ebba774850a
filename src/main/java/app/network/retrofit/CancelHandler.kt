/*
 * Runs one of three callbacks chosen by kind: cancelling a Retrofit call, closing a response body
 * that may be null, or reflectively wrapping the argument throwable.
 */
package app.network.retrofit

import java.lang.reflect.Constructor
import okhttp3.ResponseBody
import retrofit2.Call

// kind selects which of the merged callback bodies runs
class CancelHandler(val target: Any?, val kind: Int) : (Any?) -> Any? {
    override fun invoke(p0: Any?): Any? = when (kind) {
        0 -> (target as Call<*>).cancel()
        1 -> {
            (target as ResponseBody?)?.close()
            Unit
        }
        else -> {
            val e = p0 as Throwable
            // The constructor takes only the message, so the cause is attached afterwards; any
            // error from construction or initCause yields null.
            runCatching {
                ((target as Constructor<*>).newInstance(e.message) as Throwable).also { it.initCause(e) }
            }.getOrNull()
        }
    }
}
