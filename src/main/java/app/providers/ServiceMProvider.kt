/*
 * Builds a new ServiceM from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceM

object ServiceMProvider : Function0<ServiceM> {
    override fun invoke() = ServiceM(MessagesUtil.serviceContext)
}
