/*
 * Builders set colour and children after construction; Gson then writes the public fields and
 * leaves out the transient ones.
 */
package view.node

import android.view.View
import diagnostics.CachedViewEntry

/**
 * One view of a snapshot: its class name, position in its parent, size, background colour and
 * children in order. The view, the ignored mark and the metrics are transient, so they stay out of
 * what is serialized.
 */
internal class ViewNode(
    @Transient val origin: View,
    val id: Int,
    val className: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
) {
    /**
     * Per-node build data, nested so it holds no reference to its node.
     */
    class Metrics {
        var cachedView: CachedViewEntry? = null
        var buildTimeMillis = 0L
    }

    @Transient
    private var ignored = false

    @Transient
    private val metrics: Metrics? = Metrics()

    var backgroundColor: Int? = null
        private set

    /**
     * Null until setChildren; Gson leaves null fields out, so a leaf has no childNodes key.
     */
    var childNodes: ArrayDeque<ViewNode>? = null
        private set

    fun ignore() {
        ignored = true
    }

    fun isIgnored() = ignored

    fun metrics() = metrics

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }

    fun setChildren(children: ArrayDeque<ViewNode>) {
        childNodes = children
    }

    /**
     * Does nothing while childNodes or node is null; the index must lie within 0..size.
     */
    fun addChild(node: ViewNode?, index: Int) {
        if (node != null) childNodes?.add(index, node)
    }
}
