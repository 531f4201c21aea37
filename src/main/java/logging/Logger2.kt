package logging

import android.content.Context
import android.net.ConnectivityManager

/**
 * The network connectivity checker: online while the active network is connected.
 */
internal class Logger2(context: Context) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)

    @Suppress("DEPRECATION")
    fun isConnected() = connectivityManager?.activeNetworkInfo?.isConnected == true
}
