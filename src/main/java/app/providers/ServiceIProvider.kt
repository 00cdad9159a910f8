/*
 * Builds a new ServiceI from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceI

object ServiceIProvider : Function0<ServiceI> {
    override fun invoke() = ServiceI(MessagesUtil.serviceContext)
}
