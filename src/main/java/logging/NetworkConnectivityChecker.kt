/*
 * Reports whether the device is online, for the uploader's check before each round.
 */
package logging

import android.content.Context
import android.net.ConnectivityManager

/**
 * The network connectivity checker: online while the active network is connected.
 */
internal class NetworkConnectivityChecker(context: Context) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)

    /**
     * No connectivity service or no active network both count as offline.
     */
    @Suppress("DEPRECATION")
    fun isConnected() = connectivityManager?.activeNetworkInfo?.isConnected == true
}
