/*
 * Wraps an EventPacker as a function that packs one rrweb event into a string.
 */
package norlavo.diagnostics

import rrweb.RREvent

internal class PackReference(private val packer: EventPacker) : (RREvent) -> String {
    override fun invoke(event: RREvent) = packer.pack(event)
}
