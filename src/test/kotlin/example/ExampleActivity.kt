/*
 * Runs the library as an app would: build a SessionReplay with local URLs, snapshot the laid-out
 * content twice, then flush, keeping the job for the test.
 */
package example

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import backend.LocalBackend
import com.amplitude.android.sessionreplay.InternalOptions
import com.amplitude.android.sessionreplay.SessionReplay
import kotlinx.coroutines.Job

/**
 * The library's example: a screen such as an app would write. Once it is laid out, it snapshots
 * its content view twice and flushes the session to the local backend (stubs/).
 */
class ExampleActivity : Activity() {
    val backend = LocalBackend()
    /**
     * Set inside the posted block, so it is ready only after that block has run.
     */
    lateinit var flushed: Job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A text view and a frame holding a button, so the root node has two children.
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(TextView(context).apply { text = "Hello" })
            addView(FrameLayout(context).apply { addView(Button(context).apply { text = "Press" }) })
        }
        setContentView(content)
        // The start begins in the constructor, so the config fetch overlaps the layout.
        val replay = SessionReplay(
            apiKey = "example-api-key",
            context = this,
            deviceId = "example-device",
            sessionId = 1700000000000,
            internalOptions = InternalOptions(configUrl = backend.configUrl, uploadUrl = backend.uploadUrl),
        )
        // post defers the block to the main thread after the view is attached, so the snapshots
        // see laid-out views.
        content.post {
            replay.snapshot(content)
            replay.snapshot(content)
            // Two snapshots give batches numbered 0 and 1; flush waits for the start before
            // sending them.
            flushed = replay.flush()
        }
    }

    override fun onDestroy() {
        // The backend is closed before the activity finishes destroying.
        backend.close()
        super.onDestroy()
    }
}
