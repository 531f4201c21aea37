/*
 * Ties capture, storage and upload around one session. A snapshot turns the view tree into a
 * full-snapshot event, writes it through the packer as a numbered batch file and trims storage. A
 * flush waits for the start job, then has the uploader send the stored files. The start job may
 * change sampleRate, privacyConfig and captureEnabled while snapshots run, and one preferences
 * file holds both the stored config and the upload history.
 */
package com.amplitude.android.sessionreplay

import android.content.Context
import android.view.View
import com.amplitude.android.norlavo.config.PrivacyConfig
import com.amplitude.android.norlavo.config.RemoteConfigServer
import com.amplitude.core.ServerZone
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import diagnostics.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import log.ConfigFetchErrorLog
import logging.NetworkConnectivityChecker
import norlavo.diagnostics.ApiKeyMessage
import norlavo.diagnostics.CaptureEnabledMessage
import norlavo.diagnostics.ConfigSourceMessage
import norlavo.diagnostics.EnableRemoteConfigMessage
import norlavo.diagnostics.EventPacker
import norlavo.diagnostics.MaskLevelMessage
import norlavo.diagnostics.NorlaVoUploader
import norlavo.diagnostics.OptOutMessage
import norlavo.diagnostics.PackReference
import norlavo.diagnostics.SampleRateMessage
import norlavo.diagnostics.SnapshotErrorMessage
import norlavo.diagnostics.StorageLimitEnforcer
import norlavo.diagnostics.UploadOptions
import rrweb.RREvent
import storage.EventFileStorage
import storage.SharedPrefsStorage
import upload.BandwidthThrottler
import upload.NorlaVoServer
import view.cache.ViewCache
import view.tree.ViewTreeBuilder
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * The class that an app creates for a session. At its start it settles the remote config off the
 * main thread and logs its settings; [snapshot] stores a screen as a batch and [flush] uploads the
 * stored batches.
 */
