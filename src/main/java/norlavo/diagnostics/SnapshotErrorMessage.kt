/*
 * Formats a snapshot failure using only the error's message when invoked.
 */
package norlavo.diagnostics

internal class SnapshotErrorMessage(private val error: Throwable) : () -> String {
    override fun invoke() = "Error creating snapshot. ${error.message}"
}
