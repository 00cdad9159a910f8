/*
 * Builds a new ServiceL from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceL

object ServiceLProvider : Function0<ServiceL> {
    override fun invoke() = ServiceL(MessagesUtil.serviceContext)
}
