/*
 * Performs one blocking HTTP exchange and returns status and body; NorlaVoServer builds one per
 * upload.
 */
package net

import diagnostics.Logger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * One HTTP request over HttpURLConnection. Query parameters are URL-encoded and a repeated name is
 * sent each time; the body is sent only when there is one. A failing connection throws.
 */
internal class HttpRequest(
    private val method: String,
    private val url: String,
    private val body: String?,
    private val headers: Map<String, String>,
    private val queryParams: List<QueryParam>,
    private val logger: Logger,
) {
    fun execute(): HttpResponse {
        // Names and values are form-encoded, so a space becomes + and & becomes %26; an empty list
        // leaves the URL untouched.
        val query = queryParams.joinToString("&") { encode(it.name) + "=" + encode(it.value) }
        val connection = URL(if (query.isEmpty()) url else "$url?$query").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            headers.forEach(connection::setRequestProperty)
            if (body != null) {
                // doOutput must be set before the output stream opens; a request without a body
                // writes nothing.
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode sends the request; from 400 up the body comes from the error
            // stream, which may be null and then gives a null body.
            val statusCode = connection.responseCode
            val stream = if (statusCode < 400) connection.inputStream else connection.errorStream
            // Logged at verbose level, without the query string.
            logger.log { "$method $url: $statusCode" }
            return HttpResponse(statusCode, stream?.bufferedReader()?.use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")
}
