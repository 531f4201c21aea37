/*
 * Builds the line for a failed storage removal only when invoked.
 */
package norlavo.diagnostics

/**
 * Uses the throwable's toString, which includes its class name.
 */
internal class RemoveStorageErrorMessage(private val error: Throwable) : () -> String {
    override fun invoke() = "Error removing storage: $error"
}
