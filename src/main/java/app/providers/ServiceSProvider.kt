/*
 * Builds a new ServiceS from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceS

object ServiceSProvider : Function0<ServiceS> {
    override fun invoke() = ServiceS(MessagesUtil.serviceContext)
}