class SessionReplay(
    val apiKey: String,
    val context: Context,
    val deviceId: String,
    val sessionId: Long,
    var sampleRate: Double = 1.0,
    val optOut: Boolean = false,
    val serverZone: ServerZone = ServerZone.US,
    val enableRemoteConfig: Boolean = true,
    var privacyConfig: PrivacyConfig = PrivacyConfig(),
    val storageLimitBytes: Long = 50L * 1024 * 1024,
    val logger: Logger? = null,
    val internalOptions: InternalOptions = InternalOptions(),
) {
    companion object {
        const val usServerUrl = "https://sr-client-upload.amplitude.com/upload"
        const val euServerUrl = "https://sr-client-upload.eu.amplitude.com/upload"
    }

    val library = "norlavo-android/1.0.0"
    /**
     * Starts true and changes only when a fetched or stored config carries a capture flag.
     */
    var captureEnabled = true
        private set
    var configSource = ConfigSource.LOCAL
        private set

    /**
     * Without an app logger, lines go to a Logger with its default tag "NorlaVo".
     */
    internal val norlaVoLogger = logger ?: Logger()
    internal val gson = Gson()
    internal val prettyGson: Gson = GsonBuilder().setPrettyPrinting().create()
    internal val storage = EventFileStorage(File(context.filesDir, "norlavo-events"), norlaVoLogger)
    internal val viewCache = ViewCache(privacyConfig, norlaVoLogger)
    private val viewTreeBuilder = ViewTreeBuilder(norlaVoLogger, viewCache)
    private val packer = EventPacker(gson)
    /**
     * Numbers batches from 0; getAndIncrement keeps numbers unique when snapshots run on several
     * threads.
     */
    private val sequence = AtomicInteger()
    /**
     * The sampler reads sampleRate at each call, so a rate settled by the start applies to later
     * checks.
     */
    internal val sampler = Sampler(this)
    internal val diagnostics = Diagnostics()
    private val preferences = SharedPrefsStorage(context, "norlavo-replay")
    internal val bandwidthThrottler = BandwidthThrottler(preferences)
    internal val norlaVoServer = NorlaVoServer(gson, norlaVoLogger)
    /**
     * SupervisorJob keeps one failing child, such as the start or a flush, from cancelling the
     * others; a launch given no dispatcher runs on Dispatchers.Default.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val uploader = NorlaVoUploader(
        this,
        UploadOptions(storage, norlaVoLogger),
        scope,
        Dispatchers.Default,
        Dispatchers.Default,
        Dispatchers.IO,
        NetworkConnectivityChecker(context),
        diagnostics,
        bandwidthThrottler,
    )

    /**
     * Launched while the object is built, so construction never waits on the network. It sits
     * after every field that settleRemoteConfig and the messages read, since the coroutine may run
     * before later initializers. Logging after settling makes the lines show the values in force,
     * e.g. "configSource: REMOTE" and a rate of 0.25 after a served config.
     */
    internal val started: Job = scope.launch(Dispatchers.IO) {
        if (enableRemoteConfig) settleRemoteConfig()
        val replay = this@SessionReplay
        listOf(
            ApiKeyMessage(replay),
            CaptureEnabledMessage(replay),
            ConfigSourceMessage(replay),
            EnableRemoteConfigMessage(replay),
            MaskLevelMessage(replay),
            OptOutMessage(replay),
            SampleRateMessage(replay),
        ).forEach(norlaVoLogger::info)
    }

    /**
     * The configUrl override wins over the zone's server. A fetch that throws counts as no answer;
     * then the stored config is tried, and with neither the method returns, leaving the source
     * LOCAL and every setting as given.
     */
    private fun settleRemoteConfig() {
        val server = internalOptions.configUrl?.let { RemoteConfigServer(it, norlaVoLogger) }
            ?: RemoteConfigServer(serverZone, norlaVoLogger)
        val fetched = try {
            server.fetch(apiKey, context.packageName, library, preferences)
        } catch (error: Exception) {
            norlaVoLogger.error(error, ConfigFetchErrorLog(error))
            null
        }
        val config = fetched ?: server.fetchFromStorage(preferences) ?: return
        // REMOTE whenever the fetch answered, even if storage also holds a config.
        configSource = if (fetched != null) ConfigSource.REMOTE else ConfigSource.STORAGE
        // Each part applies only when present, and the view cache gets the new privacy config too.
        // E.g. a config with only sampleRate 0.25 sets the rate and keeps captureEnabled and
        // maskLevel.
        config.privacyConfig?.let {
            privacyConfig = it
            viewCache.privacyConfig = it
        }
        config.samplingConfig?.sampleRate?.let { sampleRate = it }
        config.samplingConfig?.captureEnabled?.let { captureEnabled = it }
    }

    /**
     * An uploadUrl override wins over the zone; otherwise US and EU map to their endpoints.
     */
    internal fun getServerUrl(zone: ServerZone) = internalOptions.uploadUrl ?: when (zone) {
        ServerZone.US -> usServerUrl
        ServerZone.EU -> euServerUrl
    }

    /**
     * Stores the tree under [root], built on the caller's thread, as the session's next batch and
     * keeps the storage within its limit. An error is logged and nothing is written.
     */
    fun snapshot(root: View) {
        // A null tree stores nothing and takes no sequence number; any Exception from building,
        // writing or trimming is logged and not thrown to the caller.
        try {
            val tree = viewTreeBuilder.buildTree(root) ?: return
            val event = RREvent(RREvent.FULL_SNAPSHOT, System.currentTimeMillis(), tree)
            // Names read batch-<sessionId>-<n>, e.g. batch-42-0 then batch-42-1 for session 42; a
            // write that throws has still taken its number.
            storage.write("batch-$sessionId-${sequence.getAndIncrement()}", listOf(event), PackReference(packer))
            StorageLimitEnforcer(this).enforce()
        } catch (error: Exception) {
            norlaVoLogger.error(error, SnapshotErrorMessage(error))
        }
    }

    /**
     * Uploads the batches stored now, once the start has settled; the job ends when they are done.
     */
    fun flush(): Job = scope.launch {
        // Waiting for the start makes the round see the settled config and URL.
        started.join()
        // Joining the uploader's job makes the returned job end only when the round is done.
        uploader.flush().join()
    }
}
