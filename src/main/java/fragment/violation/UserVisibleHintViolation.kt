/*
 * Violation whose message records the user visible hint value being set on a fragment.
 */
package fragment.violation

import androidx.fragment.app.Fragment

class UserVisibleHintViolation(
    fragment: Fragment,
    private val userVisibleHint: Boolean
) : FragmentViolation(fragment, "Attempting to set user visible hint to $userVisibleHint for fragment $fragment")
