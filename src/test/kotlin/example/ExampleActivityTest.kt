/*
 * Drives the example activity through its lifecycle and checks what reached the backend and what
 * was left on the device.
 */
package example

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import upload.BandwidthThrottler
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ExampleActivityTest {
    @Test
    fun bothSnapshotsReachTheBackendAndTheirBatchesGo() {
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = controller.get()
        // The test relies on setup having run the posted block, so flushed is set; joining waits
        // for both uploads.
        runBlocking { activity.flushed.join() }

        // Sorted by sequence number so the checks do not depend on arrival order.
        val uploads = activity.backend.uploads.sortedBy { it["seq_number"].asInt }
        assertEquals(listOf(0, 1), uploads.map { it["seq_number"].asInt })
        assertEquals(1700000000000, uploads[0]["session_id"].asLong)
        val tree = uploads[0]["events"].asJsonArray[0].asJsonObject["data"].asJsonObject
        assertEquals("android.widget.LinearLayout", tree["className"].asString)
        assertEquals(2, tree["childNodes"].asJsonArray.size())
        // No batch file remains once the round is done.
        assertEquals(emptyList<String>(), File(activity.filesDir, "norlavo-events").list()!!.toList())
        // Mode 0 is MODE_PRIVATE; the history must carry today's date and a positive byte count.
        val history = activity.getSharedPreferences("norlavo-replay", 0).getString("upload-history", "")!!
        assertEquals(BandwidthThrottler.DATE_FORMAT.format(Date()), history.substringBefore('|'))
        assertEquals(true, history.substringAfter('|').toInt() > 0)
        controller.destroy()
    }
}
