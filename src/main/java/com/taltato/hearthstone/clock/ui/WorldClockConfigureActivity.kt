/*
 * Hosts the configuration screen for one world clock widget, identified by the widget_id extra of
 * the launching intent. onCreate checks that id, sets up the framework toolbar, and then adds
 * WorldClockConfigureFragment with the same id as its argument.
 */
package com.taltato.hearthstone.clock.ui

import config.WorldClockConfigureFragment
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.TitleTypefaceHelper

class WorldClockConfigureActivity : FragmentActivity() {
    companion object {
        private const val TAG = "WorldClockConfigureActivity"
        private const val CONFIG_FRAGMENT_TAG = "config_fragment"
    }

    private var widgetId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The result is OK by default, so leaving the screen normally reports success; only a
        // missing id switches it to RESULT_CANCELED.
        setResult(RESULT_OK)
        setContentView(R.layout.activity_world_clock_configure)
        widgetId = intent.getIntExtra(
            "widget_id",
            -1
        )
        // -1 is both the default of getIntExtra and the field's initial value, so it marks an
        // intent without widget_id; the screen then finishes without setting up a toolbar or
        // fragment.
        if (widgetId == -1
        ) {
            setResult(RESULT_CANCELED)
            finish()
            AppLogger.errorTagged(TAG, "Can not found the widgetId from the given intent.")
            return
        }
        setupToolbar()
        addConfigFragment(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun setupToolbar(){
        val toolbar = findViewById<Toolbar>(R.id.action_bar)
        setActionBar(toolbar)
        getActionBar()?.run {
            setDisplayHomeAsUpEnabled(true)
        }
        val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        collapsingToolbarLayout?.let {
            TitleTypefaceHelper.applyCollapsingTitleStyle(it)
        }
    }

    private fun addConfigFragment(savedInstanceState: Bundle?) {
        val fragmentManager = supportFragmentManager
        // When the activity is recreated, the fragment manager restores the fragment under
        // CONFIG_FRAGMENT_TAG, so a new one is added only when none exists, which avoids a
        // duplicate.
        val fragment = fragmentManager.findFragmentByTag(CONFIG_FRAGMENT_TAG)
        if (fragment == null) {
            val worldClockConfigureFragment = WorldClockConfigureFragment()
            val args = Bundle()
            args.apply {
                putInt("widget_id", widgetId)
            }
            worldClockConfigureFragment.arguments = args
            fragmentManager
                .beginTransaction()
                .add(R.id.content_frame, worldClockConfigureFragment, CONFIG_FRAGMENT_TAG)
                .commit()
        }
    }

}
