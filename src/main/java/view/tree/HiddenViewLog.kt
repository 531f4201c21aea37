/*
 * Describes a view skipped for being hidden, built only when invoked.
 */
package view.tree

import android.view.View

/**
 * Names the view's class, read when invoked.
 */
internal class HiddenViewLog(private val view: View) : () -> String {
    override fun invoke() = "Skipping hidden view ${view.javaClass.name}"
}
