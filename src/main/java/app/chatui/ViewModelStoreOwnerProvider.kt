package app.chatui

import androidx.lifecycle.ViewModelStoreOwner

/**
 * Resolves the view model store owner from the given producer.
 */
class ViewModelStoreOwnerProvider(private val provider: () -> ViewModelStoreOwner) : () -> ViewModelStoreOwner {
    /**
     * The producer is called again on every invoke; nothing is cached here.
     */
    override fun invoke(): ViewModelStoreOwner = provider()
}
