/*
 * Builds a ViewNode from a view's class name, parent-relative left and top, and size; the cache
 * key becomes its id.
 */
package view.factory

import android.view.View
import view.node.ViewNode

/**
 * Makes the node of a laid-out view, keyed by its cache key, placed within its parent.
 */
internal object NodeFactory {
    fun create(origin: View, view: View, cacheKey: Int) =
        ViewNode(origin, cacheKey, view.javaClass.name, view.left, view.top, view.width, view.height)
}
