/*
 * Builds the media player widget card and pushes it to the host whenever an update is requested or
 * the widget is resized. Both callbacks run on the app coroutine scope. Each calls buildCardInfo,
 * which scales the layout to the widget size and then calls updateCard to fill the player view
 * from the injected MediaPlaybackController. The card's JSON is then pushed through the container.
 * Only update requests attach the controller's listener and fall back to the container's stored
 * bundle when no options arrive. Tapping the card starts an activity through the
 * authorization_notification action, with the widget id as an extra.
 */
package com.taltato.hearthstone.mediaplayer.business

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import app.card.CardInfo
import app.device.ScrollStateProvider
import playback2.MediaPlaybackController
import app.player.IntentData
import app.player.MediaPlayerContainerView
import app.player.PagerController
import app.player.PendingIntentInfo
import app.player.RemoteServiceViewElement
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import kotlin.math.min
import unnamed.AppDispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * MediaPlayerProvider
 * 媒体播放器事件处理
 */
class MediaPlayerProvider : ScrollStateProvider(), KoinComponent {

    /**
     * Injected by Koin on first access; it supplies the track info, position and playback state
     * that updateCard reads.
     */
    private val repository: MediaPlaybackController by inject()

    private suspend fun updateCard(widgetId: Int, card: CardInfo, widthRatio: Float) {
        // Binds the container to the remote view service reached through the
        // BIND_MEDIAPLAYER_SERVICE action in this app's package; the !! throws if context is null.
        val mRemoteServiceView = RemoteServiceViewElement(R.id.media_player_container).apply {
            setRemoteViewService(
                IntentData(
                    "com.taltato.action.BIND_MEDIAPLAYER_SERVICE",
                    context!!.packageName
                )
            )
        }

        val mediaPlayerContainerView = MediaPlayerContainerView(R.id.media_player_container).apply {
            setDisplayRatio(widthRatio)
            setWidgetId(widgetId)
            val musicInfo = repository.getCurrentMediaInfo()
            // With no current media info the track fields stay unset, but the position and playing
            // state below are still set.
            musicInfo?.let {
                setMusicInfo(
                    it.musicName,
                    it.artistName,
                    it.albumName,
                    it.musicDuration, it.packageName
                )
            }
            setMusicPlayingPosition(repository.currentPosition)
            val playbackState = repository.getPlaybackStatus()
            setMusicPlayingState(playbackState.playingState)
        }

        // The new, cleared task gives the activity a fresh start, and widget_id lets it report
        // against the right widget (it reads -1 when the extra is missing).
        val intentData = IntentData(
            "com.taltato.action.authorization_notification",
            context!!.packageName
        );
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
        intentData.setFlag(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intentData.putIntExtra("widget_id", widgetId);

        card.addActions(PagerController(R.id.media_player_container).apply {
            setOnClickIntent(
                // PendingIntent.FLAG_IMMUTABLE
                PendingIntentInfo.factory.createActivityInfo(
                    widgetId,
                    intentData,
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
        })

        // Both views target the same media_player_container id and are added after the click
        // action.
        card.addViews(mediaPlayerContainerView, mRemoteServiceView)
    }

    private suspend fun buildCardInfo(widgetId: Int, pkgName: String, options: Bundle?): CardInfo {
        // A null bundle or a missing key yields 0 for that side, which makes the final ratio 0.
        val height = options?.getInt("height") ?: 0
        val width = options?.getInt("width") ?: 0
        val designHeight = 452
        val designWidth = 452
        val wHeightRatio = height.toFloat() / designHeight
        val wWidthRatio = width.toFloat() / designWidth
        // Each side is scaled against the 452 by 452 design size, and the smaller factor is kept
        // so the layout fits both ways; for example, width 226 and height 452 give 0.5 and 1.0, so
        // 0.5 is used.
        val targetRatio = min(wHeightRatio, wWidthRatio)
        CardLabLogger.debugTagged(TAG, "buildCardInfo ratio: $targetRatio")
        val card = CardInfo(
            R.layout.card_media_player_2x2,
            pkgName,
            "com.taltato.hearthstone.authority.APP_CARD.media_player"
        )
        updateCard(widgetId, card, targetRatio)
        return card
    }

    override fun onWidgetRequestUpdate(widgetId: Int, options: Bundle?, hostApiLevel: Int) {
        CardLabLogger.debugTagged(TAG, "onWidgetRequestUpdate: $widgetId")
        AppDispatchers.appScope().launch {
            // The listener is attached on every update request before the card is built; the
            // size-change path does not attach it.
            repository.attachListener()
            val pkgName = context?.packageName ?: return@launch
            // Uses the options passed in, otherwise the bundle the container holds for this
            // widget.
            val finalOptions = options ?: container?.getWidgetBundle(widgetId)
            val card = buildCardInfo(widgetId, pkgName, finalOptions)
            // If container is null, the built card is dropped without a push.
            container?.pushAppWidgetUpdate(widgetId, card.json)
        }
    }

    override fun onWidgetSizeChanged(widgetId: Int, options: Bundle?, hostApiLevel: Int) {
        CardLabLogger.debugTagged(TAG, " onWidgetSizeChange, widgetId:${widgetId}")
        AppDispatchers.appScope().launch {
            val pkgName = context?.packageName ?: return@launch
            val card = buildCardInfo(widgetId, pkgName, options)
            container?.pushAppWidgetUpdate(widgetId, card.json)
        }
    }

    companion object {
        private const val TAG = "MediaPlayerProvider"
    }
}
