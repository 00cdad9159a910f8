/*
 * Builds a new ServiceQ from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceQ

object ServiceQProvider : Function0<ServiceQ> {
    override fun invoke() = ServiceQ(MessagesUtil.serviceContext)
}
