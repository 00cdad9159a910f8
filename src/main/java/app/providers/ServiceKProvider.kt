/*
 * Builds a new ServiceK from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceK

object ServiceKProvider : Function0<ServiceK> {
    override fun invoke() = ServiceK(MessagesUtil.serviceContext)
}
