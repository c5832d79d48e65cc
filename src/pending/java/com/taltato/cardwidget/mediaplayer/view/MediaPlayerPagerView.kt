/*
 * Hosts a ViewPager2 of media pages inside a swipe-switch layout and forwards outside calls to its
 * MediaPagerAdapter. onFinishInflate creates the adapter and routes its play and pause requests to
 * the controller. Because pagerAdapter and viewpager2 are lateinit, any method that uses them
 * throws if called before that. bindData also limits the enabled swipe directions according to the
 * track's playback actions, and the direction of each completed swipe is reported to the
 * controller.
 */
package com.taltato.cardwidget.mediaplayer.view

import mediacontrol.MediaPlayerController
import android.app.PendingIntent
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import app.image.MediaPagerAdapter
import app.playback.state.PlaybackAction
import com.taltato.cardwidget.NTPageIndicatorDot
import com.taltato.cardwidget.R
import java.util.function.Consumer
import media.notification.MusicMetaData

class MediaPlayerPagerView @JvmOverloads constructor(
    context: Context, val attrs: AttributeSet,
    defStyleAttr: Int = 0, defStyleRes: Int = 0
) : SwipeSwitchLayout(context, attrs, defStyleAttr, defStyleRes) {
    private lateinit var pagerAdapter: MediaPagerAdapter
    private lateinit var viewpager2: ViewPager2
    private lateinit var pageIndicator: NTPageIndicatorDot
    private var widgetId: Int? = null
    private var displayRatio = 1.0f
    /**
     * Optional; play requests from the adapter and switch notices are dropped while it is null.
     */
    private var controller: MediaPlayerController? = null

    fun setController(controller: MediaPlayerController) {
        this.controller = controller
    }

    private fun notifyControllerPlay(play: Boolean) {
        this.controller?.setPlaying(play)
    }

    fun setDisabled(disable: Boolean) {
        super.setInterceptBlocked(disable)
    }

    /**
     * Left swipe follows next-or-seek support and right swipe follows previous-or-seek support, as
     * PlaybackAction reads them from the action bits.
     */
    private fun setSwitchVibration(actions: Byte) {
        // -128 enables both switch directions
        if (actions != (-128).toByte()) {
            val supportsNextOrSeek = PlaybackAction.supportsNextOrSeek(actions)
            val supportsPreviousOrSeek = PlaybackAction.supportsPreviousOrSeek(actions)
            setLeftEnabled(supportsNextOrSeek)
            setRightEnabled(supportsPreviousOrSeek)
        } else {
            setLeftEnabled(true)
            setRightEnabled(true)
        }
    }

    /**
     * Keeps the base behavior, then tells the controller which direction was switched.
     */
    override fun vibrateInBackground(switchRight: Boolean) {
        super.vibrateInBackground(switchRight)
        controller?.onSwitched(switchRight)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attach and detach are forwarded so the adapter follows this view's window state.
        pagerAdapter.onAttach()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pagerAdapter.onDetach()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        viewpager2 = findViewById(R.id.view_pager)
        pageIndicator = findViewById(R.id.page_indicator)
        pageIndicator.setPageListener(R.id.view_pager)
        // The adapter is created only when the pager has none; otherwise pagerAdapter stays
        // uninitialized.
        if (viewpager2.adapter == null) {
            pagerAdapter = MediaPagerAdapter(context, viewpager2) { play ->
                notifyControllerPlay(play)
            }
            viewpager2.adapter = pagerAdapter
            // Keeps one page on each side of the current one alive off screen.
            viewpager2.offscreenPageLimit = 1
        }
    }

    fun setPagerVisible(visible: Boolean) {
        pagerAdapter.setVisible(visible)
    }

    fun addOnPageChangeCallback(callback: ViewPager2.OnPageChangeCallback) {
        viewpager2.registerOnPageChangeCallback(callback)
    }

    fun setPagerDisplayRatio(ratio: Float) {
        // The same ratio goes to the base layout and the adapter so both scale together.
        super.setDisplayRatio(ratio)
        this.displayRatio = ratio
        pagerAdapter.setDisplayRatio(ratio)
    }

    fun setOpenAppListener(consumer: Consumer<Triple<View, PendingIntent?, String?>>) {
        pagerAdapter.setOpenAppListener(consumer)
    }

    fun setWidgetId(widgetId: Int) {
        this.widgetId = widgetId
        pagerAdapter.setWidgetId(widgetId)
    }

    fun getCurrentPage(): Int {
        return viewpager2.currentItem
    }

    fun bindData(data: MusicMetaData, initial: Boolean) {
        if (initial) {
            pagerAdapter.bindInitial(data)
        } else {
            pagerAdapter.bindUpdate(data)
        }
        // Runs for both initial binds and updates, so the swipe directions follow the latest
        // playback actions.
        setSwitchVibration(data.mPlaybackActions)
    }

    fun setProgress(progress: Int) {
        pagerAdapter.setProgress(progress)
    }

    fun setPlayState(playState: Int) {
        pagerAdapter.setPlayState(playState)
    }

}
