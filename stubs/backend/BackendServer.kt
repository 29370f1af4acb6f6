// Stand-in for the backend behind APIService (https://backend.example/), which can't be had: a
// small working server for the routes the app calls. GET /apis/ncov/v1/hash answers
// {"value":[...]} with the keys uploaded so far; POST /apis/ncov/v1/hash adds the body's "value"
// keys when its "token" header is one of the pass codes the server was started with, else 401.
// Start: BackendServer PORT PASSCODE... (see README.md).
package backend

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class BackendServer(port: Int, private val passCodes: Set<String>) {
    private class Keys(val value: List<String>?)

    private val gson = Gson()
    private val keys = linkedSetOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext(PATH) { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path != PATH) return exchange.sendResponseHeaders(404, -1)
        when (exchange.requestMethod) {
            "GET" -> {
                val body = synchronized(keys) { gson.toJson(Keys(keys.toList())) }.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            "POST" -> {
                if (exchange.requestHeaders.getFirst("token") !in passCodes) {
                    return exchange.sendResponseHeaders(401, -1)
                }
                val uploaded = try {
                    gson.fromJson(exchange.requestBody.reader().readText(), Keys::class.java)?.value
                } catch (e: JsonSyntaxException) {
                    null
                } ?: return exchange.sendResponseHeaders(400, -1)
                synchronized(keys) { keys.addAll(uploaded) }
                exchange.sendResponseHeaders(200, -1)
            }
            else -> exchange.sendResponseHeaders(405, -1)
        }
    }

    companion object {
        private const val PATH = "/apis/ncov/v1/hash"

        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size >= 2) { "usage: BackendServer PORT PASSCODE..." }
            val server = BackendServer(args[0].toInt(), args.drop(1).toSet()).start()
            println("Backend stand-in on http://127.0.0.1:${server.port}/")
        }
    }
}
