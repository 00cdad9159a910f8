/*
 * Supplies a newly constructed ConversationsApi on every call, never caching one.
 */
package app.conversations

import remote.ConversationsApi

internal object DefaultHelperProvider : () -> ConversationsApi {
    override fun invoke(): ConversationsApi {
        return ConversationsApi()
    }
}
