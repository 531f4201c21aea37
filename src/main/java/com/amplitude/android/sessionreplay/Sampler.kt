/*
 * Decides per session whether it is sampled, against the replay's current rate.
 */
package com.amplitude.android.sessionreplay

import kotlin.random.Random

/**
 * The session id seeds the draw, so a session gets the same answer at one sample rate.
 */
internal class Sampler(private val replay: SessionReplay) {
    /**
     * nextDouble lies in [0, 1), so a rate of 0.0 never samples and 1.0 always does.
     */
    fun isSampled(sessionId: Long) = Random(sessionId).nextDouble() < replay.sampleRate
}
