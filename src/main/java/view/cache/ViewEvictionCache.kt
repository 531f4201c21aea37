package view.cache

import androidx.collection.LruCache
import diagnostics.CachedViewEntry

/**
 * Only eviction or removal passes a null newValue; a replaced entry keeps its listener. If the
 * view was collected, the listener stays mapped.
 */
internal class ViewEvictionCache(val viewCache: ViewCache) : LruCache<Int, CachedViewEntry>(1000) {

    override fun entryRemoved(
        evicted: Boolean,
        key: Int,
        oldValue: CachedViewEntry,
        newValue: CachedViewEntry?
    ) {
        if (newValue == null) {
            try {
                viewCache.listeners[key]?.let { listener ->
                    oldValue.view.get()?.let { view ->
                        viewCache.listeners.remove(key)
                        // One taken while the view was detached dies at its attach; the window's own then holds it
                        (viewCache.observers.remove(key)?.takeIf { it.isAlive } ?: view.viewTreeObserver)
                            .removeOnPreDrawListener(listener)
                    }
                }
            } catch (ex: Throwable) {
                // No-op
            }
        }
    }
}
