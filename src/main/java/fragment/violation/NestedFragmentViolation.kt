/*
 * Violation whose message says a fragment was nested in a parent fragment's view by container ID
 * without the parent's childFragmentManager.
 */
package fragment.violation

import androidx.fragment.app.Fragment

class NestedFragmentViolation(
    fragment: Fragment,
    private val expectedParentFragment: Fragment,
    private val containerId: Int
) : FragmentViolation(fragment, "Attempting to nest fragment $fragment within the view " +
        "of parent fragment $expectedParentFragment via container with ID $containerId without using parent's childFragmentManager")
