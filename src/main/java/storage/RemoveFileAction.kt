/*
 * Builds the line when invoked; the tests match its exact text.
 */
package storage

/**
 * A stored file that was to be removed and is gone already.
 */
internal class RemoveFileAction(private val path: String) : () -> String {
    override fun invoke() = "File to remove not found: $path"
}
