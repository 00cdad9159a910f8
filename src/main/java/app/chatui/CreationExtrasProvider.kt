package app.chatui

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Supplies the creation extras: the given producer's, else the owner's defaults, else empty ones.
 */
class CreationExtrasProvider(private val provider: (() -> CreationExtras)?, private val owner: Lazy<ViewModelStoreOwner>) : () -> CreationExtras {
    /**
     * A caller-supplied producer wins; an owner without a default factory falls back to empty
     * extras, never null.
     */
    override fun invoke(): CreationExtras =
        provider?.invoke()
            ?: (owner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
            ?: CreationExtras.Empty
}
