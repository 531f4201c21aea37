/*
 * Robolectric tests of ViewTreeBuilder and the ViewCache it fills: each test builds real Android
 * views, lays them out, calls buildTree, then checks the returned nodes or the cache's
 * evictionCache and listeners maps. Both maps are keyed by System.identityHashCode of a view.
 * JUnit makes a new instance for every test, so the builder and cache fields start empty each
 * time. The one Logger is shared by the cache, the builder and the CachedViewEntry objects built
 * by hand.
 */
package view.tree

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.amplitude.android.norlavo.config.PrivacyConfig
import context
import diagnostics.CachedViewEntry
import diagnostics.Logger
import laidOut
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import view.cache.ViewCache
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class ViewTreeTest {
    private val logger = Logger()
    private val cache = ViewCache(PrivacyConfig(), logger)
    private val builder = ViewTreeBuilder(logger, cache)

    @Test
    fun buildsTheTreeInTheViewsOrder() {
        val group = FrameLayout(context).apply {
            setBackgroundColor(Color.RED)
            addView(Button(context))
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context), LinearLayout.LayoutParams(300, 50))
            addView(group, LinearLayout.LayoutParams(300, 100))
            addView(View(context), LinearLayout.LayoutParams(300, 10))
        }
        val tree = builder.buildTree(laidOut(root))!!

        val children = tree.childNodes!!
        assertEquals(listOf(TextView::class.java.name, FrameLayout::class.java.name, View::class.java.name), children.map { it.className })
        // The TextView gets height 50 in a vertical LinearLayout, so the FrameLayout placed after
        // it starts at y = 50.
        assertEquals(50, children[1].y)
        assertEquals(Color.RED, children[1].backgroundColor)
        assertEquals(Button::class.java.name, children[1].childNodes!!.single().className)
    }

    @Test
    fun hiddenNotLaidOutAndUnsupportedViewsLeaveTheirSubtreeOut() {
        val hidden = FrameLayout(context).apply {
            visibility = View.INVISIBLE
            addView(TextView(context))
        }
        val web = WebView(context).apply { addView(TextView(context)) }
        val root = FrameLayout(context).apply {
            addView(hidden)
            addView(web)
            addView(SurfaceView(context))
        }
        // The TextView is added after laidOut, so it has had no layout pass when the tree is
        // built.
        laidOut(root)
        root.addView(TextView(context))

        val children = builder.buildTree(root)!!.childNodes!!
        // The invisible FrameLayout and the unlaid TextView are expected to be dropped with their
        // children, while WebView and SurfaceView stay as nodes.
        assertEquals(listOf(WebView::class.java.name, SurfaceView::class.java.name), children.map { it.className })
        // The WebView's own TextView child is not walked, so its node holds null rather than an
        // empty list.
        assertNull(children[0].childNodes)
    }

    @Test
    fun theCacheKeepsAnEntryUntilItsViewIsDirtyOrResized() {
        val text = TextView(context)
        val root = FrameLayout(context).apply { addView(text) }
        // The entry for the TextView is looked up by its identity hash, which stays the same
        // across builds of the same view.
        val key = System.identityHashCode(text)
        builder.buildTree(laidOut(root))
        val first = cache.evictionCache[key]!!
        builder.buildTree(root)
        // A second build of an unchanged tree must reuse the same entry object rather than replace
        // it.
        assertSame(first, cache.evictionCache[key])

        // Setting isDirty by hand must make the next build create a new entry.
        first.isDirty = true
        builder.buildTree(root)
        val second = cache.evictionCache[key]!!
        assertNotSame(first, second)

        // FrameLayout gives its child MATCH_PARENT by default, so a new root width resizes the
        // TextView, and that alone must replace the entry.
        builder.buildTree(laidOut(root, width = 200))
        assertNotSame(second, cache.evictionCache[key])
    }

    @Test
    fun removingAnEntryTakesItsListenerOffAndReplacingItKeepsIt() {
        val text = TextView(context)
        val key = System.identityHashCode(text)
        builder.buildTree(laidOut(FrameLayout(context).apply { addView(text) }))
        // Building the tree registers a listener in cache.listeners under the same key as the
        // entry.
        assertTrue(cache.listeners.containsKey(key))

        // Putting a new entry over an existing key must keep the listener; only remove takes it
        // off.
        cache.evictionCache.put(key, CachedViewEntry(WeakReference(text), logger, PrivacyConfig()))
        assertTrue(cache.listeners.containsKey(key))
        cache.evictionCache.remove(key)
        assertFalse(cache.listeners.containsKey(key))
    }

    @Test
    fun removingTheEntryOfAViewThatLeftItsWindowTakesItsListenerOff() {
        val text = TextView(context)
        val root = FrameLayout(context).apply { addView(text) }
        // Setting the content of a started Activity and idling the main looper attaches root to a
        // window and runs its pending layout before the build.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(root)
        shadowOf(Looper.getMainLooper()).idle()
        builder.buildTree(root)
        // The view is detached first, so its entry is removed while the view is no longer in the
        // window.
        root.removeView(text)
        cache.evictionCache.remove(System.identityHashCode(text))

        // Invalidating the detached view and dispatching pre-draw must leave this fresh entry
        // clean, which means no listener from the earlier entry still marks it dirty.
        val entry = CachedViewEntry(WeakReference(text), logger, PrivacyConfig())
        cache.evictionCache.put(System.identityHashCode(text), entry)
        text.invalidate()
        root.viewTreeObserver.dispatchOnPreDraw()
        assertFalse(entry.isDirty)
    }
}
