/*
 * Lets the user pick one of two analog clock styles for the home-screen widget whose id arrives in
 * the intent. On create it collects the widget's stored style from the repository for up to two
 * seconds. A click on a style container launches work in an application-wide scope, so it keeps
 * running after the activity finishes at once. A changed style rebuilds and pushes the widget's
 * views, saves the style and records a tracking event; picking the current style only records the
 * event.
 */
package com.taltato.hearthstone.clock.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.clock.repo.ClockSettingRepository
import com.taltato.hearthstone.R
import com.taltato.hearthstone.clock.provider.AnalogWidgetProvider
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.TitleTypefaceHelper
import app.widget.ClockEventTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import app.cardbind.CardWidgetManager
import unnamed.AppDispatchers
import java.util.Locale

class AnalogClockConfigureActivity : AppCompatActivity() {
    /**
     * The value -1 means no id; onCreate finishes when the extra is absent.
     */
    private var widgetId = -1
    private lateinit var scaleStyleContainer: ViewGroup
    private lateinit var boldStyleContainer: ViewGroup
    /**
     * Stays -1 until the flow emits, so a click before then is always treated as a change of
     * style.
     */
    private var cardStyle = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancelled is set first so that leaving early, by back or by a missing id, reports no
        // configuration; only a style click switches it to OK.
        setResult(Activity.RESULT_CANCELED)
        setContentView(R.layout.activity_analog_clock_configure)

        widgetId = intent.getIntExtra("widget_id", -1)
        if (widgetId == -1) {
            finish()
            CardLabLogger.errorTagged(TAG, "Can not found the widgetId from the given intent.")
            return
        }
        CardLabLogger.debugTagged(TAG, "AEROP-1279 Locale.language : ${Locale.getDefault().language}")

        configureActionBar()
        scaleStyleContainer = findViewById(R.id.analog_clock_style_scale)
        boldStyleContainer = findViewById(R.id.analog_clock_style_bold)
        scaleStyleContainer.setOnClickListener {
            onClockSelected(it)
        }
        boldStyleContainer.setOnClickListener {
            onClockSelected(it)
        }

        // Reads the stored style of this widget, giving up after two seconds.
        lifecycleScope.launch {
            withTimeout(2000) {
                // Each emission overwrites cardStyle, so a click compares against the latest
                // stored value.
                ClockSettingRepository.observeStyle(this@AnalogClockConfigureActivity, widgetId).collect {
                    cardStyle = it
                    CardLabLogger.infoTagged(TAG, "Init analog card style = $cardStyle")
                }
            }
        }
        applyTitleFont()
    }

    private fun configureActionBar() {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowTitleEnabled(false)
            setHomeAsUpIndicator(null)
        }
    }

    private fun onClockSelected(view: View) {
        when(view.id) {
            R.id.analog_clock_style_scale -> {
                // The application scope is used instead of lifecycleScope because finish() below
                // destroys the activity before this coroutine completes.
                AppDispatchers.applicationScope().launch {
                    if (cardStyle == 1) {
                        persistStyle(1)
                        return@launch
                    }
                    // The widget is redrawn before the new style is saved.
                    updateWidgetCard(1)
                    ClockSettingRepository.saveStyle(this@AnalogClockConfigureActivity, 1, widgetId)
                    persistStyle(1)
                }
                setResult(Activity.RESULT_OK)
                finish()
            }
            R.id.analog_clock_style_bold -> {
                AppDispatchers.applicationScope().launch {
                    if (cardStyle == 2) {
                        // The tracked value differs from the stored one here: bold stores 2 but
                        // tracks 0, while scale stores and tracks 1. For example, choosing bold
                        // when cardStyle is 1 pushes style 2, saves 2 and tracks 0.
                        persistStyle(0)
                        return@launch
                    }
                    updateWidgetCard(2)
                    ClockSettingRepository.saveStyle(this@AnalogClockConfigureActivity, 2, widgetId)
                    persistStyle(0)
                }
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun applyTitleFont() {
        val title = findViewById<TextView>(R.id.setting_title)
        TitleTypefaceHelper.applyTitleStyle(title)
        title.text = TitleTypefaceHelper.toDisplayText(title.text.toString())
    }

    private fun persistStyle(style: Int) {
        // Launches its own coroutine, so callers do not wait for the tracking call.
        AppDispatchers.applicationScope().launch {
            ClockEventTracker.trackStyleSetting(widgetId, style)
        }
    }

    /**
     * On the IO dispatcher it reads the widget's current bundle, builds remote views for the
     * target style from it and pushes their JSON for this widget id.
     */
    private suspend fun updateWidgetCard(to: Int) {
        withContext(Dispatchers.IO) {
            val manager = CardWidgetManager.obtain(applicationContext)
            val initialBundle = manager.getWidgetBundle(widgetId)
            val info = AnalogWidgetProvider.buildRemoteViews(packageName, to, widgetId, initialBundle)
            manager.pushAppWidgetUpdate(widgetId, info.json)
            CardLabLogger.infoTagged(TAG, "Widget id $widgetId style changed, begin update card info.")
        }
    }

    companion object {
        private const val TAG = "AnalogClockConfigureActivity"
    }
}
