/*
 * Sets up how an activity draws under the status and navigation bars, branching on a secure
 * navigation setting. In the gesture case applyEdgeToEdge makes both bars transparent, lays
 * content out behind them and returns true. Otherwise it only adjusts the status bar icons and
 * returns false, and attachInsetListener instead lifts the content by the navigation bar height.
 * updateStatusBarIcons edits the decor view flags in place, so it must run after anything that
 * replaces them.
 */
package app.shell

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.WindowInsetsCompat

object SystemBarUtils {

    fun applyEdgeToEdge(activity: Activity): Boolean {
        val window = activity.window
        return if (isGestureNavigation(activity.contentResolver)) {
            window.apply {
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the transparent bar colours set
                // below to take effect.
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                isStatusBarContrastEnforced = false
                statusBarColor = android.graphics.Color.TRANSPARENT
                isNavigationBarContrastEnforced = false
                navigationBarColor = android.graphics.Color.TRANSPARENT
                // These layout flags replace the whole visibility value, and updateStatusBarIcons
                // amends it afterwards, so calling it before this block would lose its bit.
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            }
            showSystemBars(window)
            updateStatusBarIcons(activity, window)
            true
        } else {
            updateStatusBarIcons(activity, window)
            false
        }
    }

    fun attachInsetListener(activity: Activity, coordinatorLayout: CoordinatorLayout) {
        // Installed only when the gesture check fails, mirroring applyEdgeToEdge's false branch.
        // It replaces any listener already on the content view.
        if (isGestureNavigation(activity.contentResolver).not()) {
            activity.findViewById<android.view.View>(android.R.id.content)
                .setOnApplyWindowInsetsListener { _, insets ->
                    applyBottomInset(coordinatorLayout, insets)
                }
        }
    }

    fun updateStatusBarIcons(context: Context, window: Window) {
        val nightMode = (context.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_YES) != 0

        @Suppress("DEPRECATION")
        window.decorView.apply {
            // Read-modify-write keeps the other flags, such as the layout flags from
            // applyEdgeToEdge. Night mode clears the light-status-bar bit and day mode sets it.
            var flags = systemUiVisibility
            flags = if (nightMode) {
                flags and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            } else {
                flags or android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            systemUiVisibility = flags
        }
    }

    private fun isGestureNavigation(contentResolver: android.content.ContentResolver): Boolean {
        // True only when the setting reads 2. A missing setting defaults to 0 and counts as false.
        return Settings.Secure.getInt(
            contentResolver,
            "navigation_mode",
            0
        ) == 2
    }

    private fun applyBottomInset(
        coordinatorLayout: CoordinatorLayout,
        insets: WindowInsets
    ): WindowInsets {
        val bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        val layoutParams = coordinatorLayout.layoutParams
        // Only FrameLayout parameters are changed, and other parents keep their margin. Example: a
        // 48 px navigation bar inset sets bottomMargin to 48, and reassigning layoutParams
        // requests a new layout. The insets are returned unconsumed.
        if (layoutParams is FrameLayout.LayoutParams) {
            layoutParams.bottomMargin = bottomInset
            coordinatorLayout.layoutParams = layoutParams
        }
        return insets
    }

    private fun showSystemBars(window: Window) {
        val controller = window.decorView
            .findViewById<ViewGroup>(android.R.id.content)
            .windowInsetsController
        // The calls are null-safe, so a missing controller leaves bar visibility and behaviour
        // unchanged.
        controller?.show(android.view.WindowInsets.Type.statusBars())
        controller?.show(android.view.WindowInsets.Type.navigationBars())
        controller?.systemBarsBehavior =
            android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

}
