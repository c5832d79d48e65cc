/*
 * Combines several constraint controllers into one tracker. Work specs are pushed to every
 * controller, and the group listens to each controller. A spec reported as met is forwarded only
 * when no controller still constrains it, while unmet reports pass straight through to the
 * optional callback. Every operation synchronizes on one lock, so replacement, filtering and
 * notifications don't interleave.
 */
package app.work.constraints

import app.work.constraints.controllers.BatteryChargingController
import app.work.constraints.controllers.BatteryNotLowController
import app.work.constraints.controllers.ConstraintController
import app.work.constraints.controllers.NetworkConnectedController
import app.work.constraints.controllers.NetworkMeteredController
import app.work.constraints.controllers.NetworkNotRoamingController
import app.work.constraints.controllers.NetworkUnmeteredController
import app.work.constraints.controllers.StorageNotLowController
import app.work.log.Logger
import app.work.spec.WorkSpec
import app.work.tracker.ConstraintTrackers

class ConstraintTrackerGroup(
    private val callback: ConstraintsCallback?,
    vararg controllers: ConstraintController<*>
) : ConstraintsTracker, ConstraintController.Listener {

    /**
     * Wires the seven standard controllers. Four of them share the single network state tracker.
     */
    constructor(trackers: ConstraintTrackers, callback: ConstraintsCallback?) : this(
        callback,
        BatteryNotLowController(trackers.batteryNotLowTracker()),
        BatteryChargingController(trackers.batteryChargingTracker()),
        StorageNotLowController(trackers.storageNotLowTracker()),
        NetworkConnectedController(trackers.networkStateTracker()),
        NetworkUnmeteredController(trackers.networkStateTracker()),
        NetworkNotRoamingController(trackers.networkStateTracker()),
        NetworkMeteredController(trackers.networkStateTracker())
    )

    private val controllers: Array<out ConstraintController<*>>

    /**
     * Guards access to the controllers and the callback notifications.
     */
    private val lock: Any = Any()

    init {
        this.controllers = controllers
    }

    /**
     * Listeners are detached first and reattached last, so no controller notifies this group while
     * only some controllers hold the new specs.
     */
    override fun replace(workSpecs: Iterable<WorkSpec>) {
        synchronized(lock) {
            for (controller in controllers) {
                controller.setListener(null)
            }

            for (controller in controllers) {
                controller.replace(workSpecs)
            }

            for (controller in controllers) {
                controller.setListener(this)
            }
        }
    }

    /**
     * A spec is kept only if every controller reports it unconstrained. For example, if the
     * network controller reports it met but the battery controller still constrains it, the spec
     * is dropped. The callback may receive an empty list.
     */
    override fun notifyConstraintsMet(workSpecs: List<WorkSpec>) {
        synchronized(lock) {
            val constrainedWorkSpecs = ArrayList<WorkSpec>()
            for (workSpec in workSpecs) {
                if (isUnconstrained(workSpec.id)) {
                    constrainedWorkSpecs.add(workSpec)
                }
            }

            for (workSpec in constrainedWorkSpecs) {
                Logger.get().debug(ConstraintsLog.TAG, "Constraints met for $workSpec")
            }

            callback?.onConstraintsMet(constrainedWorkSpecs)
        }
    }

    /**
     * Unmet results are forwarded unfiltered, because one unmet constraint is enough.
     */
    override fun notifyConstraintsUnmet(workSpecs: List<WorkSpec>) {
        synchronized(lock) {
            callback?.onConstraintsUnmet(workSpecs)
        }
    }

    /**
     * Returns true when no controller constrains the id. find stops at the first constraining
     * controller, which is the one logged.
     */
    fun isUnconstrained(workSpecId: String): Boolean {
        synchronized(lock) {
            val constraintController = controllers.find { it.isConstrained(workSpecId) }
            if (constraintController != null) {
                Logger.get().debug(
                    ConstraintsLog.TAG, "Work $workSpecId constrained by ${constraintController.javaClass.simpleName}"
                )
            }
            return (constraintController == null)
        }
    }

    override fun reset() {
        synchronized(lock) {
            for (controller in controllers) {
                controller.reset()
            }
        }
    }
}
