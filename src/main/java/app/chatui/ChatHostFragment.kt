/*
 * Hosts a stack of child fragments whose root is an ArticlesFragment, added only when there is no
 * saved state, so a restored stack is kept as it is. Back presses pop children until one entry
 * remains and then reload the root article list. Menu, context-item, search, category and title
 * queries go to the last ArticlesFragment among the children. Each child back-stack change asks
 * the activity to refresh its toolbar when it is a SalesIQActivity, through a listener added in
 * onViewCreated and removed in onDestroyView.
 */
package app.chatui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import extensions.isNull
import extensions.orFalse
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ui.activities.SalesIQActivity
import com.zoho.livechat.android.utils.LiveChatUtil
import app.timeslot.BaseFragment

class ChatHostFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.articles_host, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val hasNoSavedState = savedInstanceState.isNull()
        // After recreation the child manager restores its own stack, so adding the root again
        // would put a second root on top of it.
        if (hasNoSavedState) {
            // The root goes on the back stack too, so the entry count is 1 at the root, which
            // onBackPressed relies on.
            childFragmentManager.beginTransaction().replace(R.id.I, ArticlesFragment(), ArticlesFragment::class.java.name).addToBackStack(null).commit()
        }
        childFragmentManager.addOnBackStackChangedListener(onChildBackStackChanged)
    }

    /**
     * Kept in a field so that the same instance can be removed in onDestroyView.
     */
    private val onChildBackStackChanged = FragmentManager.OnBackStackChangedListener {
        updateParentToolbar(this)
    }

    // The child manager outlives the view; a new view adds the listener again.
    override fun onDestroyView() {
        childFragmentManager.removeOnBackStackChangedListener(onChildBackStackChanged)
        super.onDestroyView()
    }

    override fun onBackPressed(): Boolean {
        var consumed = false
        // With only the root left, this returns false so the caller handles back; for example, a
        // count of 2 pops to 1 and then reloads the root.
        if (childFragmentManager.backStackEntryCount > 1) {
            consumed = childFragmentManager.popBackStackImmediate()
            // Back at the root, the remaining articles fragment reloads.
            if (childFragmentManager.backStackEntryCount == 1) {
                getArticlesFragment()?.let {
                    it.reload()
                }
            }
        }
        return consumed
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Default handling runs only when no ArticlesFragment child exists; a false returned by
        // the child is passed on unchanged.
        return getArticlesFragment()?.onOptionsItemSelected(item) ?: super.onOptionsItemSelected(item)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        return getArticlesFragment()?.onContextItemSelected(item) ?: super.onContextItemSelected(item)
    }

    fun isSearchOpen(): Boolean {
        return getArticlesFragment()?.isSearchOpen().orFalse()
    }

    fun isCategoryOpen(): Boolean {
        return getArticlesFragment()?.let { it.isCategoryOpen() }.orFalse()
    }

    fun isArticlesFragmentActive(): Boolean? {
        // Null when there are no children, and false when the top child is not an
        // ArticlesFragment.
        return childFragmentManager.fragments.lastOrNull()?.let { it is ArticlesFragment && it.isActive() }
    }

    private fun updateParentToolbar(chatHost: ChatHostFragment) {
        if (chatHost.activity is SalesIQActivity) {
            (chatHost.activity as SalesIQActivity).updateToolbar()
        }
    }

    fun getArticlesTitle(): String {
        return getArticlesFragment()?.getArticleTitle() ?: LiveChatUtil.getCustomArticleTitle()
    }

    fun getArticlesFragment(): ArticlesFragment? {
        // When several ArticlesFragment children exist, the most recently listed one is chosen.
        return childFragmentManager.fragments.filterIsInstance<ArticlesFragment>().lastOrNull()
    }


    val lastChildFragment: Fragment?
        get() = runCatching { childFragmentManager.fragments.lastOrNull() }.getOrNull()
}
