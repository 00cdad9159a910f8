package app.conversations

import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource

/**
 * Obtains the local data source through ConversationsLocalDataSource.a() on every call, never
 * caching it.
 */
internal object ConversationDaoProvider : () -> ConversationsLocalDataSource {
    override fun invoke(): ConversationsLocalDataSource {
        return ConversationsLocalDataSource.a()
    }
}
