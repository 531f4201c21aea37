/*
 * Same form as the fetched-config parse line, with only the message.
 */
package log

/**
 * A stored config body that is not valid JSON.
 */
internal class ConfigParseFailure(private val error: Throwable) : () -> String {
    override fun invoke() = "Error parsing stored remote config: ${error.message}"
}
