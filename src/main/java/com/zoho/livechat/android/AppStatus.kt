package com.zoho.livechat.android

import app.sync.MutexProvider
import android.net.ConnectivityManager
import android.net.Network
import com.google.gson.JsonObject
import app.connection.PexConnection
import app.visitor.DepartmentPresenceFetcher
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import preferences.SettingsStore
import remote.HttpClient
import server.ServerUrls

/**
 * The start against the chat server: on the first start the visitor is registered with the host
 * app's keys, and the visitor's identity and the app's settings are stored; then the live
 * connection opens and the departments' presence is fetched.
 */
object AppStatus {

    /** Runs in the background; does nothing without a server setting or app key. */
    @JvmStatic
    fun refresh(): Job? {
        // Without a base URL or an app key nothing is started: no job and no network callback.
        if (ServerUrls.getBaseUrl() == null || LiveChatUtil.getAppkey() == null) {
            return null
        }
        // The callback is registered before the job starts, and only once per process.
        followNetwork()
        return MutexProvider.getCoroutineScope().launch {
            // A stored wms id marks a registered visitor. Registration runs before the connection
            // opens, within the same job.
            if (SettingsStore.getInstance(MobilistenInitProvider.getApplication()).getVisitorWmsId() == null) {
                register()
            }
            PexConnection.connect()
            // Presence is fetched only when an app id is stored.
            SettingsStore.getInstance(MobilistenInitProvider.getApplication()).getAppId()?.let { DepartmentPresenceFetcher(it).start() }
        }
    }

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** The live connection stops when the network is lost and opens again when one is back. */
    private fun followNetwork() {
        if (networkCallback != null) {
            return
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = PexConnection.connect()

            override fun onLost(network: Network) = PexConnection.onNetworkDown()
        }
        networkCallback = callback
        MobilistenInitProvider.getApplication().getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(callback)
    }

    private suspend fun register() {
        val response = HttpClient.request<JsonObject>("POST", "/visitor/v2/register", emptyMap(), JsonObject::class.java)
        // On failure only the error is logged; nothing is stored, so the next refresh registers
        // again.
        val data = response.data ?: return LiveChatUtil.log("Registration failed: " + response.error?.cause)
        val editor = SettingsStore.getInstance(MobilistenInitProvider.getApplication()).preferences.edit()
        // Only the keys the response holds are written; the others keep their stored values.
        for (key in listOf("screenname", "appid", "visitorid", "wmsid", "annonid", "sid", "zldt", "android_channel", "wms_server_url")) {
            data.get(key)?.let { editor.putString(key, it.asString) }
        }
        data.getAsJsonObject("settings")?.entrySet()?.forEach { (key, value) ->
            val primitive = value.asJsonPrimitive
            when {
                primitive.isBoolean -> editor.putBoolean(key, primitive.asBoolean)
                primitive.isNumber -> editor.putLong(key, primitive.asLong)
                else -> editor.putString(key, primitive.asString)
            }
        }
        // apply writes in the background, and all of these keys are written together.
        editor.apply()
    }
}
