package com.amplitude.android.sessionreplay

/**
 * logPayloads logs each upload's events to the app's logger. configUrl and uploadUrl, where set,
 * take the place of the zone's servers.
 */
class InternalOptions(
    val logPayloads: Boolean = false,
    val configUrl: String? = null,
    val uploadUrl: String? = null,
)
