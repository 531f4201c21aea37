/*
 * Runs one upload round over the stored batches, while a subclass decides how a single batch is
 * sent. Storage gives names, events and deletion; the checker and throttler gate the round;
 * diagnostics counts failures.
 */
package upload

import com.amplitude.android.sessionreplay.Diagnostics
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.NetworkConnectivityChecker
import norlavo.diagnostics.UploadErrorMessage
import norlavo.diagnostics.UploadOptions
import rrweb.RREvent

/**
 * Uploads the stored batches on its scope with the io dispatcher: a batch whose upload answers
 * 2xx is deleted, any other is kept for the next round. A round is skipped while offline or while
 * the daily limit is spent.
 */
internal abstract class Uploader(
    private val uploadOptions: UploadOptions,
    private val scope: CoroutineScope,
    dispatcher: CoroutineDispatcher,
    backgroundDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher,
    private val networkConnectivityChecker: NetworkConnectivityChecker,
    private val diagnostics: Diagnostics,
    private val bandwidthThrottler: BandwidthThrottler,
) {
    abstract fun upload(dataItems: ArrayList<RREvent>, uri: String): HttpResponse

    fun flush(): Job = scope.launch(ioDispatcher) {
        // Checked once per round: while offline or limited, no batch is read.
        if (!networkConnectivityChecker.isConnected() || bandwidthThrottler.isLimitReached()) return@launch
        val storage = uploadOptions.storage
        // Names are listed once, so batches written during the round wait for the next one.
        for (name in storage.batchNames()) {
            try {
                // A non-2xx answer, e.g. 404, keeps the batch for a later round.
                if (upload(storage.read(name), name).statusCode in 200..299) storage.delete(name)
            } catch (error: Exception) {
                // An Exception on one batch is logged and counted as uploadErrors, and the loop
                // goes on with the next.
                uploadOptions.logger.error(UploadErrorMessage(error))
                diagnostics.count("uploadErrors")
            }
        }
    }
}
