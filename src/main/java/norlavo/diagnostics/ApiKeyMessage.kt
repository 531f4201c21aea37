/*
 * Lazily formats the replay's apiKey into a log line when invoked.
 */
package norlavo.diagnostics

import com.amplitude.android.sessionreplay.SessionReplay

internal class ApiKeyMessage(private val replay: SessionReplay) : () -> String {
    override fun invoke() = "apiKey: ${replay.apiKey}"
}
