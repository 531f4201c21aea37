/*
 * Checks how the start settles config when it is served, unparsable, unreachable or stored. The
 * storage opens the same preferences file as SessionReplay, so it sees what a fetch saves.
 */
package com.amplitude.android.norlavo.config

import backend.LocalBackend
import com.amplitude.android.sessionreplay.ConfigSource
import context
import diagnostics.Logger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import replay
import storage.SharedPrefsStorage

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val backend = LocalBackend()
    private val storage = SharedPrefsStorage(context, "norlavo-replay")
    /**
     * Carries a mask level and a rate of 0.25, both checked once settled.
     */
    private val config =
        """{"norlaVo":{"sr_android_privacy_config":{"maskLevel":"conservative"},"sr_android_sampling_config":{"sampleRate":0.25}}}"""

    @After
    fun close() = backend.close()

    @Test
    fun aServedConfigSetsItsValuesAndIsStored() {
        backend.config = config
        val replay = replay(backend)
        // Joining the start waits for the fetch, so the values below are settled.
        runBlocking { replay.started.join() }

        assertEquals(ConfigSource.REMOTE, replay.configSource)
        assertEquals(0.25, replay.sampleRate, 0.0)
        assertEquals("conservative", replay.viewCache.privacyConfig.maskLevel)
        // The served body is stored verbatim under "remote-config".
        assertEquals(config, storage.preferences.getString("remote-config", null))
    }

    @Test
    fun aBodyThatIsNotJsonOrAnAnswerOtherThan200GivesNoConfig() {
        // An unparsable body gives no config yet is still stored, as the next line checks.
        backend.config = "not json"
        assertNull(RemoteConfigServer(backend.configUrl, Logger()).fetch("key", "app", "lib", storage))
        assertEquals("not json", storage.preferences.getString("remote-config", null))

        storage.save("remote-config", config)
        // A path the backend does not serve gives no config and leaves the stored body as it was.
        assertNull(RemoteConfigServer(backend.url("/missing"), Logger()).fetch("key", "app", "lib", storage))
        assertEquals(config, storage.preferences.getString("remote-config", null))
    }

    @Test
    fun withoutAServerTheStoredConfigIsUsedAndEmptyStorageGivesNone() {
        val server = RemoteConfigServer(backend.url("/missing"), Logger())
        // Relies on the preferences being empty when the test starts.
        assertNull(server.fetchFromStorage(storage))

        storage.save("remote-config", config)
        // Port 1 is expected to refuse the connection, so the fetch throws and the start falls
        // back to the stored config.
        val replay = replay(backend, configUrl = "http://127.0.0.1:1/config")
        runBlocking { replay.started.join() }
        assertEquals(ConfigSource.STORAGE, replay.configSource)
        assertEquals(0.25, replay.sampleRate, 0.0)
    }
}
