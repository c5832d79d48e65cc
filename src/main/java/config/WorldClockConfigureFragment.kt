/*
 * Shows and changes the world clock setting of one widget, which is either system time or a chosen
 * city. The view model loads the stored setting, and its flow feeds showSetting, which checks one
 * of the two radio rows and caches the setting. Row clicks and the city search result build a new
 * setting and hand it to applySetting. applySetting shows the setting at once, saves it through
 * ClockSettingRepository, then rebuilds the widget's card and pushes its JSON through
 * CardWidgetManager.
 */
package config

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.IntentCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceFragmentCompat
import app.cardbind.CardWidgetManager
import app.clock.model.WorldClockSetting
import app.clock.repo.ClockSettingRepository
import clock.city.CityViewModel
import com.taltato.hearthstone.R
import com.taltato.hearthstone.clock.bean.City
import com.taltato.hearthstone.clock.provider.WorldWidgetProvider
import com.taltato.hearthstone.clock.ui.CitySearchActivity
import com.taltato.hearthstone.clock.ui.RadioSettingPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppDispatchers

/**
 * World clock settings of one widget (argument widget_id): system time or a city picked in
 * CitySearchActivity. A choice is saved and pushed to the card at once.
 */
class WorldClockConfigureFragment : PreferenceFragmentCompat() {
    /**
     * Stays -1 until onCreatePreferences reads the widget_id argument, and is also -1 when that
     * argument is absent.
     */
    private var widgetId = -1
    /**
     * The last setting shown. The click handlers read selectedCity from it, so it starts as system
     * time with no city until the view model emits.
     */
    private var setting = WorldClockSetting(true, null)
    private var systemTimePreference: RadioSettingPreference? = null
    private var cityPreference: RadioSettingPreference? = null
    private val viewModel: CityViewModel by viewModels()

    /**
     * Registered while the fragment is being constructed, since registerForActivityResult must be
     * called before the fragment is created.
     */
    private val cityPicker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val city = result.data?.let { IntentCompat.getParcelableExtra(it, "city_picker", City::class.java) }
            // A cancelled search, or a result without the city_picker extra, leaves the setting as
            // it was.
            if (result.resultCode == Activity.RESULT_OK && city != null) {
                applySetting(WorldClockSetting(false, city))
            }
        }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.widget_setting_preferences, rootKey)
        widgetId = arguments?.getInt("widget_id", -1) ?: -1
        systemTimePreference = findPreference(KEY_SYSTEM_TIME)
        cityPreference = findPreference(KEY_CITY)
        systemTimePreference?.setOnPreferenceClickListener {
            // The picked city is kept, so the city row can be chosen again without searching.
            applySetting(WorldClockSetting(true, setting.selectedCity))
            true
        }
        cityPreference?.setOnPreferenceClickListener {
            val city = setting.selectedCity
            // With no city kept yet, the row opens the search; otherwise it switches back to the
            // kept city without searching again.
            if (city == null) openCityPicker() else applySetting(WorldClockSetting(false, city))
            true
        }
        // The icon always opens the search, so a kept city can be replaced.
        cityPreference?.setIconClickListener { openCityPicker() }
        viewModel.refresh(requireContext(), widgetId)
        // The collector runs in the fragment's lifecycleScope and stops when the fragment is
        // destroyed.
        lifecycleScope.launch {
            viewModel.stateFlow.collect { showSetting(it) }
        }
    }

    private fun openCityPicker() {
        cityPicker.launch(Intent(requireContext(), CitySearchActivity::class.java))
    }

    private fun showSetting(newSetting: WorldClockSetting) {
        setting = newSetting
        systemTimePreference?.setChecked(newSetting.isSystemTime)
        cityPreference?.setChecked(!newSetting.isSystemTime)
        cityPreference?.setSubTitle(newSetting.selectedCity?.city ?: "")
    }

    private fun applySetting(newSetting: WorldClockSetting) {
        showSetting(newSetting)
        // The context is read before launching, because requireContext throws once the fragment is
        // detached; the coroutine holds only the application context.
        val appContext = requireContext().applicationContext
        val id = widgetId
        // The application scope lets the save and the push finish after the screen closes.
        AppDispatchers.applicationScope().launch {
            // The setting is saved before the card is rebuilt, and the card is built from
            // newSetting itself rather than read back from storage.
            ClockSettingRepository.saveConfig(appContext, id, newSetting)
            withContext(Dispatchers.IO) {
                val manager = CardWidgetManager.obtain(appContext)
                val options = manager.getWidgetBundle(id)
                val card = WorldWidgetProvider.buildWidget(appContext, appContext.packageName, id, options, newSetting)
                manager.pushAppWidgetUpdate(id, card.json)
            }
        }
    }

    companion object {
        private const val KEY_SYSTEM_TIME = "world_clock_system_time"
        private const val KEY_CITY = "world_clock_city"
    }
}
