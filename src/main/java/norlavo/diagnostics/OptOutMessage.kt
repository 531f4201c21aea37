/*
 * Lazily formats the replay's optOut flag into a log line when invoked.
 */
package norlavo.diagnostics

import com.amplitude.android.sessionreplay.SessionReplay

internal class OptOutMessage(private val replay: SessionReplay) : () -> String {
    override fun invoke() = "optOut: ${replay.optOut}"
}
