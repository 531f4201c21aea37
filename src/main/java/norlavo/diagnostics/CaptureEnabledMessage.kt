/*
 * Lazily formats the replay's captureEnabled flag into a log line when invoked.
 */
package norlavo.diagnostics

import com.amplitude.android.sessionreplay.SessionReplay

internal class CaptureEnabledMessage(private val replay: SessionReplay) : () -> String {
    override fun invoke() = "captureEnabled: ${replay.captureEnabled}"
}
