/*
 * Builds a new ServiceA from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceA

object ServiceAProvider : Function0<ServiceA> {
    override fun invoke() = ServiceA(MessagesUtil.serviceContext)
}
