/*
 * Builds a new ServiceW from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceW

object ServiceWProvider : Function0<ServiceW> {
    override fun invoke() = ServiceW(MessagesUtil.serviceContext)
}
