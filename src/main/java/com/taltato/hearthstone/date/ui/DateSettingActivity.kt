/*
 * Hosts a widget configuration screen: onCreate reads the widget id from the launching intent,
 * sets the content layout, then installs the toolbar and a DateSettingFragment that gets the id as
 * its "widget_id" argument. The status bar is made transparent, and its icon shade follows the
 * night-mode bits of the current configuration. The result is set to RESULT_OK before any setup
 * runs. Toolbar and fragment setup must come after setContentView, because both look up views in
 * the inflated layout.
 */
package com.taltato.hearthstone.date.ui

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.TitleTypefaceHelper

class DateSettingActivity : FragmentActivity() {

    companion object {
        private const val CONFIG_FRAGMENT_TAG = "config_fragment"
    }

    /**
     * Stays -1 when the launching intent has no "widget_id" extra, and that -1 is passed on to the
     * fragment.
     */
    private var widgetId = -1

    private fun initToolbar() {
        setActionBar(findViewById(R.id.action_bar))
        actionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.let {
            TitleTypefaceHelper.applyCollapsingTitleStyle(it)
        }
    }

    private fun addConfigFragment() {
        // The tag lookup stops a second fragment from being added when the activity is recreated
        // and the fragment manager has already restored the earlier one.
        if (supportFragmentManager.findFragmentByTag(CONFIG_FRAGMENT_TAG) == null) {
            val fragment = DateSettingFragment().apply {
                arguments = Bundle().apply {
                    putInt("widget_id", widgetId)
                }
            }
            supportFragmentManager.beginTransaction().add(R.id.content_frame, fragment, CONFIG_FRAGMENT_TAG).commit()
        }
    }

    private fun updateSystemUiForNightMode() {
        // Any night value other than NIGHT_NO, including an undefined one, counts as dark.
        val isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) !=
            Configuration.UI_MODE_NIGHT_NO

        window.decorView.apply {
            var flags = systemUiVisibility
            flags = if (isDarkMode) {
                // 深色模式：白色图标
                flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            } else {
                // 浅色模式：黑色图标
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            systemUiVisibility = flags
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.run {
            statusBarColor = resources.getColor(android.R.color.transparent)
        }
        super.onCreate(savedInstanceState)
        updateSystemUiForNightMode()
        setResult(Activity.RESULT_OK)
        widgetId = intent.getIntExtra("widget_id", -1)
        setContentView(R.layout.activity_date_configure)

        initToolbar()
        addConfigFragment()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
