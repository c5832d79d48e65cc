/*
 * Listens to the hardware step counter and forwards changed counts, throttled to one per interval
 * milliseconds, to PedometerCenter before starting StepSync. Sensor callbacks store the count and
 * emit it into a one-slot flow that drops older values. A collector launched in init waits out the
 * rest of the interval, and collectLatest cancels that wait when a newer count arrives. The
 * counting flag marks the first update after a start, and unregister bumps a session counter so an
 * in-flight update cannot set counting back to true.
 */
package app.steps

import app.pedometer.tracking.ActivityPermissionHelper
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.pedometer2.PedometerCenter
import unnamed.AppDispatchers
import pedometer.steps.StepSync

object StepManager : SensorEventListener {

    /**
     * Last cumulative value from the step counter, which counts steps since the device booted.
     */
    private var stepCount = 0

    private var sensorManager: SensorManager? = null
    private var isRegistered = false
    @Volatile
    private var counting = false
    @Volatile
    private var unregisterCount = 0

    @Volatile
    private var lastUpdateTime = 0L
    private var interval = 1000

    private const val TAG = "StepManager"

    private val stepFlow = MutableSharedFlow<Int>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    init {
        // Handle step changes at most once per interval; a newer value replaces a pending one
        AppDispatchers.scope().launch {
            stepFlow.collectLatest { steps: Int ->
                val session = unregisterCount
                val elapsed = System.currentTimeMillis() - lastUpdateTime

                // With interval 1000, an update 300 ms ago gives a 700 ms wait; one 1500 ms ago
                // gives -500, so there is no wait.
                val remaining = interval - elapsed
                delay(if (remaining < 0) 0 else remaining)


                lastUpdateTime = System.currentTimeMillis()
                CardLabLogger.debugTagged("steps_worker", "stepsCounter $stepCount")
                // The second argument is true for the first count delivered after startup or after
                // unregister.
                PedometerCenter.onStepChange(steps, !counting)
                StepSync.startSync()
                // Counting is set only if no unregister happened since this run captured its
                // session.
                synchronized(this@StepManager) {
                    if (session == unregisterCount) counting = true
                }
            }
        }

    }


    fun register(context: Context?) {
        if (context == null) {
            CardLabLogger.debugTagged(TAG, "context is null, cannot register SENSOR!!!")
            return
        }

        if (!ActivityPermissionHelper.isGranted(context)) return

        // A second call keeps the existing listener rather than adding another.
        if (isRegistered) return
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val stepSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        sensorManager?.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL)
        isRegistered = true
    }

    fun unregister() {
        synchronized(this) {
            // Bumping the counter under the same lock the collector uses stops a pending run from
            // re-enabling counting.
            unregisterCount++
            counting = false
        }
        if (isRegistered) {
            sensorManager?.unregisterListener(this)
            isRegistered = false
        }
    }


    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return

        if (event.sensor.type == Sensor.TYPE_STEP_COUNTER) {
            val newSteps = event.values[0].toInt()

            // Repeated identical readings are not emitted; tryEmit never suspends and, with
            // DROP_OLDEST, replaces any unhandled value.
            if (newSteps != stepCount) {
                stepCount = newSteps

                stepFlow.tryEmit(stepCount)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    fun getStepCount(): Int = stepCount
    fun getStepFlow(): MutableSharedFlow<Int> = stepFlow
    fun isCounting(): Boolean = counting
    fun setCounting(counting: Boolean) {
        this.counting = counting
    }
    fun getLastUpdateTime(): Long = lastUpdateTime
    fun setLastUpdateTime(lastUpdateTime: Long) {
        this.lastUpdateTime = lastUpdateTime
    }
    fun getInterval(): Int = interval


}
