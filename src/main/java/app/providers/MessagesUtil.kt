package app.providers

import android.app.Application
import com.zoho.livechat.android.provider.MobilistenInitProvider
import services.MessageSender
import services.ServiceA
import services.ServiceC
import services.ServiceD
import services.ServiceF
import services.ServiceH
import services.ServiceI
import services.ServiceJ
import services.ServiceK
import services.ServiceL
import services.ServiceM
import services.ServiceP
import services.ServiceQ
import services.ServiceR
import services.ServiceS
import services.ServiceT
import services.ServiceU
import services.ServiceV
import services.ServiceW
import services.ServiceX

/**
 * The messages module: its context and its services.
 */
object MessagesUtil {
    val serviceContext: Application
        get() = MobilistenInitProvider.getApplication()

    val messageSender: MessageSender by lazy(MessageSenderProvider)
    val serviceA: ServiceA by lazy(ServiceAProvider)
    val serviceC: ServiceC by lazy(ServiceCProvider)
    val serviceD: ServiceD by lazy(ServiceDProvider)
    val serviceF: ServiceF by lazy(ServiceFProvider)
    val serviceH: ServiceH by lazy(ServiceHProvider)
    val serviceI: ServiceI by lazy(ServiceIProvider)
    val serviceJ: ServiceJ by lazy(ServiceJProvider)
    val serviceK: ServiceK by lazy(ServiceKProvider)
    val serviceL: ServiceL by lazy(ServiceLProvider)
    val serviceM: ServiceM by lazy(ServiceMProvider)
    val serviceP: ServiceP by lazy(ServicePProvider)
    val serviceQ: ServiceQ by lazy(ServiceQProvider)
    val serviceR: ServiceR by lazy(ServiceRProvider)
    val serviceS: ServiceS by lazy(ServiceSProvider)
    val serviceT: ServiceT by lazy(ServiceTProvider)
    val serviceU: ServiceU by lazy(ServiceUProvider)
    val serviceV: ServiceV by lazy(ServiceVProvider)
    val serviceW: ServiceW by lazy(ServiceWProvider)
    val serviceX: ServiceX by lazy(ServiceXProvider)
}
