/*
 * Shared test helpers: a laid-out sample screen and a SessionReplay pointed at the local backend.
 */
import android.view.View
import android.view.View.MeasureSpec
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import backend.LocalBackend
import com.amplitude.android.sessionreplay.InternalOptions
import com.amplitude.android.sessionreplay.SessionReplay
import org.robolectric.RuntimeEnvironment

val context get() = RuntimeEnvironment.getApplication()

/**
 * Exact measure specs force the given size, and layout at 0,0 sets left, top, width and height,
 * e.g. 300 by 400.
 */
fun laidOut(view: View, width: Int = 300, height: Int = 400): View {
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    view.layout(0, 0, width, height)
    return view
}

/**
 * Two children, so a snapshot's root has two childNodes.
 */
fun screen() = laidOut(LinearLayout(context).apply {
    addView(TextView(context).apply { text = "Hello" })
    addView(Button(context))
})

/**
 * Session 42 names batches batch-42-<n>; the default limit is 1 shl 20, 1048576 bytes.
 */
fun replay(
    backend: LocalBackend,
    sampleRate: Double = 1.0,
    optOut: Boolean = false,
    storageLimitBytes: Long = 1L shl 20,
    configUrl: String = backend.configUrl,
    uploadUrl: String = backend.uploadUrl,
) = SessionReplay(
    apiKey = "key",
    context = context,
    deviceId = "device",
    sessionId = 42,
    sampleRate = sampleRate,
    optOut = optOut,
    storageLimitBytes = storageLimitBytes,
    internalOptions = InternalOptions(configUrl = configUrl, uploadUrl = uploadUrl),
)
