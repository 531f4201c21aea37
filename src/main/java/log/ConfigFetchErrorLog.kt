/*
 * Prints the throwable's toString, so its class name precedes the message.
 */
package log

/**
 * A config server that could not be reached; the stored config is used instead.
 */
internal class ConfigFetchErrorLog(private val error: Throwable) : () -> String {
    override fun invoke() = "Error fetching remote config: $error"
}
