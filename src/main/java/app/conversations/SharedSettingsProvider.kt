package app.conversations

import caching.ContactCache

/**
 * Each call asks ContactCache.getInstance() rather than holding an instance here.
 */
internal object SharedSettingsProvider : () -> ContactCache {
    override fun invoke(): ContactCache {
        return ContactCache.getInstance()
    }
}
