package app.conversations

import caching.ContactCache

/**
 * Each call asks ContactCache.create() rather than holding an instance here.
 */
internal object SharedSettingsProvider : () -> ContactCache {
    override fun invoke(): ContactCache {
        return ContactCache.create()
    }
}
