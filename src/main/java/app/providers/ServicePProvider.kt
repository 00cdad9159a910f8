/*
 * Builds a new ServiceP from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceP

object ServicePProvider : Function0<ServiceP> {
    override fun invoke() = ServiceP(MessagesUtil.serviceContext)
}
