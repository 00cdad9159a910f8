/*
 * Builds a new ServiceX from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceX

object ServiceXProvider : Function0<ServiceX> {
    override fun invoke() = ServiceX(MessagesUtil.serviceContext)
}
