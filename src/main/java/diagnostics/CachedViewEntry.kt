/*
 * Keeps what a cache entry needs without holding the view alive: a weak reference, the config in
 * force at creation and the size read then.
 */
package diagnostics

import android.view.View
import com.amplitude.android.norlavo.config.PrivacyConfig
import java.lang.ref.WeakReference

/**
 * A view's cached entry, made under the privacy config in force. Its size is taken when it is
 * made; the view's pre-draw listener marks it dirty.
 */
internal class CachedViewEntry(
    val view: WeakReference<View>,
    val logger: Logger,
    val privacyConfig: PrivacyConfig,
) {
    @Volatile
    var isDirty = false
    /**
     * A view already collected gives 0 for width and height.
     */
    val width = view.get()?.width ?: 0
    val height = view.get()?.height ?: 0
}
