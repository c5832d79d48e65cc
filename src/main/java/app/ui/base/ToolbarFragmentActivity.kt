/*
 * A base activity that shows one fragment under a toolbar with an up arrow, with an optional
 * bottom bar below it. Subclasses supply the title, the fragment and whether the bar is shown.
 * onCreate draws edge-to-edge, inflates the layout, adds the fragment only on first creation, then
 * sets up the toolbar and scrolling. When the bottom bar is on, a scroll listener shows an
 * indicator while the content can still scroll down.
 */
package app.ui.base

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import com.taltato.hearthstone.R

/**
 *  页面基类
 */
abstract class ToolbarFragmentActivity : AppCompatActivity() {

    companion object {}

    /**
     * Read once, in setupToolbar during onCreate.
     */
    abstract fun getToolbarTitle(): String

    /**
     * The home item is the up arrow turned on in setupToolbar; tapping it finishes this activity,
     * and any other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Called only when there is no saved state; after recreation the fragment manager restores the
     * earlier fragment instead.
     */
    abstract fun createFragment(): Fragment


    /**
     * When this returns false, bottom_container keeps its layout visibility and no scroll listener
     * is attached.
     */
    abstract fun shouldShowBottomBar(): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 启用edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)


        setContentView(R.layout.activity_toolbar_fragment)
        // On recreation the fragment is already restored, so replacing it here would build a
        // second instance and lose the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                .beginTransaction()
                    .replace(
                        R.id.fragment_container,
                        createFragment()
                    )
                    .commit()
        }

        // Must come after setContentView, because the findViewById calls in the setup methods find
        // nothing before the layout is inflated.
        initViews()
    }

    private fun setupToolbar() {
        // 设置工具栏
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar must be set as the action bar first, or supportActionBar would not refer to
        // it when the title is set.
        setSupportActionBar(toolbar)

        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setTitle(getToolbarTitle())
        }
    }

    private fun setupScrollBehavior() {
        if (shouldShowBottomBar()) {
            findViewById<View>(R.id.bottom_container)?.visibility = View.VISIBLE

            val scrollIndicator = findViewById<View>(R.id.scroll_indicator)
            val scrollView = findViewById<View>(R.id.scroll_view)
            scrollView?.apply {
                // The bottom margin equals the bar height, so the end of the content sits above
                // the bar instead of under it.
                val bottomPadding = context.resources.getDimensionPixelSize(R.dimen.bottom_bar_height)
                // This cast only works when scroll_view is a direct child of a CoordinatorLayout.
                val params = layoutParams as CoordinatorLayout.LayoutParams
                params.bottomMargin = bottomPadding

                setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                    updateBottomVisibility(
                        scrollIndicator,
                        this,
                        v,
                        scrollX,
                        scrollY,
                        oldScrollX,
                        oldScrollY
                    )
                }
            }
        }
    }

    /**
     * Shows the indicator while the view can still scroll toward its end (direction 1 means down)
     * and removes it with GONE once the bottom is reached.
     */
    private fun updateBottomVisibility(
        scrollIndicator: View?,
        scrollView: View,
        v: View?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        // Layouts without a scroll_indicator skip the update.
        scrollIndicator ?: return
        val canScrollDown = scrollView.canScrollVertically(1)
        scrollIndicator.visibility = if (canScrollDown) View.VISIBLE else View.GONE
    }

    private fun initViews() {
        setupToolbar()
        setupScrollBehavior()
    }

    /**
     * Looked up again on each call rather than cached.
     */
    fun getActionButton(): Button = findViewById(R.id.action_button)

    fun getContainerView(): View = findViewById(R.id.bottom_container)

    // Kotlin callers also read these two as properties.
    val actionButton: Button @JvmName("actionButtonView") get() = getActionButton()
    /**
     * The JvmName overrides give these getters their own JVM names, which avoids a clash with
     * getActionButton and getContainerView, since both would otherwise compile to the same
     * signature.
     */
    val containerView: View @JvmName("containerViewValue") get() = getContainerView()
}
