package app.providers

import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat

import dialogs.DialogHelper

class ShareImageSizeLimitJob {
    // Tells the user on the current activity, if there is one, that the image is over the size limit.
    fun run(): Unit? =
        ZohoLiveChat.getApplicationManager()?.currentActivity?.let { activity ->
            DialogHelper.show(
                activity,
                activity.getString(R.string.M2),
                positiveButtonText = activity.getString(R.string.y2)
            )
        }
}
