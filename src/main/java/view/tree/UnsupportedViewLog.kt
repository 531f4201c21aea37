/*
 * Describes an unsupported view whose whole subtree is skipped, built when invoked.
 */
package view.tree

import android.view.View

/**
 * Names the view's class, read when invoked.
 */
internal class UnsupportedViewLog(private val view: View) : () -> String {
    override fun invoke() = "Skipping the subtree of unsupported view ${view.javaClass.name}"
}
