/*
 * Lazily formats the replay's privacy mask level into a log line when invoked.
 */
package norlavo.diagnostics

import com.amplitude.android.sessionreplay.SessionReplay

internal class MaskLevelMessage(private val replay: SessionReplay) : () -> String {
    override fun invoke() = "maskLevel: ${replay.privacyConfig.maskLevel}"
}
