package app.providers

import app.messages.MessagesRepository

import com.zoho.livechat.android.provider.MobilistenInitProvider

object MessagesRepositoryProvider : Function0<MessagesRepository> {
    /**
     * Throws NullPointerException if MobilistenInitProvider.getApplication() returns null at call time.
     */
    override fun invoke(): MessagesRepository =
        MessagesRepository.getInstance(MobilistenInitProvider.getApplication()!!)
}
