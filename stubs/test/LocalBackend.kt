// Stand-in for the library's config and upload server, for the tests and the example: a local
// HttpServer on 127.0.0.1 that serves the config JSON it is given, keeps each upload it receives
// (its fields and events) and answers 200. Any other path answers 404.
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class LocalBackend : AutoCloseable {
    @Volatile
    var config = "{}"
    val uploads: MutableList<JsonObject> = CopyOnWriteArrayList()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val configUrl get() = url("/config")
    val uploadUrl get() = url("/upload")

    init {
        server.createContext("/config") { answer(it, config) }
        server.createContext("/upload") { exchange ->
            uploads += JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
            answer(exchange, "{}")
        }
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun answer(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
