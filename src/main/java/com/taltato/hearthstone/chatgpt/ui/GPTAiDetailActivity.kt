/*
 * Hosts a DetailFragment inside the toolbar activity shell and shows or hides a container
 * depending on whether the ChatGPT package has a launch intent. Visibility is set in onCreate and
 * again in onResume, and the action button is wired to the companion handler, which checks again
 * at click time. If the app is present, the handler starts the add-card flow for
 * GPTScrollableProvider; if not, it opens the market page for that package.
 */
package com.taltato.hearthstone.chatgpt.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.ui.base.ToolbarFragmentActivity
import com.taltato.hearthstone.R
import com.taltato.hearthstone.chatgpt.provider.GPTScrollableProvider
import app.device.AppIntents
import gptui.DetailFragment

class GPTAiDetailActivity : ToolbarFragmentActivity() {

    override fun createFragment(): Fragment = DetailFragment()

    override fun getToolbarTitle(): String =
        getResources().getString(R.string.intelligence_detail_chatgpt_title)

    override fun shouldShowBottomBar(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        containerView?.visibility = if (this.isChatGptInstalled()) View.VISIBLE else View.GONE
        actionButton?.setOnClickListener { view -> GPTAiDetailActivity.onChatGptButtonClick(this@GPTAiDetailActivity, view) }
    }

    override fun onResume() {
        super.onResume()
        // Checked again on each resume because the app may have been installed or removed while
        // this screen was in the background.
        containerView?.visibility = if (this.isChatGptInstalled()) View.VISIBLE else View.GONE
    }

    private fun isChatGptInstalled(): Boolean {
        // The app counts as installed only if a launch intent can be resolved for its package.
        return AppIntents.getLaunchIntent(this, "com.openai.chatgpt") != null
    }

    companion object {
        private fun onChatGptButtonClick(activity: GPTAiDetailActivity, view: View) {
            val pkg = "com.openai.chatgpt"
            // Checked at click time, so the button behaves correctly even if the install state
            // changed after the last onResume.
            if (activity.isChatGptInstalled()) {
                AppIntents.startAddCardActivity(
                    activity,
                    activity.getPackageName(),
                    GPTScrollableProvider::class.java.getName()
                )
            } else {
                AppIntents.startMarket(activity, pkg)
            }
        }
    }
}
