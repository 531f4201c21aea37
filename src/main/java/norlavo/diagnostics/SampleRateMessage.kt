/*
 * Lazily formats the replay's sampleRate into a log line when invoked.
 */
package norlavo.diagnostics

import com.amplitude.android.sessionreplay.SessionReplay

internal class SampleRateMessage(private val replay: SessionReplay) : () -> String {
    override fun invoke() = "sampleRate: ${replay.sampleRate}"
}
