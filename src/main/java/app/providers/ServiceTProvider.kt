/*
 * Builds a new ServiceT from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceT

object ServiceTProvider : Function0<ServiceT> {
    override fun invoke() = ServiceT(MessagesUtil.serviceContext)
}
