/*
 * Formats a diagnostics serialization failure into log text when invoked; a null error prints as
 * null.
 */
package norlavo.diagnostics

internal class DiagnosticsSerializeErrorMessage(private val error: Throwable?) : () -> String {
    override fun invoke() = "Error serializing diagnostics: $error"
}
