package app.chatui

import androidx.fragment.app.Fragment

/**
 * Supplies the fragment itself as the owner for its view model.
 */
class FragmentProvider(private val fragment: Fragment) : () -> Fragment {
    /**
     * Always returns the same fragment instance given at construction.
     */
    override fun invoke(): Fragment = fragment
}
