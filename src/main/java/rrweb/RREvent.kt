/*
 * Full snapshots carry type 2, which the tests check on batches read back.
 */
package rrweb

/**
 * One rrweb event: its type, when it happened, and its data, such as a snapshot's view tree.
 */
internal class RREvent(val type: Int, val timestamp: Long, val data: Any?) {
    companion object {
        const val FULL_SNAPSHOT = 2
    }
}
