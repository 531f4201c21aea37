package norlavo.diagnostics

/**
 * Formats an upload failure, using the error's toString, into log text when invoked.
 */
internal class UploadErrorMessage(private val error: Throwable) : () -> String {
    override fun invoke() = "Error uploading events to server: $error"
}
