/*
 * Builds a new ServiceC from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceC

object ServiceCProvider : Function0<ServiceC> {
    override fun invoke() = ServiceC(MessagesUtil.serviceContext)
}
