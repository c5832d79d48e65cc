/*
 * Forwards each change on the watched URI to a SwitchListener with selfChange rather than the
 * setting's value, so listeners must read the value themselves.
 */
package app.watch

import android.database.ContentObserver
import android.os.Handler

class AirpodsSwitchObserver(handler: Handler, private val listener: SwitchListener) :
    ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        listener.onSwitchChanged(selfChange)
        XLog.info("AirpodsSwitchObserver " + selfChange)
    }

    interface SwitchListener {
        fun onSwitchChanged(isChecked: Boolean)
    }
}
