/*
 * Uploads batches of rrweb events for the given replay as an Uploader subclass. upload checks
 * capture, opt-out and sampling, parses the session id and sequence number from the batch key,
 * serializes diagnostics, then calls uploadWith. uploadWith sends through replay.norlaVoServer.
 * When bandwidth throttling is on, it also adds the bytes sent to the throttler's per-day total
 * and persists that total to storage. Server settings and collaborators are read from replay on
 * each call.
 */
package norlavo.diagnostics

import com.amplitude.android.sessionreplay.Diagnostics
import com.amplitude.android.sessionreplay.SessionReplay
import logging.NetworkConnectivityChecker
import rrweb.RREvent
import storage.SharedPrefsStorage
import upload.BandwidthThrottler
import upload.HttpResponse
import upload.Uploader
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import java.util.Date

/**
 * This class handles the uploads of the events to the Amplitude API.
 */
internal class NorlaVoUploader(
    private val replay: SessionReplay,
    uploadOptions: UploadOptions,
    scope: CoroutineScope,
    dispatcher: CoroutineDispatcher,
    backgroundDispatcher: CoroutineDispatcher,
    ioDispatcher: CoroutineDispatcher,
    networkConnectivityChecker: NetworkConnectivityChecker,
    diagnostics: Diagnostics,
    bandwidthThrottler: BandwidthThrottler,
) : Uploader(
    uploadOptions,
    scope,
    dispatcher,
    backgroundDispatcher,
    ioDispatcher,
    networkConnectivityChecker,
    diagnostics,
    bandwidthThrottler
) {
    /**
     * Each gate returns a 200 response with a reason and sends nothing; sampling is checked
     * against replay.sessionId, not the id parsed from uri.
     */
    override fun upload(dataItems: ArrayList<RREvent>, uri: String): HttpResponse {
        if (!replay.captureEnabled) return HttpResponse(200, "Session replay is disabled")
        if (replay.optOut) return HttpResponse(200, "Session is opted out")
        if (!replay.sampler.isSampled(replay.sessionId)) return HttpResponse(200, "Session not in sample")
        // The last two '-' separated parts of the uri are the session id and the sequence number
        val split = uri.split("-")
        // For uri "abc-123-4", sessionId is 123 and sequenceNumber 4; fewer than two parts, or
        // non-numeric parts, make these lines throw.
        val sessionId = split[split.size - 2].toLong()
        val sequenceNumber = split[split.size - 1].toInt()

        val diagnosticInformation = try {
            replay.diagnostics.toJsonAndClear(replay.gson)
        } catch (error: Throwable) {
            replay.norlaVoLogger.error(error, DiagnosticsSerializeErrorMessage(error))
            // A diagnostics failure is logged and the batch still uploads, with empty diagnostics.
            return uploadWith("", dataItems, uri, sessionId, sequenceNumber)
        }
        return uploadWith(diagnosticInformation, dataItems, uri, sessionId, sequenceNumber)
    }

    private fun uploadWith(
        diagnosticInformation: String,
        events: ArrayList<RREvent>,
        key: String,
        sessionId: Long,
        sequenceNumber: Int
    ): HttpResponse {
        replay.norlaVoLogger.info(
            UploadingEventsMessage(events)
        )
        // The payload is dumped only when logPayloads is set and a logger exists.
        if (replay.internalOptions.logPayloads) replay.logger?.debug(replay.prettyGson.toJson(events))

        val result = replay.norlaVoServer.send(
            replay.getServerUrl(replay.serverZone),
            replay.apiKey,
            replay.deviceId,
            sessionId,
            sequenceNumber,
            events,
            diagnosticInformation,
            replay.context.packageName,
            replay.library,
            replay.sampleRate
        )

        val bandwidthThrottler = replay.bandwidthThrottler
        val bytesUploaded = result.bytesUploaded
        // If the stored day equals today the bytes accumulate, otherwise the count restarts: 500
        // earlier today plus 200 gives 700, persisted as "today|700". The throttler's storage must
        // be a SharedPrefsStorage or the cast throws.
        if (bandwidthThrottler.enabled && bytesUploaded != 0) {
            val today = BandwidthThrottler.DATE_FORMAT.format(Date())
            if (bandwidthThrottler.uploadDate == today) {
                bandwidthThrottler.uploadedBytes += bytesUploaded
            } else {
                bandwidthThrottler.uploadedBytes = bytesUploaded
            }
            // Stored as "date|bytes"
            (bandwidthThrottler.storage as SharedPrefsStorage).write(
                "upload-history",
                "$today|${bandwidthThrottler.uploadedBytes}"
            )
        }
        replay.norlaVoLogger.info(
            UploadedEventsMessage(events, result)
        )

        return result
    }
}
