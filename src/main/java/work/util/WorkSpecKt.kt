package work.util

import androidx.work.impl.model.WorkSpec

/**
 * Returns the given work spec unchanged.
 */
fun requireWorkSpec(schedulers: List<*>, workSpec: WorkSpec): WorkSpec {
    // The same instance is returned as passed, with no changes.
    return workSpec
}
