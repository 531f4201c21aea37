/*
 * Checks that a snapshot lands as a readable batch, that trimming drops whole groups oldest first,
 * and that the start logs its settings.
 */
package com.amplitude.android.sessionreplay

import backend.LocalBackend
import kotlinx.coroutines.runBlocking
import norlavo.diagnostics.StorageLimitEnforcer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import replay
import screen
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SessionReplayTest {
    private val backend = LocalBackend()

    @After
    fun close() = backend.close()

    @Test
    fun aSnapshotIsStoredAsABatchHoldingTheTree() {
        val replay = replay(backend)
        // snapshot writes on the calling thread, so the batch can be read at once without joining.
        replay.snapshot(screen())

        val events = replay.storage.read("batch-42-0")
        assertEquals(2, events.single().type)
        // Read back through Gson, the tree is a map keyed by field names.
        val tree = events.single().data as Map<*, *>
        assertEquals("android.widget.LinearLayout", tree["className"])
        assertEquals(2, (tree["childNodes"] as List<*>).size)
    }

    @Test
    fun overTheLimitTheOldestGroupsGoAndTheNewestStays() {
        // A replay is built here only for its events directory.
        val directory = replay(backend).storage.directory.apply { mkdirs() }
        // Three groups of 100 bytes each, 300 in all.
        for (session in 1..3) File(directory, "batch-$session-0").writeText("x".repeat(100))
        // The first listed group is the newest
        val groups = directory.list()!!.map { it.substringBeforeLast('-') }
        // Makes listed order the age order: index 0 newest, each next one a minute older.
        groups.forEachIndexed { age, group -> File(directory, "$group-0").setLastModified(1_700_000_000_000 - age * 60_000L) }
        // A dangling link in the oldest group, whose removal finds no file and is logged.
        Files.createSymbolicLink(File(directory, "${groups[2]}-1").toPath(), File("gone").toPath())

        // 300 is over 250, so the oldest group goes, leaving 200 bytes and the link's log line.
        StorageLimitEnforcer(replay(backend, storageLimitBytes = 250)).enforce()
        assertEquals(groups.take(2).toSet(), directory.list()!!.map { it.substringBeforeLast('-') }.toSet())
        assertTrue(ShadowLog.getLogsForTag("NorlaVo").any { it.msg == "File to remove not found: ${groups[2]}-1" })

        // 200 is not over 200, so both files stay; at 0 all but the newest group's file go.
        StorageLimitEnforcer(replay(backend, storageLimitBytes = 200)).enforce()
        assertEquals(2, directory.list()!!.size)
        StorageLimitEnforcer(replay(backend, storageLimitBytes = 0)).enforce()
        assertEquals(listOf("${groups[0]}-0"), directory.list()!!.toList())
    }

    @Test
    fun theSettingsAreLoggedAtTheStart() {
        // Joining the start waits until every setting has been logged.
        runBlocking { replay(backend).started.join() }
        val lines = ShadowLog.getLogsForTag("NorlaVo").map { it.msg }
        val settings = listOf(
            "apiKey: key", "captureEnabled: true", "configSource: LOCAL", "enableRemoteConfig: true",
            "maskLevel: medium", "optOut: false", "sampleRate: 1.0",
        )
        assertTrue(lines.containsAll(settings))
    }
}
