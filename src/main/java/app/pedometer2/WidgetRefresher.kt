package app.pedometer2

import app.steps.StepManager
import com.taltato.hearthstone.HearthStoneApplication
import java.util.Collections

/**
 * Widgets whose live view is served by PedometerService, and the step listening that follows
 * their visibility: the sensor is listened to while any pedometer widget is shown.
 */
object WidgetRefresher {
    private val registeredWidgets: MutableSet<Int> = Collections.synchronizedSet(mutableSetOf<Int>())

    /** True while a host's live view is bound to PedometerService. */
    fun isServiceRunning(): Boolean = RemoteViewUpdater.hasCallbacks()

    fun registerWidget(widgetId: Int) {
        registeredWidgets.add(widgetId)
    }

    fun isWidgetRegistered(widgetId: Int): Boolean = registeredWidgets.contains(widgetId)

    fun refresh() {
        // Before any widget reported its visibility, widgets count as shown (as PedometerCenter does).
        val visibility = PedometerCenter.widgetVisibility
        if (visibility.size() == 0 || visibility.indexOfValue(true) >= 0) {
            StepManager.register(HearthStoneApplication.getAppContext())
        } else {
            StepManager.unregister()
        }
    }
}
