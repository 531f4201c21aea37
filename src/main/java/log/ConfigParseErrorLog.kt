/*
 * Uses only the message; a throwable without one prints "null".
 */
package log

/**
 * A fetched config body that is not valid JSON.
 */
internal class ConfigParseErrorLog(private val error: Throwable) : () -> String {
    override fun invoke() = "Error parsing remote config: ${error.message}"
}
