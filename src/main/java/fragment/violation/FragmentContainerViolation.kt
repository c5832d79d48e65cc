/*
 * Violation whose message names a fragment added through the <fragment> tag and its container,
 * which may be null.
 */
package fragment.violation

import android.view.ViewGroup
import androidx.fragment.app.Fragment

class FragmentContainerViolation(
    fragment: Fragment,
    private val container: ViewGroup?
) : FragmentViolation(fragment, "Attempting to use <fragment> tag to add fragment $fragment to container $container")
