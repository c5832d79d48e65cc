/*
 * Hosts the screen-time settings screen. On creation it first sets the status bar icon colour for
 * the current night mode and reports RESULT_OK to the caller. It then inflates the layout,
 * installs the toolbar as the action bar and adds the settings fragment to the content frame. The
 * toolbar and the fragment container can only be found after setContentView, so that order must
 * stay. The home/up button is sent through the back dispatcher, so it acts like a system back
 * press.
 */
package com.taltato.hearthstone.screentime.ui

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.TitleTypefaceHelper
import screentime.ScreenTimeSettingFragment

class ScreenTimeSettingActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        updateStatusBarAppearance()
        // The result is set before any UI is built, so the caller receives RESULT_OK unless a
        // later call changes it.
        setResult(Activity.RESULT_OK)
        setContentView(R.layout.activity_screen_time_configure)
        initToolbar()
        showConfigFragment(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initToolbar() {
        setActionBar(findViewById<Toolbar>(R.id.action_bar))
        actionBar?.setDisplayHomeAsUpEnabled(true)
        val collapsingToolbar =
            findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        // The layout may not contain a collapsing toolbar, so the title styling is skipped when
        // the lookup returns null.
        if (collapsingToolbar != null) {
            TitleTypefaceHelper.applyCollapsingTitleStyle(collapsingToolbar)
        }
    }

    private fun showConfigFragment(savedInstanceState: Bundle?) {
        // The tag lookup stops a second fragment being added after recreation, because the
        // fragment manager restores the earlier one itself.
        if (supportFragmentManager.findFragmentByTag(TAG_CONFIG_FRAGMENT) == null) {
            val fragment = ScreenTimeSettingFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.content_frame, fragment, TAG_CONFIG_FRAGMENT)
                .commit()
        }
    }

    // Dark status bar icons in light mode, light icons otherwise
    private fun updateStatusBarAppearance() {
        // Only UI_MODE_NIGHT_NO counts as light, so an undefined night mode takes the else branch
        // and clears the light-icon flag.
        val isLightMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_NO
        val decorView = window.decorView
        var systemUiVisibility = decorView.systemUiVisibility

        systemUiVisibility = if (isLightMode) {
            systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }

        decorView.systemUiVisibility = systemUiVisibility
    }

    companion object {
        private const val TAG_CONFIG_FRAGMENT = "config_fragment"
    }
}
