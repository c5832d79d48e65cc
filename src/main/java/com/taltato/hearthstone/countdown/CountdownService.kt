/*
 * Relays the device's tilt to a bound host. A remote call whose bundle has "enable" set starts the
 * OrientationListener, and any other bundle stops it. Each orientation callback launches a
 * coroutine that sends the roll value under "tiltAngle" through updateData. It sends only when the
 * roll has moved more than 1.0 from the last value sent and more than THROTTLE_TIME ms have passed
 * since that send. The listener is built in onCreate and stopped in onDestroy.
 */
package com.taltato.hearthstone.countdown

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteCallbackList
import androidx.annotation.Keep
import com.taltato.cardwidget.IRemoteService
import com.taltato.cardwidget.IRemoteServiceCallback
import com.taltato.commBase.utils.getMainScope
import com.taltato.hearthstone.common.DataBroadcastService
import kotlinx.coroutines.launch
import widget.settings.NtWidgetLog
import kotlin.math.abs

@Keep
class CountdownService : DataBroadcastService(), OrientationListener.OrientationCallback {

    /**
     * mBinder's register and unregister calls fill and empty this list.
     */
    private val mCallBacks = RemoteCallbackList<IRemoteServiceCallback>()

    private val TAG = "CountdownService"

    // 存储上次发送的角度
    var preTiltAngle: Float = 0.0f

    /**
     * Holds the time of the last send in epoch ms; its starting value of 0 lets the first
     * qualifying change pass the time check.
     */
    var preSendTime = 0L

    // 方向
    private var orientation: OrientationListener? = null

    companion object {
        /**
         * This is the minimum gap between sends, compared with a strict greater-than.
         */
        const val THROTTLE_TIME = 35 //ms
    }

    private fun initSensor() {
        // The listener is built once here; start and stop go through ?. and do nothing if it is
        // null.
        orientation = OrientationListener(this@CountdownService)
    }

    fun sendData(tiltAngle: Float) {
        val bundle = Bundle()
        bundle.putFloat("tiltAngle", tiltAngle)
        updateData(bundle)
    }

    /**
     * 开始监听
     */
    private fun startListening() {
        orientation?.start(this)
    }

    /**
     * 停止监听
     */
    private fun stopListening() {
        orientation?.stop()
    }

    override fun onBind(intent: Intent?): IBinder {
        // The base binder: its callbacks get updateData's bundles and its calls reach remoteServiceCallAction.
        return super.onBind(intent)
    }

    override fun onCreate() {
        super.onCreate()
        NtWidgetLog.info("CountdownService onCreate.")
        initSensor()
    }

    override fun onDestroy() {
        NtWidgetLog.info("CompassService onDestroy")
        stopListening()
        super.onDestroy()
    }

    override fun remoteServiceCallAction(data: Bundle?): Bundle? {
        // A null bundle returns null without starting or stopping the listener.
        if (data == null) return null
        NtWidgetLog.info(TAG, "remoteServiceCallAction $data")
        // The host's shape view asks for tilt data while the card is visible.
        if (data.getBoolean("enable")) startListening() else stopListening()
        return null
    }

    private val mBinder: IBinder = object : IRemoteService.Stub() {
        override fun registerCallback(cb: IRemoteServiceCallback?): Boolean {
            NtWidgetLog.info("CountdownService Receive startListening")
            return mCallBacks.register(cb)
        }

        override fun unregisterCallback(cb: IRemoteServiceCallback?): Boolean {
            NtWidgetLog.info("CountdownService Receive stopListening")
            return mCallBacks.unregister(cb)
        }

        override fun callRemoteService(data: Bundle?): Bundle? {
            //  空做
            return null
        }
    }

    override fun onOrientationChanged(pitch: Float, roll: Float) {
        getMainScope().launch {
            val currentTime = System.currentTimeMillis()

            // Only roll is compared; pitch is ignored.
            val angleChange = abs(roll - preTiltAngle)

            // For example, with a last-sent angle of 10, a roll of 10.8 is not sent, while 11.5
            // arriving 40 ms after the last send is sent and becomes the new baseline. The
            // baseline moves only on a send, so slow drift builds up until it passes 1.0.
            if (angleChange > 1.0f && currentTime - preSendTime > THROTTLE_TIME) {
                preTiltAngle = roll
                preSendTime = currentTime
                sendData(roll)
            }
        }
    }

}
