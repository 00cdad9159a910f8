/*
 * Builds a new ServiceV from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceV

object ServiceVProvider : Function0<ServiceV> {
    override fun invoke() = ServiceV(MessagesUtil.serviceContext)
}
