/*
 * Hosts a NewsAiFragment inside the toolbar activity base, with a title from resources and the
 * bottom bar shown. After the base onCreate has run, the action button, if the base supplies one,
 * opens the add-card flow for NewsReporterProvider in this app's package.
 */
package com.taltato.hearthstone.news.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.ui.base.ToolbarFragmentActivity
import com.taltato.hearthstone.R
import com.taltato.hearthstone.news.provider.NewsReporterProvider
import app.device.AppIntents
import news.NewsAiFragment

/**
 * News AI Detail Activity
 */
class NewsAiDetailActivity : ToolbarFragmentActivity() {

    override fun createFragment(): Fragment {
        return NewsAiFragment()
    }

    override fun getToolbarTitle(): String {
        return resources.getString(R.string.intelligence_detail_news_title)
    }

    override fun shouldShowBottomBar(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set up the action button click listener
        getActionButton()?.setOnClickListener { openNewsReporterWidget(it) }
    }

    private fun openNewsReporterWidget(v: View) {
        // The provider is passed by its class name together with this activity's package name, so
        // the add-card flow targets this app's own provider.
        AppIntents.startAddCardActivity(
            this@NewsAiDetailActivity,
            packageName,
            NewsReporterProvider::class.java.name
        )
    }
}
