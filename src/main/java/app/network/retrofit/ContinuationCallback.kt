/*
 * Adapts Retrofit's asynchronous Callback to a suspended coroutine by resuming the held
 * CancellableContinuation from each callback. A 2xx response with a body resumes with that body, a
 * 2xx without one fails with KotlinNullPointerException, a non-2xx fails with HttpException, and a
 * transport failure passes its error through.
 */
package app.network.retrofit

import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Invocation
import retrofit2.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ContinuationCallback(
    val continuation: Any
) : Callback<Any> {
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val res = response
        val cont = continuation as CancellableContinuation<Any?>
        // isSuccessful covers codes 200–299, so a 204 with no body reaches the null branch, not
        // HttpException.
        if (res.raw().isSuccessful) {
            val body = res.body()
            if (body == null) {
                val tag = call.request().tag(Invocation::class.java)
                // The request must carry an Invocation tag; otherwise !! throws here before the
                // continuation is resumed.
                val method = tag!!.method()
                val msg = ("Response from " +
                        method.declaringClass.name +
                        '.' +
                        method.name +
                        " was null but response body type was declared as non-null")
                cont.resumeWithException(KotlinNullPointerException(msg))
            } else {
                cont.resume(body)
            }
        } else {
            cont.resumeWithException(HttpException(res))
        }
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        (continuation as CancellableContinuation<Any?>).resumeWithException(t)
    }
}
