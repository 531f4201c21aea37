/*
 * Gson's compact output escapes newlines in strings, so each event stays one line.
 */
package norlavo.diagnostics

import com.google.gson.Gson
import rrweb.RREvent

/**
 * Packs an event as one line of JSON.
 */
internal class EventPacker(private val gson: Gson) {
    fun pack(event: RREvent): String = gson.toJson(event)
}
