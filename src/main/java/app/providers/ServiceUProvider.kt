/*
 * Builds a new ServiceU from MessagesUtil.serviceContext on each invocation.
 */
package app.providers

import services.ServiceU

object ServiceUProvider : Function0<ServiceU> {
    override fun invoke() = ServiceU(MessagesUtil.serviceContext)
}
