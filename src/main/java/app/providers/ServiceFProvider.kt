/*
 * Builds a new ServiceF from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceF

object ServiceFProvider : Function0<ServiceF> {
    override fun invoke() = ServiceF(MessagesUtil.serviceContext)
}
