/*
 * Formats, when invoked, the event count and the bytes uploaded taken from the server response.
 */
package norlavo.diagnostics

import rrweb.RREvent
import upload.HttpResponse

internal class UploadedEventsMessage(private val events: ArrayList<RREvent>, private val result: HttpResponse) : () -> String {
    override fun invoke() = "Uploaded ${events.size} rrweb events, ${result.bytesUploaded} bytes uploaded."
}
