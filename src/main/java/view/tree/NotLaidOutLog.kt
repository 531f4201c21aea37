/*
 * Describes a view skipped for lack of layout, when invoked.
 */
package view.tree

import android.view.View

/**
 * Names the view's class, read when invoked.
 */
internal class NotLaidOutLog(private val view: View) : () -> String {
    override fun invoke() = "Skipping view not laid out ${view.javaClass.name}"
}
