/*
 * Runs SendMessageJob without a ServerRule. It checks that the job stored the outgoing message
 * locally with status Sending, with text, display name and sender taken from its arguments.
 */
package app.providers

import app.messages.MessagesRepository
import com.zoho.livechat.android.Host
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendMessageJobTest {

    @Test
    fun storesTheOutgoingMessageAsSending() = runBlocking {
        val application = Host.start()

        SendMessageJob("chat1", "visitor-1", "Hello", "1700000000000", "Ann", Message.MessageType.Text, null, null, null).run()

        // getMessages("chat1") emits the chat's messages. single() fails if the job stored none or
        // more than one.
        val stored = MessagesRepository.getInstance(application).getMessages("chat1").first().single()
        assertEquals("Hello", stored.message)
        assertEquals(Message.Status.Sending, stored.status)
        assertEquals("Ann", stored.displayName)
        assertEquals("visitor-1", stored.sender)
    }
}
