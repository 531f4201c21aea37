// Stand-in for ServerZone of the maker's analytics library, which is not used here: the two zones
// whose servers RemoteConfigServer and SessionReplay choose between.
package com.amplitude.core

enum class ServerZone { US, EU }
