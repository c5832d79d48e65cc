/*
 * Keeps one system media session in sync with a MediaStateListener. MediaNotificationService
 * reports sessions through onSessionChanged, which swaps the tracked MediaSessionData, registers
 * the controller callback on it and sends metadata and playback state to the listener from
 * coroutine scopes. Play, pause, skip and seek calls go straight to the active session's
 * transportControls. registerListener must come first: the first call subscribes to the
 * notification service, and release undoes both. While connected is false, status reads
 * UNAUTHORIZED and metadata reads null.
 */
package com.taltato.hearthstone.mediaplayer.model

import android.content.Context
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.SystemClock
import app.media.BitmapUtil
import com.taltato.hearthstone.common.CardLabLogger
import kotlin.experimental.or
import kotlinx.coroutines.launch
import app.media.access.MediaAccess
import app.media.access.MediaStateListener
import mediasession.MediaSessionData
import mediasession.MusicMetaData
import mediasession.PlaybackAction
import mediasession.PlaybackState2
import org.koin.core.component.KoinComponent
import unnamed.AppDispatchers

class MediaAccessManager(private val context: Context) : MediaAccess,
    MediaNotificationService.MediaNotificationListener, KoinComponent {
  companion object {
    private const val TAG = "MediaAccessManager"
  }

  @Volatile private var controller: MediaSessionData? = null

  private var listener: MediaStateListener? = null
  /**
   * Only the current session's controller holds this callback. When that session is destroyed, the
   * listener gets null media and then a fresh status: DISCONNECTED when connected, otherwise
   * UNAUTHORIZED.
   */
  private val callback = object : MediaController.Callback() {
    override fun onPlaybackStateChanged(state: PlaybackState?) {
      CardLabLogger.debugTagged(TAG, "onPlaybackStateChanged, state: ${state?.state}")
      notifyPlaybackState()
    }

    override fun onSessionDestroyed() {
      CardLabLogger.debugTagged(TAG, "onSessionDestroyed")
      clearController()
      notifyListener(null)
      notifyPlaybackState()
    }
  }

  @Volatile private var connected = false

  /**
   * While playing, the position is extrapolated from the last update: stored 10_000 ms, updated
   * 2_000 ms ago at speed 1.5, gives 10_000 + 3_000 = 13_000. Otherwise it uses the stored
   * position, and 0 when there is no session or state.
   */
  override val position
    get() = controller?.controller?.playbackState?.let { state ->
      if (state.state == PlaybackState.STATE_PLAYING && state.lastPositionUpdateTime > 0) {
        state.position +
          ((SystemClock.elapsedRealtime() - state.lastPositionUpdateTime) * state.playbackSpeed)
            .toLong()
      } else {
        state.position
      }
    } ?: 0L

  @Synchronized
  override fun registerListener(listener: MediaStateListener) {
    CardLabLogger.debugTagged(TAG, "registerMediaStateListener")
    // Only the first registration subscribes to the service. Later calls replace the listener and
    // replay the current session, which takes the equal-session branch of onSessionChanged and
    // re-sends metadata.
    if (this.listener == null) {
      this.listener = listener
      MediaNotificationService.addNotificationChangeListener(context.applicationContext, this)
    } else {
      this.listener = listener
      onSessionChanged(controller)
    }
  }

  override fun release() {
    unregisterListener()
    MediaNotificationService.removeNotificationChangeListener(this)
  }

  @Synchronized
  fun unregisterListener() {
    CardLabLogger.debugTagged(TAG, "unregisterMediaStateListener")
    // The listener is dropped before clearController, so coroutines that clearing launches read a
    // null listener.
    listener = null
    clearController()
  }

  override fun onConnectionChanged(isConnected: Boolean) {
    CardLabLogger.debugTagged(TAG, "onServiceConnectedChanged: isConnected: $isConnected")
    connected = isConnected
    // A connection change re-sends only the playback status, not the metadata.
    AppDispatchers.listenerScope().launch {
      listener?.onPlaybackStateUpdated(getPlaybackStatus())
    }
  }

  override fun start() {
    controller?.controller?.transportControls?.play()
  }

  override fun stop() {
    controller?.controller?.transportControls?.pause()
  }

  override fun skipToPrevious() {
    // Clearing the cached notification icon stops the next metadata build from falling back to the
    // previous track's art.
    controller?.notifLargeIcon = null
    controller?.controller?.transportControls?.skipToPrevious()
  }

  override fun skipToNext() {
    controller?.notifLargeIcon = null
    controller?.controller?.transportControls?.skipToNext()
  }

  // Seeks relative to the current position.
  override fun seekTo(position: Long) {
    // The argument is an offset: at position 30_000, seekTo(-5_000) seeks to 25_000.
    controller?.controller?.transportControls?.seekTo(this.position + position)
  }

  override fun isActionSupported(action: Long): Boolean {
    // With no session or no playback state, no action counts as supported.
    val supportActions = controller?.controller?.playbackState?.actions ?: return false
    // Play and pause count as supported when the session offers play/pause.
    if ((action == PlaybackState.ACTION_PLAY
          || action == PlaybackState.ACTION_PAUSE)
      && (supportActions and PlaybackState.ACTION_PLAY_PAUSE) > 0
    ) {
      return true
    }
    // Any other action is supported only if its bit is set in the session's action mask.
    return (supportActions and action) != 0L
  }

  override suspend fun getPlaybackStatus(): PlaybackState2 {
    val state =
      if (!connected) {
        PlaybackState2.UNAUTHORIZED
      } else {
        // A connected service with no session or no playback state reports DISCONNECTED.
        controller?.controller?.playbackState?.let { PlaybackState2.fromPlayingState(it.state) }
          ?: PlaybackState2.DISCONNECTED
      }
    CardLabLogger.debugTagged(TAG, "getPlayBackState : ${state.playingState}")
    return state
  }

  override suspend fun getCurrentMediaInfo(): MusicMetaData? {
    if (!connected) return null
    return controller?.buildMediaInfo()
  }

  override fun onSessionChanged(mediaSessionData: MediaSessionData?) {
    // The new icon is copied onto the held session before the comparison, so an update for the
    // same session still refreshes its icon, and only the metadata is re-sent.
    controller?.notifLargeIcon = mediaSessionData?.notifLargeIcon
    if (controller == mediaSessionData) {
      notifyListener(mediaSessionData)
      return
    }
    CardLabLogger.debugTagged(TAG, "MediaController token changed.")
    // The callback is removed from the old session, and null media is reported, before the new
    // session is stored.
    clearController()
    controller = mediaSessionData
    // The controller field is already set even if registerCallback throws. The error is only
    // logged, and notifyPlaybackState is skipped in that case.
    AppDispatchers.sessionScope().launch {
      try {
        if (mediaSessionData?.controller != null) {
          mediaSessionData.controller.registerCallback(callback)
          notifyListener(mediaSessionData)
        } else {
          notifyListener(null)
        }
        notifyPlaybackState()
      } catch (t: Throwable) {
        CardLabLogger.errorTagged(TAG, "mediaController registerCallback error: ${t.message}")
      }
    }
  }

  private fun clearController() {
    controller?.controller?.unregisterCallback(callback)
    controller = null
    notifyListener(null)
  }

  private fun MediaMetadata.getAlbumArtIcon(): Icon? {
    val bitmap =
      this.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
        ?: this.getBitmap(MediaMetadata.METADATA_KEY_ART)
    return if (bitmap != null) {
      Icon.createWithBitmap(bitmap)
    } else {
      null
    }
  }

  private fun MediaMetadata.loadArtworkIcon(): Icon? {
    val bitmap = BitmapUtil.loadArt(context, this)
    return if (bitmap != null) {
      Icon.createWithBitmap(bitmap)
    } else {
      null
    }
  }

  private fun MediaSessionData.buildMediaInfo(): MusicMetaData {
    val metaData = controller.metadata
    val title = songName
    val artist = this.artist

    var songIcon = notifLargeIcon
    // Title precedence is display title, then title, then the session's songName. The artist falls
    // back to the session's artist in the same way.
    val songTitle = metaData?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
      ?: metaData?.getString(MediaMetadata.METADATA_KEY_TITLE)
      ?: title
    val artistName = metaData?.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: artist
    val albumName = metaData?.getString(MediaMetadata.METADATA_KEY_ALBUM)
    // A missing duration key reads as 0, as does missing metadata. The Long is narrowed to Int.
    val duration = metaData?.getLong(MediaMetadata.METADATA_KEY_DURATION)?.toInt() ?: 0
    val packageName = this.packageName
    var albumArtUri: String? = null
    var artUri: String? = null
    var displayIconUri: String? = null

    metaData?.let {
      // Art loaded by BitmapUtil wins. Only when it is null are the three URIs recorded, and the
      // icon falls back to the embedded album art or art bitmap, then to notifLargeIcon. With no
      // metadata, the icon stays notifLargeIcon.
      songIcon = it.loadArtworkIcon()
      if (songIcon == null) {
        albumArtUri = it.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)
        artUri = it.getString(MediaMetadata.METADATA_KEY_ART_URI)
        displayIconUri = it.getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI)
        songIcon = it.getAlbumArtIcon() ?: notifLargeIcon
      }
    }
    return MusicMetaData(
      musicName = songTitle,
      artistName = artistName,
      albumName = albumName,
      albumIcon = songIcon,
      appIcon = appIcon,
      musicDuration = duration,
      packageName = packageName,
      launchPendingIntent = pendingIntent,
      supportPlaybackActions = getPlaybackActions(),
      albumArtUri = albumArtUri,
      artUri = artUri,
      displayIconUri = displayIconUri
    )
  }

  /**
   * Builds a byte mask, starting from ACTION_NONE and OR-ing in the PlaybackAction code for each
   * supported seek, previous and next action.
   */
  private fun getPlaybackActions(): Byte {
    var mediaActions = PlaybackAction.ACTION_NONE.action.toByte()
    if (isActionSupported(PlaybackState.ACTION_SEEK_TO)) {
      mediaActions =
        mediaActions or PlaybackAction.fromAction(PlaybackState.ACTION_SEEK_TO).action.toByte()
    }
    if (isActionSupported(PlaybackState.ACTION_SKIP_TO_PREVIOUS)) {
      mediaActions =
        mediaActions or PlaybackAction.fromAction(PlaybackState.ACTION_SKIP_TO_PREVIOUS).action.toByte()
    }
    if (isActionSupported(PlaybackState.ACTION_SKIP_TO_NEXT)) {
      mediaActions =
        mediaActions or PlaybackAction.fromAction(PlaybackState.ACTION_SKIP_TO_NEXT).action.toByte()
    }
    return mediaActions
  }

  private fun notifyListener(sessionData: MediaSessionData?) {
    // The listener is read when the coroutine runs, not when it is launched. Metadata is built
    // inside the coroutine.
    AppDispatchers.listenerScope().launch {
      sessionData?.let {
        val info = it.buildMediaInfo()
        listener?.onMediaItemChanged(info)
      } ?: listener?.onMediaItemChanged(null)
    }
  }

  private fun notifyPlaybackState() {
    AppDispatchers.listenerScope().launch { listener?.onPlaybackStateUpdated(getPlaybackStatus()) }
  }
}
