/*
 * Sends compass headings from the orientation sensor to remote clients that bind through
 * IRemoteService. onCreate finds the sensor, reads the haptic preference, and registers with both
 * the SensorManager and ListenerRegistry; onDestroy undoes both and then dispatches
 * "serviceDestroy". A reading reaches clients only when it moves more than one degree from the
 * last one sent. Each reading travels in a Bundle whose haptic flag is true only while both
 * hapticEnabled and compassVisible are set. onKeyValue changes those flags, and each client
 * registration recomputes visibility.
 */
package com.taltato.hearthstone.compass

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteCallbackList
import androidx.preference.PreferenceManager
import app.broadcast.ListenerRegistry
import com.taltato.cardwidget.IRemoteService
import com.taltato.cardwidget.IRemoteServiceCallback
import com.taltato.hearthstone.common.BaseService
import compass.widget.KeyValueListener
import kotlin.math.abs
import widget.settings.NtWidgetLog

class CompassService : BaseService(), SensorEventListener, KeyValueListener {

    private lateinit var sensorManager: SensorManager
    private var orientationSensor: Sensor? = null

    /**
     * Because this starts at 0, the first reading is sent only if it is more than 1 degree away
     * from 0.
     */
    private var lastDegree = 0f

    /**
     * RemoteCallbackList keeps the client callbacks that onChanged is delivered to.
     */
    private val callbacks = RemoteCallbackList<IRemoteServiceCallback>()
    private var hapticEnabled = true
    private var compassVisible = true

    private val binder: IRemoteService.Stub = CompassBinder()

    private fun loadHapticSetting() {
        hapticEnabled = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .getBoolean("compass_haptic_feedback", true)
    }

    private fun initSensor() {
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // If the device has no such sensor this is null; startListening then registers no sensor
        // and no data is ever sent.
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
    }

    private fun sendData(degree: Float) {
        val data = Bundle().apply {
            putFloat("degree", degree)
            // For example, haptic on but compassVisible false sends false.
            putBoolean("haptic", hapticEnabled && compassVisible)
        }
        // beginBroadcast takes a snapshot of the callbacks and must be paired with the
        // finishBroadcast below; indices run from count-1 down to 0.
        val count = callbacks.beginBroadcast()
        for (i in count - 1 downTo 0) {
            // Failures are swallowed so that one failing client neither stops delivery to the rest
            // nor skips finishBroadcast.
            runCatching {
                (callbacks.getBroadcastItem(i) as IRemoteServiceCallback)
                    .onChanged(data)
            }
        }
        callbacks.finishBroadcast()
    }

    private fun startListening() {
        orientationSensor?.let {
            // 60000 microseconds is 60 ms, which asks for about 16 readings a second.
            sensorManager.registerListener(
                this,
                it,
                60000 // sampling period in microseconds
            )
        }
        ListenerRegistry.instance.addListener(this)
    }

    private fun stopListening() {
        sensorManager.unregisterListener(this)
        ListenerRegistry.instance.removeListener(this)
        // The event is dispatched only after this service has removed itself from the registry.
        ListenerRegistry.instance.dispatch("serviceDestroy", true)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        NtWidgetLog.instance.info("CompassService onCreate.")
        initSensor()
        loadHapticSetting()
        startListening()
    }

    override fun onDestroy() {
        NtWidgetLog.instance.info("CompassService onDestroy")
        stopListening()
        super.onDestroy()
    }

    private inner class CompassBinder : IRemoteService.Stub() {

        override fun callRemoteService(args: Bundle?): Bundle? {
            // Every call returns null.
            return null
        }

        override fun registerCallback(callback: IRemoteServiceCallback?): Boolean {
            NtWidgetLog.instance.info("CompassService Receive startListening")
            // Each registration recomputes visibility from ListenerRegistry.allClear().
            compassVisible = ListenerRegistry.instance.allClear()
            return callbacks.register(callback)
        }

        override fun unregisterCallback(callback: IRemoteServiceCallback?): Boolean {
            NtWidgetLog.instance.info("CompassService Receive stopListening")
            return callbacks.unregister(callback)
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // A null event also fails this check and returns.
        if (event?.sensor?.type != Sensor.TYPE_ORIENTATION) return
        val degree = event.values[0]
        // Say lastDegree is 10: a reading of 10.8 is dropped, while 11.5 is sent and becomes the
        // new lastDegree. The difference does not wrap, so 359.5 followed by 0.3 counts as 359.2
        // and is sent.
        if (abs(degree - lastDegree) > 1f) {
            lastDegree = degree
            sendData(degree)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    override fun onKeyValue(key: String, value: Any) {
        if (key == "compass_haptic_feedback") {
            // A value that is not a Boolean throws ClassCastException here.
            hapticEnabled = value as Boolean
        } else if (key == "compassVisible") {
            compassVisible = value as Boolean
        }
    }
}
