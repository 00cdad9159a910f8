/*
 * Builds a new ServiceR from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceR

object ServiceRProvider : Function0<ServiceR> {
    override fun invoke() = ServiceR(MessagesUtil.serviceContext)
}
