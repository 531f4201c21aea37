/*
 * Lazily formats the replay's enableRemoteConfig flag into a log line when invoked.
 */
package norlavo.diagnostics

import com.amplitude.android.sessionreplay.SessionReplay

internal class EnableRemoteConfigMessage(private val replay: SessionReplay) : () -> String {
    override fun invoke() = "enableRemoteConfig: ${replay.enableRemoteConfig}"
}
