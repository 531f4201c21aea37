/*
 * Formats, when invoked, how many rrweb events are about to be uploaded.
 */
package norlavo.diagnostics

import rrweb.RREvent

internal class UploadingEventsMessage(private val events: ArrayList<RREvent>) : () -> String {
    override fun invoke() = "Uploading ${events.size} rrweb events."
}
