/*
 * Configuration screen that lets the user reorder the cards of one scrollable widget instance. It
 * reads the widget id from the intent, loads the stored order once, maps it to WidgetChoice items
 * and shows them in a RecyclerView whose rows can be dragged. Because this activity is the
 * GptSettingListener, each reorder calls onTalteLinChanged. That saves the order, updates the
 * orders field, then rebuilds the widget off the main thread and pushes the update. onPause
 * reports whatever is held in orders to the event tracker.
 */
package com.taltato.hearthstone.chatgpt.ui

import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.cardbind.CardWidgetManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.taltato.hearthstone.R
import com.taltato.hearthstone.chatgpt.provider.GPTScrollableProvider
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.TitleTypefaceHelper
import app.widget.gpt.CardType
import app.widget.gpt.GptEventTracker
import app.widget.gpt.GptUtils
import taltelin.TalteLinRepository
import taltelin.WidgetChoice
import taltelin.DragCallback
import taltelin.GptSettingListener
import gptui.CardAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 *  用于处理多成员卡片Gpt的配置界面
 */
class GPTScrollableConfigureActivity : FragmentActivity(), GptSettingListener {
    //控件及视图属性
    private var recyclerView: RecyclerView? = null
    private lateinit var adapter: CardAdapter
    private lateinit var itemTouchHelper: ItemTouchHelper
    private var appBarLayoutParams: AppBarLayout.LayoutParams? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var appBar: AppBarLayout? = null

    //逻辑所需数据
    private var widgetId = WIDGET_ID_INVALID
    /**
     * Last known order of card type indexes; it stays empty until loadCards finishes, so a pause
     * before loading reports an empty list.
     */
    private var orders: List<Int> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setStatusBarColor(
            ResourcesCompat.getColor(resources, android.R.color.transparent, null)
        )

        // Set first, so that every exit path, including the early finish below, reports
        // cancellation to the caller.
        setResult(RESULT_CANCELED)

        setContentView(R.layout.activity_gpt_scrollable_configure)

        widgetId = getIntent().getIntExtra(
            "widget_id",
            WIDGET_ID_INVALID
        )
        // -1 marks a missing extra; without a widget id nothing can be loaded or saved.
        if (this.widgetId == WIDGET_ID_INVALID) {
            finish()
            // finish() only schedules the close, so logging after it still runs; the return stops
            // the rest of the setup.
            CardLabLogger.errorTagged("GPTScrollableConfigureActivity","Can not found the widgetId from the given intent.")
            return
        }

        findAppBarViews()
        setUpToolbar()

        //拉取数据、设置RecyclerView
        lifecycleScope.launch { loadCards() }
    }

    private fun setUpToolbar(): Unit {
        val activity = this
        setActionBar(activity.findViewById(R.id.action_bar))


        val actionBar =activity.getActionBar()
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        if (collapsingToolbarLayout != null) TitleTypefaceHelper.applyCollapsingTitleStyle(collapsingToolbarLayout)
    }

    private fun findAppBarViews() {
        appBar = findViewById<AppBarLayout>(R.id.app_bar)

        collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        // Nullable cast, so a missing toolbar leaves the params null instead of throwing.
        appBarLayoutParams = collapsingToolbar?.layoutParams as AppBarLayout.LayoutParams?

    }

    private suspend fun loadCards() {
        recyclerView = findViewById<RecyclerView>(R.id.rv_scrollable).apply { setHasFixedSize(true) }

        // first() takes only the order stored at this moment; each stored int indexes
        // CardType.values(), so [2, 0] yields the third and then the first card type.
        val choices = TalteLinRepository.observeCardOrder(this, widgetId).first()
            .map { type ->
                GptUtils.createWidgetChoice(
                    this,
                    this,
                    CardType.values()[type],
                    widgetId
                )
            }

        orders = choices.map { widgetChoice -> widgetChoice.type }

        adapter =
            CardAdapter(
                this, choices, this
            )

        val callback = DragCallback(adapter)
        itemTouchHelper = ItemTouchHelper(callback)
        // DragCallback gets the adapter so that drag moves can reorder the adapter's list.
        itemTouchHelper.attachToRecyclerView(recyclerView)

        recyclerView?.adapter = adapter;

    }

    private suspend fun applyOrders(orders: ArrayList<Int>) {
        // Runs on the IO dispatcher because it reads the widget's stored bundle and builds and
        // pushes the widget update.
        withContext(Dispatchers.IO) {
            val appContext = applicationContext
            val cardWidgetManager = CardWidgetManager.obtain(appContext)
            // The widget's existing extras are passed into buildWidget along with the new order.
            val extras = cardWidgetManager.getWidgetBundle(widgetId)
            val info = GPTScrollableProvider
                .buildWidget(
                    appContext,
                    orders,
                    widgetId,
                    extras
                )
            cardWidgetManager.pushAppWidgetUpdate(widgetId, info.json)
            CardLabLogger.infoTagged(
                "GPTScrollableConfigureActivity",
                "Widget id $widgetId order changed, begin update card info. orders: $orders"
            )
        }
    }

    /**
     *  向GptSettingsRepository及Widget卡片更新数据
     */
    override fun onTalteLinChanged(gptSetting: MutableList<WidgetChoice>) {
        lifecycleScope
            .launch {
                val orders = ArrayList<Int>(gptSetting.size)
                for (choice in gptSetting) {
                    orders.add(choice.type)
                }
                // The order is persisted before the widget is rebuilt, so the saved order and the
                // pushed order match.
                TalteLinRepository.saveCardOrder(this@GPTScrollableConfigureActivity, orders, this@GPTScrollableConfigureActivity.widgetId)
                this@GPTScrollableConfigureActivity.orders = gptSetting.map { choice -> choice.type }
                // A new list copy is passed, so the IO work gets its own list instead of the
                // orders field itself.
                this@GPTScrollableConfigureActivity.applyOrders(ArrayList<Int>(this@GPTScrollableConfigureActivity.orders))
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow goes through the back dispatcher, so it behaves the same as a
            // back press.
            this.onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // The tracking coroutine is launched on every pause, so each time the user leaves the
        // screen the current order is reported.
        lifecycleScope
            .launch {
                GptEventTracker.trackMultiWidgetOrder(
                    this@GPTScrollableConfigureActivity.widgetId,
                    ArrayList<Number>(this@GPTScrollableConfigureActivity.orders)
                )
            }
    }

    companion object {
        private const val WIDGET_ID_INVALID = -1
    }
}
