/*
 * Request violation whose message records the target fragment and request code being set on a
 * fragment.
 */
package fragment.violation

import androidx.fragment.app.Fragment

class SetTargetFragmentViolation(
    fragment: Fragment,
    private val targetFragment: Fragment,
    private val requestCode: Int
) : FragmentRequestViolation(fragment, "Attempting to set target fragment $targetFragment with request code $requestCode for fragment $fragment")
