/*
 * Counts named events under one lock and hands them out as JSON, emptying the map in the same
 * locked step so no count is lost in between.
 */
package com.amplitude.android.sessionreplay

import com.google.gson.Gson

/**
 * The counts that the uploader records; serializing them clears them.
 */
internal class Diagnostics {
    private val counts = LinkedHashMap<String, Int>()

    @Synchronized
    fun count(name: String) {
        // An unseen name starts at 0, so its first count stores 1.
        counts[name] = (counts[name] ?: 0) + 1
    }

    @Synchronized
    fun toJsonAndClear(gson: Gson): String = gson.toJson(counts).also { counts.clear() }
}
