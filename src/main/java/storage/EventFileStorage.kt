/*
 * Write packs each event to a line, read parses each line back, and the uploader lists, reads and
 * deletes batches here.
 */
package storage

import com.google.gson.Gson
import diagnostics.Logger
import rrweb.RREvent
import java.io.File

/**
 * The recorded events: one file a batch in [directory], one packed event a line. A batch is
 * named "<name>-<sessionId>-<sequence>".
 */
internal class EventFileStorage(val directory: File, val logger: Logger) {
    private val gson = Gson()

    fun write(name: String, events: List<RREvent>, pack: (RREvent) -> String) {
        // Recreates the directory on each write; a same-named file is overwritten.
        directory.mkdirs()
        File(directory, name).writeText(events.joinToString("\n", transform = pack))
    }

    fun read(name: String): ArrayList<RREvent> =
        File(directory, name).readLines().mapTo(ArrayList()) { gson.fromJson(it, RREvent::class.java) }

    /**
     * A missing directory gives an empty list; names sort as strings, so batch-42-10 precedes
     * batch-42-2.
     */
    fun batchNames(): List<String> = directory.list()?.sorted().orEmpty()

    fun delete(name: String) = File(directory, name).delete()
}
