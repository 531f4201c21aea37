/*
 * Lazily formats the replay's configSource into a log line when invoked.
 */
package norlavo.diagnostics

import com.amplitude.android.sessionreplay.SessionReplay

internal class ConfigSourceMessage(private val replay: SessionReplay) : () -> String {
    override fun invoke() = "configSource: ${replay.configSource}"
}
