package com.amplitude.android.norlavo.config

import com.google.gson.annotations.SerializedName

/**
 * The config server's answer: the library's configs sit under "norlaVo", the prefix of the
 * config_keys that fetch asks for.
 */
internal class RemoteConfigResponse(
    @SerializedName("norlaVo") val remoteConfig: RemoteConfig? = null,
)
