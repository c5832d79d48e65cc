/*
 * Lets the user choose news categories for one news reporter widget, named by the widget_id extra,
 * and reports back to the caller through the activity result. onCreate marks the result as
 * cancelled and builds the toolbar. It then runs one coroutine that checks terms agreement and
 * binds the category list to the view model's flow. Taps only toggle selection in the view model.
 * Nothing reaches PodcastRepository until onPause, which compares the stored selection with the
 * view model's and writes every category only when the selected ids differ.
 */
package com.taltato.hearthstone.news.ui

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toolbar
import androidx.activity.viewModels
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.taltato.common.widgets.recyclerview.TouchSelectRecyclerView
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.TitleTypefaceHelper
import com.taltato.news_service.bean.NewsCategory
import com.taltato.news_service.database.PodcastRepository
import ui.dialog.AgreementDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import news.NewsCategoryViewModel
import app.branotra.NewsCategoryStore
import app.shell.SystemBarUtils
import theme.ThemeUtils
import news.widget.tracking.WidgetEventTracker
import news.util.NewsUtil

/**
 * Activity for news reporter configuration
 */
class NewsReporterSettingActivity : FragmentActivity() {
    private var categoryRecyclerView: TouchSelectRecyclerView? = null
    private var categoryAdapter: NewsCategoryAdapter? = null
    /**
     * The value -1 means no id was supplied, and onCreate finishes on it.
     */
    private var widgetId: Int = -1
    private val viewModel: NewsCategoryViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = ResourcesCompat.getColor(resources, android.R.color.transparent, null)

        // This is set first so that any early exit returns RESULT_CANCELED to the caller: a
        // missing id, declined terms, or a back press before agreeing.
        setResult(RESULT_CANCELED) // Empty result has been set for the origin caller.
        setContentView(R.layout.activity_news_reporter_setting)
        widgetId = intent.getIntExtra("widget_id", -1)
        // finish() does not end onCreate, so the return is what skips the toolbar and list setup.
        if (widgetId == -1) {
            finish()
            CardLabLogger.e(TAG, "Can not found the widgetId from the given intent.")
            return
        }
        setupToolbar()
        // The view model is attached before the coroutine below reads categoriesFlow from it.
        viewModel.attach(this)

        // checkTermsAgreed returns once the dialog is shown, not when it is answered, so the list
        // is built under the open dialog. initCategoryList then suspends in collectLatest for as
        // long as lifecycleScope lives, so code placed after it here would not run.
        lifecycleScope.launch {
            checkTermsAgreed()
            initCategoryList()
        }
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

    override fun onPause() {
        super.onPause()
        // This runs on IO without holding up the pause, and it reads the view model's state at the
        // moment the coroutine runs.
        lifecycleScope.launch(Dispatchers.IO) {
            // Save settings
            val originSelectIds = PodcastRepository.loadCategories(this@NewsReporterSettingActivity).filter { it.isSelected }.map { it.categoryId }
            val newCategories = viewModel.currentCategories()
            val newSelectedIds = viewModel.currentCategories().filter { it.isSelected }.map { it.categoryId }

            // Order is ignored here. Stored [3,5] against current [5,3] gives false, so nothing is
            // written. Stored [3] against current [3,7] differ in size, so the save runs.
            if (compareCategoryIds(originSelectIds, newSelectedIds)) {
                // Every category is written, not only the toggled ones, so deselections are stored
                // too.
                viewModel.currentCategories().forEach { category ->
                    PodcastRepository.updateCategory(this@NewsReporterSettingActivity, category)
                }
                // Track genre change on metrics.
                WidgetEventTracker.trackGenres(this@NewsReporterSettingActivity, widgetId, newCategories)

                // Falls back to today's date when there is no current podcast value, then clears
                // the refresh flag for that date.
                val currentDate = PodcastRepository.getCurrentPodcastValue()?.date ?: NewsUtil.todayDate()
                PodcastRepository.updatePodcastRefreshFlag(this@NewsReporterSettingActivity, currentDate, false)
            }
        }
    }

