/*
 * Sends one batch per call as a single JSON POST and reports how many bytes a successful upload
 * carried; the caller acts on the status.
 */
package upload

import com.google.gson.Gson
import diagnostics.Logger
import net.HttpRequest
import rrweb.RREvent

/**
 * The upload server: one POST a batch, carrying its events, the diagnostics and the session's
 * fields as JSON.
 */
internal class NorlaVoServer(private val gson: Gson, private val logger: Logger) {
    fun send(
        url: String,
        apiKey: String,
        deviceId: String,
        sessionId: Long,
        sequenceNumber: Int,
        events: List<RREvent>,
        diagnostics: String,
        packageName: String,
        library: String,
        sampleRate: Double,
    ): HttpResponse {
        // diagnostics is already a JSON string, so it is embedded as a quoted string, not a nested
        // object.
        val body = gson.toJson(
            mapOf(
                "api_key" to apiKey,
                "device_id" to deviceId,
                "session_id" to sessionId,
                "seq_number" to sequenceNumber,
                "package_name" to packageName,
                "library" to library,
                "sample_rate" to sampleRate,
                "diagnostics" to diagnostics,
                "events" to events,
            )
        )
        val headers = mapOf("Content-Type" to "application/json")
        // A connection failure throws out of send.
        val response = HttpRequest("POST", url, body, headers, emptyList(), logger).execute()
        // Only a 2xx counts the body's UTF-8 size; any other status reports 0 bytes.
        val bytesUploaded = if (response.statusCode in 200..299) body.toByteArray().size else 0
        // Converts to this package's HttpResponse, which adds the byte count.
        return HttpResponse(response.statusCode, response.body, bytesUploaded)
    }
}
