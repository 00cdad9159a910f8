package app.conversations

import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource

/**
 * Builds a new local data source on every call, never caching it.
 */
internal object ConversationDaoProvider : () -> ConversationsLocalDataSource {
    override fun invoke(): ConversationsLocalDataSource {
        return ConversationsLocalDataSource()
    }
}
