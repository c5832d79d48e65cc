package com.taltato.hearthstone.common

import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    private var actionBar: ActionBar? = null
    protected fun setupActionBar() {
        // If there is no support action bar, actionBar stays null and the calls inside apply are skipped.
        actionBar = supportActionBar.also {
            it?.apply {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowTitleEnabled(false)
                setHomeAsUpIndicator(null)
            }
        }
    }

    /**
     * Not called from onCreate, so subclasses must call it themselves. Other systemUiVisibility
     * flags are kept.
     */
    fun applyNightModeSystemUi() {
        val configuration = resources.configuration
        // Only UI_MODE_NIGHT_NO counts as light, so UI_MODE_NIGHT_UNDEFINED is treated like night
        // mode.
        val isLightMode = configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO
        val systemUiVisibility = window.decorView.systemUiVisibility
        // Modify the bit flag
        window.decorView.systemUiVisibility = if (isLightMode) {
            // Use dark status bar icons on a light background
            systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Use light status bar icons on a dark background
            systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActionBar()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The home item always returns true here, so super.onOptionsItemSelected is not
                // reached for it.
                onBackPressedDispatcher.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
