/*
 * An activity that lets the user pick a text, voice or camera card for one widget, identified by
 * the "widget_id" intent extra. onCreate wires the three card views to onTypeSelected and briefly
 * collects the stored card type into cardType. A tap launches selectCardType on
 * AppDispatchers.appScope() and finishes the activity at once. That coroutine skips an unchanged
 * type; otherwise it rebuilds and pushes the card on the IO dispatcher, saves the ordinal and
 * sends a tracking event, all outside lifecycleScope.
 */
package com.taltato.hearthstone.chatgpt.ui

import app.cardbind.CardWidgetManager
import app.widget.gpt.CardType
import app.widget.gpt.GptEventTracker
import com.taltato.hearthstone.R
import com.taltato.hearthstone.chatgpt.provider.GPTStaticProvider
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.common.TitleTypefaceHelper
import taltelin.TalteLinRepository
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.AppDispatchers

class GPTStaticConfigureActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "GPTStaticConfigureActivity"
    }

    /**
     * Stays -1 when the intent has no "widget_id" extra, and onCreate then finishes early.
     */
    private var widgetId = -1
    /**
     * Holds the ordinal of the stored CardType, or -1 until observeCardType emits. No ordinal
     * equals -1, so a selection made before any emission is always applied.
     */
    private var cardType = -1
    private lateinit var textCard: ViewGroup
    private lateinit var voiceCard: ViewGroup
    private lateinit var imageCard: ViewGroup

    /**
     * One bound reference to onTypeSelected is shared by all three click listeners, which tell the
     * cards apart by view id.
     */
    private val typeSelectedRef = this::onTypeSelected

    private fun applyCardType(card: CardType) {
        AppDispatchers.appScope().launch {
            GptEventTracker.trackSingleWidgetOnSelection(widgetId, card)
        }
    }

    /**
     * Reads the widget's current bundle and builds card info for the chosen ordinal. When
     * buildCardInfo returns null, nothing is pushed, but the log line still runs.
     */
    private suspend fun changeCardType(type: Int) {
        withContext(Dispatchers.IO) {
            val cardManager = CardWidgetManager.obtain(applicationContext)
            val bundle = cardManager.getWidgetBundle(widgetId)
            val cardInfo = GPTStaticProvider.buildCardInfo(applicationContext, type, widgetId, bundle)
            cardInfo?.let {
                cardManager.pushAppWidgetUpdate(widgetId, it.json)
            }
            CardLabLogger.infoTagged(TAG, "Widget id $widgetId type changed to $type, begin update card info.")
        }
    }

    /**
     * For example, if the stored type is 1 and the chosen type has ordinal 1, this returns early,
     * so there is no push, no save and no tracking event.
     */
    private suspend fun selectCardType(type: CardType) {
        // Nothing to do when the chosen type is already the current one
        if (cardType == type.ordinal) {
            return
        }
        changeCardType(type.ordinal)
        TalteLinRepository.saveCardType(this@GPTStaticConfigureActivity, type.ordinal, widgetId)
        applyCardType(type)
    }

    private fun hideActionBar() {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowTitleEnabled(false)
            setBackgroundDrawable(null)
        }
    }

    private fun invokeTextClick(function: (View) -> Unit, view: View) = function(view)

    private fun invokeVoiceClick(function: (View) -> Unit, view: View) = function(view)

    private fun invokeImageClick(function: (View) -> Unit, view: View) = function(view)

    private fun onTypeSelected(view: View) {
        when (view.id) {
            R.id.chatgpt_type_text -> {
                AppDispatchers.appScope().launch {
                    selectCardType(CardType.text)
                }
                // The result is set and the activity finishes without waiting for the launched
                // coroutine.
                setResult(Activity.RESULT_OK)
                finish()
            }
            R.id.chatgpt_type_voice -> {
                AppDispatchers.appScope().launch {
                    selectCardType(CardType.voice_mode)
                }
                setResult(Activity.RESULT_OK)
                finish()
            }
            R.id.chatgpt_type_image -> {
                AppDispatchers.appScope().launch {
                    selectCardType(CardType.camera)
                }
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Canceled is the default result, so backing out or a missing widget id reports that no
        // configuration was made.
        setResult(Activity.RESULT_CANCELED)

        setContentView(R.layout.activity_gpt_static_configure)

        widgetId = intent.getIntExtra("widget_id", -1)
        if (widgetId == -1) {
            finish()
            CardLabLogger.errorTagged(TAG, "Can not found the widgetId from the given intent.")
            return
        }

        hideActionBar()

        textCard = findViewById<CardView>(R.id.chatgpt_type_text).apply {
            setOnClickListener { v -> invokeTextClick(typeSelectedRef, v) }
        }

        voiceCard = findViewById<CardView>(R.id.chatgpt_type_voice).apply {
            setOnClickListener { v -> invokeVoiceClick(typeSelectedRef, v) }
        }

        imageCard = findViewById<CardView>(R.id.chatgpt_type_image).apply {
            setOnClickListener { v -> invokeImageClick(typeSelectedRef, v) }
        }

        // Observe the stored card type of this widget for up to 2 seconds
        lifecycleScope
            .launch {
                // The timeout ends collection after 2000 ms. Changes to the stored type after that
                // are no longer copied into cardType.
                withTimeoutOrNull(2000L) {
                    TalteLinRepository.observeCardType(this@GPTStaticConfigureActivity, widgetId)
                        .collect {
                            cardType = it
                            CardLabLogger.infoTagged(TAG, "Init gpt card type = $cardType")
                        }
                }
            }

        setupTitle()
    }

    private fun setupTitle() {
        val titleView = findViewById<TextView>(R.id.setting_title)
        TitleTypefaceHelper.applyTitleStyle(titleView)
        // After the style is applied, the title's existing text is replaced with the form returned
        // by toDisplayText.
        titleView.text = TitleTypefaceHelper.toDisplayText(titleView.text.toString())
    }

}
