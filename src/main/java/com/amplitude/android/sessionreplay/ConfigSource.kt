package com.amplitude.android.sessionreplay

/**
 * Where the config in force came from: the app's settings, the config server, or the config
 * stored from an earlier fetch.
 */
enum class ConfigSource { LOCAL, REMOTE, STORAGE }
