/*
 * Stand-in for the analytics service that the app reports events to (not available here):
 * each event is written to the log under the tag "EventTracker".
 */
package tracking

import android.content.Context
import android.os.Bundle
import android.util.Log

class EventTracker private constructor() {
    fun logEvent(eventName: String, eventParams: Bundle) {
        Log.i("EventTracker", "$eventName ${eventParams.keySet().associateWith { eventParams.get(it) }}")
    }

    companion object {
        private val instance = EventTracker()

        fun get(context: Context): EventTracker = instance
    }
}
