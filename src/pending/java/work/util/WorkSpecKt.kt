package work.util

import q1.u_2

/**
 * Returns the given work spec unchanged.
 */
fun requireWorkSpec(schedulers: List<*>, workSpec: u_2): u_2 {
    // The same instance is returned as passed, with no changes.
    return workSpec
}
