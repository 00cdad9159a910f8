package app.timeslot

import androidx.fragment.app.Fragment

/**
 * The base of the library's fragments that the host activity asks about the back press; menu and
 * context-item taps reach them through the Fragment callbacks they override.
 */
open class BaseFragment : Fragment() {

    /** The back press of the host activity: true when the fragment handled it, false to let the activity do so. */
    open fun onBackPressed(): Boolean = false
}
