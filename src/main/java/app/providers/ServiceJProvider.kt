/*
 * Builds a new ServiceJ from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceJ

object ServiceJProvider : Function0<ServiceJ> {
    override fun invoke() = ServiceJ(MessagesUtil.serviceContext)
}
