/*
 * Gson fills these from the config body by their JSON keys and leaves any absent part null.
 */
package com.amplitude.android.norlavo.config

import com.google.gson.annotations.SerializedName

/**
 * The two configs that fetch asks for; a part that is missing leaves the settings in force.
 */
internal class RemoteConfig(
    @SerializedName("sr_android_privacy_config") val privacyConfig: PrivacyConfig? = null,
    @SerializedName("sr_android_sampling_config") val samplingConfig: SamplingConfig? = null,
)

/**
 * A missing rate or capture flag stays null, and the setting it would replace is kept.
 */
internal class SamplingConfig(val sampleRate: Double? = null, val captureEnabled: Boolean? = null)
