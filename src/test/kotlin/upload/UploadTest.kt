/*
 * Checks upload rounds: what is never sent, how daily bytes add up, and when a batch is kept. The
 * storage shares SessionReplay's preferences file, so the test can seed and read the upload
 * history.
 */
package upload

import android.net.ConnectivityManager
import android.view.View
import backend.LocalBackend
import com.amplitude.android.sessionreplay.SessionReplay
import context
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import replay
import screen
import storage.SharedPrefsStorage
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val backend = LocalBackend()
    private val storage = SharedPrefsStorage(context, "norlavo-replay")
    private val today = BandwidthThrottler.DATE_FORMAT.format(Date())

    @After
    fun close() = backend.close()

    /**
     * snapshot writes at once; flush().join() returns after the start and the upload round.
     */
    private fun snapshotAndFlush(replay: SessionReplay, view: View = screen()) = runBlocking {
        replay.snapshot(view)
        replay.flush().join()
    }

    /**
     * The byte count after the "|" of the history entry.
     */
    private fun uploadedBytes() = storage.preferences.getString("upload-history", "")!!.substringAfter('|').toInt()

    @Test
    fun captureOffOptedOutOrNotSampledSendNothingAndDropTheBatch() {
        // The backend serves a config with capture off.
        backend.config = """{"norlaVo":{"sr_android_sampling_config":{"captureEnabled":false}}}"""
        // A rate of 0.0 never samples, since the draw is at least 0.
        val replays = listOf(replay(backend), replay(backend, optOut = true), replay(backend, sampleRate = 0.0))
        for (replay in replays) {
            snapshotAndFlush(replay)
            // The batch is gone after the flush although nothing was sent.
            assertEquals(emptyList<String>(), replay.storage.batchNames())
        }
        assertEquals(0, backend.uploads.size)
    }

    @Test
    fun bytesAddUpOnTheSameDayAndRestartOnAnother() {
        // An older day's total, which must not carry over.
        storage.write("upload-history", "2000-01-01|1000000")
        val replay = replay(backend)
        val view = screen()
        snapshotAndFlush(replay, view)
        val first = uploadedBytes()
        // A fresh count below the old total shows the count restarted for today.
        assertEquals(true, first in 1 until 1000000)

        snapshotAndFlush(replay, view)
        // The same view gives an equally long body, so the second upload doubles the count.
        assertEquals("$today|${2 * first}", storage.preferences.getString("upload-history", null))
    }

    @Test
    fun aFailingAnswerKeepsTheBatch() {
        // A path the backend does not serve answers outside 2xx.
        val replay = replay(backend, uploadUrl = backend.url("/missing"))
        snapshotAndFlush(replay)
        assertEquals(listOf("batch-42-0"), replay.storage.batchNames())
    }

    @Test
    fun offlineOrOverTheDailyLimitNothingIsSent() {
        // Exactly 52428800 bytes today, which meets the limit since the check is at or over.
        storage.write("upload-history", "$today|${50 * 1024 * 1024}")
        val limited = replay(backend)
        snapshotAndFlush(limited)
        assertEquals(listOf("batch-42-0"), limited.storage.batchNames())

        storage.write("upload-history", "$today|0")
        // Without an active network isConnected is false, so the round is skipped.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        snapshotAndFlush(replay(backend))
        assertEquals(0, backend.uploads.size)
    }
}
