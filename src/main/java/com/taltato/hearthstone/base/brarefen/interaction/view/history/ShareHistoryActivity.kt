/*
 * Shows one widget's share history as a dialog fragment over an otherwise empty activity. onCreate
 * reads the widget id and widget type from the launching intent. On a fresh start, showFragment
 * asks FragmentRegistry for the fragment class registered under the widget type, builds it through
 * its no-argument constructor, hands it the widget id as an argument and shows it. If no fragment
 * can be built, the activity logs the problem and finishes itself.
 */
package com.taltato.hearthstone.base.brarefen.interaction.view.history

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.sharehistory.ShareHistoryBaseFragment
import app.util.DisplayHelpers
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.ReflectUtils
import fragment.registry.FragmentRegistry

class ShareHistoryActivity : AppCompatActivity() {

    private var widgetId: Int = 0
    private var historyFragment: ShareHistoryBaseFragment? = null
    private var widgetType = ""



    /**
     * Any throwable from the lookup or the constructor gives null, and so does a class that is not
     * a ShareHistoryBaseFragment, since the cast is the safe `as?`.
     */
    private fun findFragment(authority: String): ShareHistoryBaseFragment? {
        val fragment = try {
            val clazz = FragmentRegistry.findClass(authority)
            ReflectUtils.forClass(clazz).getConstructor().newInstance() as? ShareHistoryBaseFragment
        } catch (th: Throwable) {
            null
        }
        if (fragment == null) {
            CardLabLogger.debugTagged(
                "ShareHistoryActivity",
                "authority fragment not find, please register first."
            )
            // Without a fragment there is nothing to show, so the empty host activity closes
            // instead of staying on screen.
            finish()
        }
        return fragment
    }

    private fun readIntentExtras() {
        widgetId = intent.getIntExtra("key_widget_id", 0)
        widgetType = intent.getStringExtra("key_widget_type") ?: ""
        val shareImageId = intent.getStringExtra("key_share_image_id") ?: ""
        CardLabLogger.debugTagged(
            "ShareHistoryActivity",
            " widgetId:$widgetId, shareImageId:$shareImageId"
        )
    }

    private fun showFragment() {
        if (historyFragment == null) {
            // The fragment is built at most once per activity instance, and the widget id goes
            // into its arguments so the fragment can read it.
            historyFragment = findFragment(widgetType)?.apply {
                val bundle = Bundle()
                bundle.putInt("key_widget_id", this@ShareHistoryActivity.widgetId)
                arguments = bundle
            }
        }
        // This runs on every ON_START of the fragment: the dialog can be closed with back, but
        // touches outside it are ignored.
        historyFragment?.let { fragment ->
            fragment.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) {
                    fragment.dialog?.apply {
                        setCancelable(true)
                        setCanceledOnTouchOutside(false)
                    }
                }
            })
        }
        historyFragment?.show(
            supportFragmentManager,
            "ShareHistory"
        )
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { DisplayHelpers.withFontScaleReset(it) })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interaction)
        readIntentExtras()
        // After recreation the fragment manager restores the shown dialog fragment by itself, so
        // showing it again here would add a second copy.
        if (savedInstanceState == null) {
            showFragment()
        }

    }

    companion object
}
