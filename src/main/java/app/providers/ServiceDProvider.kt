/*
 * Builds a new ServiceD from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceD

object ServiceDProvider : Function0<ServiceD> {
    override fun invoke() = ServiceD(MessagesUtil.serviceContext)
}
