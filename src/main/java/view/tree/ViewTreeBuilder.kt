package view.tree

import android.graphics.drawable.ColorDrawable
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import diagnostics.CachedViewEntry
import diagnostics.Logger
import java.lang.ref.WeakReference
import java.util.Stack
import view.cache.ViewCache
import view.factory.NodeFactory
import view.node.ViewNode

internal class ViewTreeBuilder(
    val logger: Logger,
    val viewCache: ViewCache
) {
    /**
     * Builds the view tree starting from the given root view.
     * 
     * A stack is used instead of recursion to walk the view hierarchy.
     * 
     * On each iteration, a view is removed from the stack and turned into a node.
     * Hidden, not laid out and unsupported views are logged. For other views the cached entry is reused,
     * or replaced when it is missing, dirty or its size has changed.
     * The children of a view group are then pushed onto the stack with the new node as their parent.
     */
    fun buildTree(root: View): ViewNode? {
        // Root node of the built tree
        var rootNode: ViewNode? = null

        // Stack allows iterative traversal of the view hierarchy
        val stack = Stack<Pair<View, ViewNode?>>()
        stack.push(Pair(root, null)) // Push root view with no parent

        while (stack.isNotEmpty()) {
            val (view, parent) = stack.pop()

            // Measure time it takes to build the node 
            val renderStart = System.currentTimeMillis()

            // Stays null for hidden views, including alpha below 0.001, and for views not laid
            // out, so their children are never pushed.
            var node: ViewNode? = null

            // Ignore views that are not visible
            if (view.visibility != View.VISIBLE || view.alpha < 0.001) {
                logger.log(HiddenViewLog(view))
            }
            // Views that have not been laid out cannot be rendered
            else if (!view.isLaidOut) {
                logger.log(NotLaidOutLog(view))
            }
            // Otherwise create a node and add it to the view tree
            else {
                // The identity hash keys the cache per view instance, independent of equals, and
                // is also the key of its pre-draw listener.
                val cacheKey = System.identityHashCode(view)
                node = NodeFactory.create(
                    origin = view,
                    view = view,
                    cacheKey = cacheKey
                )

                // WebViews, TextureViews and SurfaceViews are not supported
                if (view is TextureView || view is SurfaceView || view is WebView) {
                    // An ignored node gets no children pushed, so the whole subtree is skipped.
                    node.ignore()
                    logger.log(UnsupportedViewLog(view))
                } else {
                    if (!node.isIgnored()) {
                        val details = node.metrics()

                        // View groups with a plain color background are recorded by color alone
                        // and bypass the cache and listener.
                        if (view is ViewGroup && view.background is ColorDrawable) {
                            node.setBackgroundColor((view.background as ColorDrawable).color)
                        } else {
                            // Metrics are required to attach the cached entry
                            details!!

                            viewCache.registerPreDrawListener(view, cacheKey)

                            // Get the cached value
                            var cachedValue = viewCache.evictionCache[cacheKey]
                
                            // If the cache is void, add the view to the cache
                            if (
                                cachedValue == null || // No cached value yet 
                                cachedValue.isDirty || // The view is dirty
                                cachedValue.width != view.width || // Immediate check if dimensions have changed 
                                cachedValue.height != view.height  // Immediate check if dimensions have changed 
                            ) {
                                // Putting the fresh entry under the same key replaces the old one;
                                // entryRemoved then sees a non-null newValue and keeps the
                                // listener.
                                cachedValue = CachedViewEntry(
                                    view = WeakReference(view),
                                    logger = viewCache.logger,
                                    privacyConfig = viewCache.privacyConfig
                                )
                                viewCache.evictionCache.put(cacheKey, cachedValue)
                            }

                            details.cachedView = cachedValue
                        }
                    }
                }
            }

            // Covers only this node's own work; its children are built in later iterations.
            node?.metrics()?.buildTimeMillis = System.currentTimeMillis() - renderStart

            // The root is the first non-null node built
            if (rootNode == null) {
                // Only the root view's iteration can set this: if it yields no node, nothing else
                // is pushed and null is returned.
                rootNode = node
            }

            // Add the node to the parent
            parent?.addChild(node = node, index = 0)

            // Add children to the stack
            if (view is ViewGroup && node != null && !node.isIgnored()) {
                // Size the children deque to the child count
                node.setChildren(ArrayDeque(view.childCount))
                // Children are pushed in order and popped in reverse; adding each at index 0
                // restores order, e.g. a, b, c pop as c, b, a and end as a, b, c.
                for (child in view.children) {
                    stack.push(Pair(child, node))
                }
            }
        }

        return rootNode
    }
}
