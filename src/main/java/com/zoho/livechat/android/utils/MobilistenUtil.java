package com.zoho.livechat.android.utils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.util.Locale;

public class MobilistenUtil {

    /** Whether the default locale is written right to left (Arabic, Hebrew, …). */
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /** Shows the message in a short toast, on the main thread; does nothing for an empty message or before the app has started the library. */
    public static void showToast(String message) {
        // Null until the init provider has stored the application.
        Application application = MobilistenInitProvider.getApplication();
        if (application == null || TextUtils.isEmpty(message)) {
            return;
        }
        // Posting to the main looper lets callers on background threads show a toast.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(application, message, Toast.LENGTH_SHORT).show());
    }
}
