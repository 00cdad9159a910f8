/*
 * Supplies a new MessageSender built from MessagesUtil.serviceContext on every invoke.
 */
package app.providers

import services.MessageSender

object MessageSenderProvider : Function0<MessageSender> {
    override fun invoke() = MessageSender(MessagesUtil.serviceContext)
}
