// Stand-in for Paynow (a billing service, not served here): a small HTTP server on this machine that
// answers like Paynow's remote transaction interface and never reports a payment as paid. Point the
// app at it with the system property paynow.url (PaynowRepository; default: Paynow's own address).
package paynow

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder

class PaynowStandIn {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/interface/remotetransaction"

    init {
        // initiate: a missing phone is refused as Paynow refuses it; otherwise Ok with a poll URL
        server.createContext("/interface/remotetransaction") { ex ->
            val form = ex.requestBody.readBytes().decodeToString().split("&")
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val poll = "http://127.0.0.1:${server.address.port}/interface/poll?reference=${form["reference"]}"
            reply(ex, if (form["phone"].isNullOrBlank()) "status=Error&error=" + enc("Invalid phone number")
                else "status=Ok&instructions=" + enc("Dial *151*2*4# and Confirm") + "&pollurl=" + enc(poll))
        }
        // poll: the payment is never made
        server.createContext("/interface/poll") { ex -> reply(ex, "status=Cancelled&paynowreference=0") }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun reply(ex: com.sun.net.httpserver.HttpExchange, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
