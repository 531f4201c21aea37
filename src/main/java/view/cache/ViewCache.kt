package view.cache

import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.amplitude.android.norlavo.config.PrivacyConfig
import diagnostics.Logger

internal class ViewCache(
    var privacyConfig: PrivacyConfig,
    val logger: Logger,
) {
    val listeners = LinkedHashMap<Int, ViewTreeObserver.OnPreDrawListener>()
    val observers = HashMap<Int, ViewTreeObserver>()
    val evictionCache = ViewEvictionCache(this)

    /**
     * The OnPreDrawListener should be registered to detect any changes to the view.
     * 
     * If the cache is not dirty, then no changes were made to the view, 
     * so the cached value can be used.
     */
    fun registerPreDrawListener(view: View, key: Int) {
        // At most one listener per key. View groups, texture and surface views get none, so only a
        // size change replaces their cached entries.
        if (
            !listeners.containsKey(key) &&
            view !is ViewGroup &&
            view !is TextureView &&
            view !is SurfaceView
        ) {
            val listener =
                ViewTreeObserver
                    .OnPreDrawListener {
                        // Mark the cached entry as dirty so the view is re-rendered;
                        // drawing always proceeds
                        if (view.isDirty) {
                            evictionCache[key]?.isDirty = true
                        }

                        // Returning true lets the frame draw; false would cancel this drawing
                        // pass.
                        true
                    }

            view.viewTreeObserver.addOnPreDrawListener(listener)
            listeners[key] = listener
            // A detached view hands out a fresh observer, so removal goes to the one it was added to
            observers[key] = view.viewTreeObserver
        }
    }
}