    /**
     * Returns true when the sizes differ or when some id of list1 is absent from list2. Two empty
     * lists give false.
     */
    private fun compareCategoryIds(list1: List<Int>, list2: List<Int>): Boolean {
        if (list1.size != list2.size) {
            return true
        }
        for (id in list1) {
            if (!list2.contains(id)) {
                return true
            }
        }
        return false
    }

    /**
     * If agreement is already stored, the result becomes OK at once. Otherwise the dialog's answer
     * is handled by onTermsResult.
     */
    private suspend fun checkTermsAgreed() {
        if (!NewsCategoryStore.isTermsAgreed(this)) {
            CardLabLogger.d(TAG, "User must agree terms first!")
            showTermsDialog(this) { result: Boolean ->
                onTermsResult(result)
            }
        } else {
            setResult(RESULT_OK)
        }
    }

    private fun onTermsResult(result: Boolean) {
        // The store write runs in its own coroutine and is not awaited before finish() is called
        // below.
        lifecycleScope.launch {
            NewsCategoryStore.setTermsAgreed(this@NewsReporterSettingActivity, result)
        }
        if (!result) {
            setResult(RESULT_CANCELED)
            finish()
        } else {
            setResult(RESULT_OK)
        }
    }

    @Suppress("DEPRECATION")
    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.action_bar)
        setActionBar(toolbar)
        // The home button set up here is handled in onOptionsItemSelected as a back press.
        actionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
            setBackgroundDrawable(null)
        }
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.let {
            TitleTypefaceHelper.applyCollapsingTitleStyle(it)
        }
        SystemBarUtils.attachInsetListener(this, findViewById<CoordinatorLayout>(R.id.content_parent))
    }

    private suspend fun initCategoryList() {
        categoryRecyclerView = findViewById(R.id.rv_news_category)
        // The selector lambda returns true for every call.
        categoryRecyclerView?.setTouchSelector(TouchSelectRecyclerView.TouchSelector { true })
        val adapter = NewsCategoryAdapter(
            this,
            this,
            viewModel,
            NewsCategoryAdapter.CategoryClickListener { category: NewsCategory ->
                onCategoryClick(category)
            }
        )
        categoryRecyclerView?.adapter = adapter
        categoryAdapter = adapter

        // Each emission redraws the whole list, because the adapter is given the view model and is
        // only told that its data changed. A newer emission cancels the handling of an older one.
        viewModel.categoriesFlow().collectLatest {
            CardLabLogger.d(TAG, "categories collectLatest: $it")
            categoryAdapter?.notifyDataSetChanged()
        }
    }

    private fun onCategoryClick(category: NewsCategory) {
        CardLabLogger.d(TAG, "categories onClick: $category")
        // This only flips the flag in the view model. The flow's emission refreshes the list, and
        // persistence waits for onPause.
        viewModel.setCategorySelected(category.categoryId, !category.isSelected)
    }

    private fun showTermsDialog(context: Context, onConfirmResult: ((Boolean) -> Unit)) {
        val dialog = AgreementDialog(
            context,
            R.style.LightDialogTheme
        )
        val privacySlogan = context.getString(R.string.news_reporter_terms_content1_placeholder)
        val policySlogan = context.getString(R.string.news_reporter_terms_content2_placeholder)
        // The first page is chosen by dark mode, while the policy page is the same in both themes.
        val privacyUrl = if (ThemeUtils.isDarkMode(context)) {
            "https://provision.vendor.example/news_reporter_widget/dark.html"
        } else {
            "https://provision.vendor.example/news_reporter_widget/light.html"
        }
        val policyUrl = "https://www.vendor.example/pages/privacy-policy"
        val term1 = context.getString(R.string.news_reporter_terms_content1, privacySlogan)
        val term2 = context.getString(R.string.news_reporter_terms_content2, policySlogan)
        dialog.apply {
            setTitleResId(R.string.news_reporter_config_terms_title)
            // Each slogan is embedded in its term and is also passed paired with its page.
            setContentText("$term1\n\n$term2", Pair(privacySlogan, privacyUrl), Pair(policySlogan, policyUrl))
            setResultListener { confirmed ->
                onConfirmResult(confirmed)
            }
            show()
        }
    }

    companion object {
        private const val TAG = "NewsReporterSettingActivity"
    }
}
