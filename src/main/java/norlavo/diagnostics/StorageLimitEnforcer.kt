/*
 * Keeps the replay's storage directory within storageLimitBytes by deleting whole groups of files,
 * oldest group first. enforce measures the directory, groups file names by prefix in age order,
 * then deletes groups while tracking the remaining size.
 */
package norlavo.diagnostics

import com.amplitude.android.sessionreplay.SessionReplay
import storage.RemoveFileAction
import java.io.File
import java.util.LinkedList

class StorageLimitEnforcer(private val replay: SessionReplay) {

    fun enforce() {
        // Nothing happens at or below the limit; the size counts every plain file beneath the
        // directory.
        var storageBytes = replay.storage.directory.size()
        if (storageBytes <= replay.storageLimitBytes) return
        val map = HashMap<String, MutableList<String>>()
        val keys = ArrayDeque<String>()

        // A null listing counts as empty; sorting by lastModified puts the oldest files first.
        val files = replay.storage.directory.listFiles()?.sortedBy { it.lastModified() }?.map { it.name }.orEmpty()

        // Files are grouped by the part of their name before the last '-', oldest file first
        for (file in files) {
            // For "abc-123-4" the group key is "abc-123"; a name without '-' makes substring
            // throw.
            val currentSessionId = file.substring(0, file.lastIndexOf('-'))
            map.compute(
                currentSessionId
            ) { key, value ->
                if (value == null) {
                    // keys keeps first-seen order, so the oldest groups are removed first.
                    keys.add(key)
                    return@compute mutableListOf(file)
                }
                value.add(file)
                value
            }
        }
        // The last (newest) group is always kept; earlier groups are removed until the limit is met
        while (keys.size > 1 && storageBytes > replay.storageLimitBytes) {
            // With limit 100 and groups A 60, B 50, C 30 (140 total), A is removed, leaving 80,
            // and the loop stops.
            val currentKey = keys.removeFirst()
            replay.norlaVoLogger.warn("Storage limit reached, removing storage of $currentKey")
            for (f in map[currentKey].orEmpty()) {
                // A failed deletion is logged and the loop goes on; the counter drops only by
                // sizes above zero, so missing files leave it unchanged.
                runCatching {
                    val deleted = replay.storage.directory.sizeOfFile(f)
                    if (deleted > 0) storageBytes -= deleted
                    replay.storage.delete(f)
                }.onFailure { throwable ->
                    replay.norlaVoLogger.error(RemoveStorageErrorMessage(throwable))
                }
            }
        }
    }

    /**
     * Walks directories breadth-first through a queue, summing the lengths of plain files; a
     * missing file gives 0.
     */
    private fun File.size(): Long {
        if (!exists()) return 0
        if (!isDirectory) return length()
        val parents = LinkedList<File>()
        parents.add(this)
        var result: Long = 0
        while (parents.isNotEmpty()) {
            val entry = parents.removeAt(0)
            val child = entry.listFiles()
            if (entry.exists() && !child.isNullOrEmpty()) {
                for (c in child) {
                    if (c.isDirectory) {
                        parents.add(c)
                    } else {
                        result += c.length()
                    }
                }
            }
        }
        return result
    }

    /**
     * Resolves path inside this directory; a missing file is logged and gives -1.
     */
    private fun File.sizeOfFile(path: String): Long {
        val file = File(this, path)
        if (!file.exists()) {
            replay.storage.logger.error(RemoveFileAction(path))
            return -1
        }
        return file.length()
    }
}
