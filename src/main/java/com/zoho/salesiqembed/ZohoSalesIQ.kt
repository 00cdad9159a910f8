package com.zoho.salesiqembed

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.sync.MutexProvider
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.modules.knowledgebase.ui.listeners.OpenResourceListener
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ArticlesActivity
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import remote.ArticlesApi

/**
 * The library's facade for the host app: opening its help resources.
 */
object ZohoSalesIQ {

    /** The kinds of help resources. */
    enum class ResourceType { Articles }

    /** Opening a help resource by id. */
    object KnowledgeBase {

        /**
         * Opens the resource's screen once the server has it, over the activity on screen (else
         * as a new task), and tells the listener; without it, tells the listener the failure.
         */
        @JvmStatic
        fun open(type: ResourceType, id: String, listener: OpenResourceListener?) {
            // open returns at once without waiting for the server; the outcome reaches the caller
            // only through the listener.
            MutexProvider.getCoroutineScope().launch {
                val response = when (type) {
                    ResourceType.Articles -> ArticlesApi().getArticle(LiveChatUtil.getScreenName(), id)
                }
                // Starting the activity and both listener calls happen on the main thread.
                withContext(Dispatchers.Main) {
                    if (response.isSuccess) {
                        // Uses the application context when no activity is on screen, so the
                        // screen still opens from the background.
                        val context: Context = ZohoLiveChat.getApplicationManager().currentActivity ?: MobilistenInitProvider.getApplication()
                        val intent = ArticlesActivity.intent(context, id)
                        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context
                        // that is not an Activity.
                        if (context !is Activity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(intent)
                        listener?.onSuccess()
                    } else {
                        val error = response.error
                        // The code is 0 when there is no error object. The message comes from the
                        // server's error first, then from the cause, and is null if neither has
                        // one.
                        listener?.onFailure(error?.code ?: 0, error?.errorResponse?.error?.message ?: error?.cause?.message)
                    }
                }
            }
        }
    }
}
