package fragment.violation

import androidx.fragment.app.Fragment

/** A strict-mode breach by [fragment]; subclasses say which. */
abstract class FragmentViolation(
    val fragment: Fragment,
    message: String?
) : RuntimeException(message)

/** A breach in the target fragment / request code API. */
abstract class FragmentRequestViolation(
    fragment: Fragment,
    message: String?
) : FragmentViolation(fragment, message)
