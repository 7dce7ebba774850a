/*
 * Runs one of three callbacks chosen by kind: cancelling a Retrofit call, cancelling an OkHttp
 * call, or building a Throwable reflectively from the argument's message and cause.
 */
package app.network.retrofit

import java.lang.reflect.Constructor
import okhttp3.Call

// kind selects which of the merged callback bodies runs
class CallCancelHandler(val target: Any?, val kind: Int) : (Any?) -> Any? {
    override fun invoke(p0: Any?): Any? = when (kind) {
        0 -> (target as retrofit2.Call<*>).cancel()
        1 -> (target as Call).cancel()
        else -> {
            val e = p0 as Throwable
            // Any error from the reflective constructor call gives null instead of propagating.
            runCatching {
                (target as Constructor<*>).newInstance(e.message, e) as Throwable
            }.getOrNull()
        }
    }
}
