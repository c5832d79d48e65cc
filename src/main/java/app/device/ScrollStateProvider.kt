/*
 * Card provider base that pairs two per-widget signals before running a scroll action.
 * handleScroll records resume and unlock arrivals in a lazily created map keyed by widget id and
 * runs the caller's action when the second signal arrives. Entries are removed when a widget is
 * deleted, and attachInfo initializes the application object before the base provider attaches.
 */
package app.device

import android.content.Context
import android.content.pm.ProviderInfo
import card.provider.BaseCardProvider
import com.taltato.hearthstone.HearthStoneApplication

abstract class ScrollStateProvider : BaseCardProvider() {
    /**
     * equals and hashCode follow the current flag values, so their results change after reset or
     * either setter.
     */
    class ScrollStateInfo(private var _resume: Boolean, private var _unlock: Boolean) {
        val resume: Boolean
            get() = _resume
        val unlock: Boolean
            get() = _unlock

        fun reset() {
            _resume = false
            _unlock = false
        }

        fun setResume(resume: Boolean) {
            _resume = resume
        }

        fun setUnlock(unlock: Boolean) {
            _unlock = unlock
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is ScrollStateInfo) {
                return false
            }
            return _resume == other._resume && _unlock == other._unlock
        }

        override fun hashCode(): Int {
            return _resume.hashCode() * 31 + _unlock.hashCode()
        }

        override fun toString(): String {
            return "ScrollStateInfo(resume=$_resume, unlock=$_unlock)"
        }
    }

    companion object

    private val scrollStates = lazy { HashMap<Int, ScrollStateInfo>() }
    override fun attachInfo(context: Context, info: ProviderInfo) {
        // Initialized before super so the application object is ready for whatever the base
        // provider does while attaching.
        HearthStoneApplication.init(context.applicationContext)
        super.attachInfo(context, info)
    }

    override fun onWidgetDelete(appWidgetId: Int) {
        super.onWidgetDelete(appWidgetId)
        // Drops pending flags so a later widget with the same id starts with no signal recorded.
        scrollStates.value.remove(appWidgetId)
    }

    fun getScrollStates(): HashMap<Int, ScrollStateInfo> = scrollStates.value

    // The action runs once both the resume (event 0) and unlock (event 1) signals
    // have arrived for a widget; event 2 clears the pending state.
    fun handleScroll(
        appWidgetId: Int,
        direction: Int,
        steps: Int?,
        event: Long,
        action: (appWidgetId: Int, direction: Int, steps: Int?) -> Unit
    ) {
        // Trace: event 0 on a missing entry stores (resume=true, unlock=false); a later event 1
        // sees resume, runs the action with that second call's direction and steps, then resets
        // the entry to (false, false) but keeps it in the map.
        if (event == 0L) {
            if (scrollStates.value[appWidgetId] == null) {
                scrollStates.value[appWidgetId] = ScrollStateInfo(true, false)
            } else {
                // A repeated event 0 without unlock only sets resume again, so the action does not
                // run twice.
                if (scrollStates.value[appWidgetId]?.unlock == true) {
                    action(appWidgetId, direction, steps)
                    scrollStates.value[appWidgetId]?.reset()
                } else {
                    scrollStates.value[appWidgetId]?.setResume(true)
                }
            }
        } else if (event == 1L) {
            if (scrollStates.value[appWidgetId] == null) {
                scrollStates.value[appWidgetId] = ScrollStateInfo(false, true)
            } else {
                if (scrollStates.value[appWidgetId]?.resume == true) {
                    action(appWidgetId, direction, steps)
                    scrollStates.value[appWidgetId]?.reset()
                } else {
                    scrollStates.value[appWidgetId]?.setUnlock(true)
                }
            }
        } else if (event == 2L) {
            // Does nothing when the widget has no entry; any event value other than 0, 1 or 2 is
            // ignored.
            scrollStates.value[appWidgetId]?.reset()
        }
    }
}
