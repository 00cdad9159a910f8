/*
 * Builds a new ServiceH from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceH

object ServiceHProvider : Function0<ServiceH> {
    override fun invoke() = ServiceH(MessagesUtil.serviceContext)
}
