/*
 * Shows the pedometer settings screen with a collapsing toolbar and an app bar that cannot be
 * dragged. A hidden debug panel holds buttons that call StepSyncScheduler with the widget id taken
 * from the launching intent. The panel is revealed by tapping the title, but only when both the
 * logger's debug flag and a system property allow it. Every time the screen resumes, all pedometer
 * widgets are refreshed.
 */
package com.taltato.hearthstone.pedometer

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import app.pedometer.sync.StepSyncScheduler
import app.pedometer2.PedometerCenter
import app.shell.SystemBarUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.ReflectUtils
import com.taltato.hearthstone.common.TitleTypefaceHelper

class PedometerSettingsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBarUtils.applyEdgeToEdge(this)
        setContentView(R.layout.activity_pedometer_settings)
        setupAppBar()
        setupToolbar()

        // Without a "widget_id" extra this is -1, and that value is passed unchanged to every
        // scheduler call below.
        val widgetId = intent.getIntExtra("widget_id", -1)

        // The safe call attaches each listener only when that button exists in the inflated
        // layout.
        findViewById<Button>(R.id.test_add_steps)?.setOnClickListener {
            StepSyncScheduler.saveStepsWithOffset(applicationContext, widgetId)
        }
        findViewById<Button>(R.id.clear_steps)?.setOnClickListener {
            StepSyncScheduler.saveDailySteps(applicationContext, widgetId)
        }
        findViewById<Button>(R.id.test_add_steps_999)?.setOnClickListener {
            StepSyncScheduler.saveSteps(applicationContext, widgetId)
        }
        findViewById<Button>(R.id.test_modify_push_interval)?.setOnClickListener {
            StepSyncScheduler.scheduleRetry()
        }
        findViewById<Button>(R.id.test_reset_complete_animation)?.setOnClickListener {
            StepSyncScheduler.clearSyncFlag(applicationContext)
        }
        findViewById<Button>(R.id.share_widget_perform_complete_anim)?.setOnClickListener {
            StepSyncScheduler.saveAndNotify(applicationContext, widgetId)
        }
    }

    /**
     * Counts title taps for this activity instance. It is reset only after a successful reveal,
     * and a new instance starts again at 0.
     */
    private var tapCount = 0

    private fun setupAppBar() {
        findViewById<AppBarLayout>(R.id.app_bar)?.let { appBar ->
            val params = appBar.layoutParams as CoordinatorLayout.LayoutParams
            // The app bar cannot be dragged directly
            params.behavior = AppBarLayout.Behavior().apply {
                setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
                    override fun canDrag(appBarLayout: AppBarLayout): Boolean = false
                })
            }
        }
    }

    private fun setupToolbar() {
        // This is the platform Toolbar set through setActionBar, so the bar is read back with
        // getActionBar rather than an AndroidX support bar.
        setActionBar(findViewById<Toolbar>(R.id.action_bar))
        getActionBar()?.setDisplayHomeAsUpEnabled(true)
        getActionBar()?.title = resources.getString(R.string.pedometer_title)
        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        if (collapsingToolbar != null) {
            TitleTypefaceHelper.applyCollapsingTitleStyle(collapsingToolbar)
        }
        val debugLayout = findViewById<ConstraintLayout>(R.id.debug_layout)
        // The property is read once by reflection during setup. A non-String result or any value
        // other than "1" counts as disabled, and the result is fixed for the listener below.
        val isDebugMode = (ReflectUtils.forName("android.os.SystemProperties")
            .method("get", String::class.java)
            .invoke(null, "ro.boot.ntdebug") as? String) == "1"
        // Title taps reach the counter only through this listener, so if the collapsing toolbar is
        // missing, the debug panel cannot be shown.
        collapsingToolbar?.setOnClickListener {
            onTitleTapped(debugLayout, isDebugMode)
        }
    }

    // Six taps on the title reveal the debug controls when debugging is enabled
    private fun onTitleTapped(debugLayout: ConstraintLayout?, debugEnabled: Boolean) {
        tapCount++
        if (tapCount == 6 && CardLabLogger.isDebugEnabled && debugEnabled) {
            debugLayout?.visibility = View.VISIBLE
            tapCount = 0
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // The home arrow goes through the back dispatcher, so it acts like a system back
            // press, including any registered back callbacks.
            onBackPressedDispatcher.onBackPressed()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including when returning from another screen, not only on first
        // display.
        PedometerCenter.refreshAllWidgets()
    }

    companion object
}
