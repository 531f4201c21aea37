/*
 * Wraps android.util.Log with one level per method, every call writing under the same tag.
 */
package diagnostics

import android.util.Log

/**
 * The library's logger: writes to android.util.Log under [tag]. A lazy message is built only
 * when it is logged.
 */
class Logger(private val tag: String = "NorlaVo") {
    /**
     * Verbose level; HttpRequest logs each status here.
     */
    fun log(message: () -> String) {
        Log.v(tag, message())
    }

    fun debug(message: String) {
        Log.d(tag, message)
    }

    fun info(message: () -> String) {
        Log.i(tag, message())
    }

    fun warn(message: String) {
        Log.w(tag, message)
    }

    fun error(message: () -> String) {
        Log.e(tag, message())
    }

    /**
     * Passes the throwable on, so Log prints its stack trace after the message.
     */
    fun error(throwable: Throwable, message: () -> String) {
        Log.e(tag, message(), throwable)
    }
}
