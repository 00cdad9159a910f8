package app.conversations

import aa.ContactCache

/**
 * Each call asks ContactCache.b() rather than holding an instance here.
 */
internal object SharedSettingsProvider : () -> ContactCache {
    override fun invoke(): ContactCache {
        return ContactCache.b()
    }
}
