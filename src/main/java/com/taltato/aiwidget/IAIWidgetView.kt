/*
 * Defines what a SurfaceView-backed widget view must offer: it reports and announces touch-mode
 * changes, forwards down-touch timestamps, switches preview mode and touch blocking, releases
 * itself, and accepts a nullable launcher client.
 */
package com.taltato.aiwidget

import android.view.SurfaceView

interface IAIWidgetView {

    fun getTouchMode(): Int

    fun isSurfaceViewShowing(): Boolean

    fun onRelease()

    fun setOnTouchModeChangedListener(listener: OnTouchModeChangedListener)

    fun setPreviewMode(previewMode: Boolean)

    fun getSurfaceView(): SurfaceView

    fun setOnTouchEventListener(listener: OnTouchEventListener)

    fun disallowTouchEvent(disallow: Boolean)

    fun setIgnoreSurfaceAttachEvent(ignore: Boolean)

    fun registerAIWidgetLauncherClient(client: IAIWidgetLauncherClient?)
}
