/*
 * Acts either as a Retrofit Callback that resumes a coroutine with the full Response, or as a
 * holder of query entries, depending on which constructor filled kind and storage.
 */
package app.network.retrofit

import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class QueryBuilder : Callback<Any> {
    val kind: Int
    val storage: Any

    constructor(continuation: CancellableContinuation<Any>) {
        kind = 0
        storage = continuation
    }

    // kind 2 keeps a map, every other kind a list of "key=value" entries
    constructor(mode: Int) {
        kind = mode
        storage = when (mode) {
            2 -> HashMap<Any?, Any?>(3)
            else -> ArrayList<Any?>()
        }
    }

    override fun onFailure(call: Call<Any>, throwable: Throwable) {
        ((storage as CancellableContinuation<*>).resumeWithException(throwable))
    }

    /**
     * Resumes with the Response itself, so HTTP error codes reach the caller as values rather than
     * exceptions.
     */
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        ((storage as CancellableContinuation<Any?>).resume(response))
    }

    /**
     * Value comes first, name second: addParam(5, "page") appends "page=5"; storage must be the
     * list form.
     */
    fun addParam(params: Any?, map: String?) {
        val paramMap = storage as ArrayList<Any>
        val sb = StringBuilder()
        sb.append(map)
        sb.append('=')
        sb.append(params)
        paramMap.add(sb.toString())
    }

    /**
     * Only kind 1 prints its entries, e.g. "[page=5]"; other kinds keep the default object text.
     */
    override fun toString(): String = when (kind) {
        1 -> (storage as ArrayList<*>).toString()
        else -> super.toString()
    }
}
