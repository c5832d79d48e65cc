/*
 * Hosts the settings screen for one widget. onCreate reads the widget id from the launching
 * intent; without one it cancels and finishes, otherwise it gets the data source and config
 * callbacks for that id, then sets up views, toolbar and the settings fragment in that order. The
 * result is set to OK first, so any normal exit reports success and only the missing-id path
 * reports canceled. The widget id is the state shared by these steps: it is passed to the fragment
 * as an argument and used in onDestroy to drop that widget's cache.
 */
package app.photo.ui

import android.app.ActionBar
import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import app.photo.ConfigCallbacks
import app.photo.PhotoDataSource
import app.photo.PhotoManagerImpl
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.TitleTypefaceHelper
import com.taltato.hearthstone.photo.ui.PhotoSettingFragment

abstract class PhotoConfigureActivity : FragmentActivity() {
    companion object {
        private const val TAG = "PhotoConfigureActivity"
        private const val EXTRA_KEY_WIDGET_ID = "widget_id"
    }

    private var photoStore: PhotoDataSource? = null
    private var widgetConfig: ConfigCallbacks? =null
    /**
     * -1 means no widget. getIntExtra also returns -1 when the extra is missing, so a missing
     * extra and an explicit -1 both take the cancel path.
     */
    private var widgetId = -1

    private var appBar: AppBarLayout? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var collapsingParams: AppBarLayout.LayoutParams? = null


    protected override fun onCreate(savedInstanceState: Bundle?) {
        getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent))
        super.onCreate(savedInstanceState)
        // Set before any other work so that back, up or finish from the fragment all report
        // success unless the missing-id branch overrides it.
        setResult(Activity.RESULT_OK)
        setContentView(R.layout.activity_photo_setting)
        widgetId = getIntent().getIntExtra(EXTRA_KEY_WIDGET_ID, -1)
        if (widgetId == -1) {
            setResult(Activity.RESULT_CANCELED)
            // The return skips all later setup, so on this path photoStore, widgetConfig and the
            // view fields stay null.
            finish()
            AppLogger.e(TAG, "Can not found the widgetId from the given intent.")
            return
        }

        photoStore = PhotoManagerImpl.getInstance(this@PhotoConfigureActivity, widgetId)
        widgetConfig = PhotoManagerImpl.getInstance(this@PhotoConfigureActivity, widgetId)

        findViews()
        setupToolbar()
        // Runs after the content view is set because the fragment is placed into the
        // photos_settings_fragment container from that layout.
        addSettingsFragment()
    }

    protected override fun onDestroy() {
        // onDestroy also runs after the early finish in onCreate; there widgetConfig is null and
        // the null-aware call skips cache removal.
        widgetConfig?.removeCache(widgetId)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item is the up arrow enabled in setupToolbar; it goes through the back
        // dispatcher so it behaves exactly like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupToolbar() {
        setActionBar(findViewById<Toolbar>(R.id.action_bar))

        val actionBar: ActionBar? = getActionBar()
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        if (collapsingToolbar != null) {
            collapsingToolbar?.let { TitleTypefaceHelper.applyCollapsingTitleStyle(it) }
        }
    }

    private fun findViews() {
        appBar = findViewById<AppBarLayout>(R.id.app_bar)
        collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        // The cast to AppBarLayout.LayoutParams is only tried when the collapsing toolbar exists
        // in the layout.
        if (collapsingToolbar != null) collapsingParams = collapsingToolbar?.getLayoutParams() as AppBarLayout.LayoutParams?
    }

    private fun addSettingsFragment() {
        // After recreation the fragment manager restores the tagged fragment itself, so this check
        // stops a second copy from being added.
        if (supportFragmentManager.findFragmentByTag("config_fragment") == null)  {
            val fragment: PhotoSettingFragment =  PhotoSettingFragment()

            val arguments = Bundle()
            // Stored under the same key the activity read from its intent, so the fragment
            // receives the same widget id.
            arguments.putInt(EXTRA_KEY_WIDGET_ID, this@PhotoConfigureActivity.widgetId)
            fragment.setArguments(arguments)

            supportFragmentManager.beginTransaction().replace(R.id.photos_settings_fragment, fragment, "config_fragment").commit()
        }
    }


}
