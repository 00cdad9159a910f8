package com.zoho.livechat.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.zoho.livechat.android.utils.LiveChatUtil;

import app.connection.PexConnection;
import app.launcher.LauncherUtil;
import imaging.ImageLoader;
import resources.ResourceCompat;
import server.ServerUrls;

/**
 * Follows the host app's activities, so the library knows which one is on screen.
 */
public class ApplicationManager implements Application.ActivityLifecycleCallbacks {

    /**
     * A handler on the main looper, for posting UI work from other threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity currentActivity;

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        // Every resume refreshes the launcher and the live connection.
        LauncherUtil.refresh();
        PexConnection.onResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the activity still on record is cleared, since the next one may already have
        // resumed.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The launcher is removed from every activity that is destroyed.
        LauncherUtil.removeLauncher(activity);
    }

    /**
     * Shows the attender's photo, loaded from the server, in the view; the default launcher icon
     * when the attender has no photo (no image key) or there is no server, and when loading fails.
     * The image key keys the cache, so a new photo is loaded anew.
     */
    public void updateAttenderImage(@Nullable ImageView imageView, @Nullable String imageKey, @Nullable String attenderId, boolean isBot) {
        if (imageView == null) {
            return;
        }
        Drawable defaultIcon = ResourceCompat.getDrawable(imageView.getContext(), R.drawable.launcher_icon);
        String baseUrl = ServerUrls.getBaseUrl();
        if (baseUrl == null || attenderId == null || imageKey == null || imageKey.isEmpty()) {
            imageView.setImageDrawable(defaultIcon);
            return;
        }
        // Example: screen name "shop" and bot "b1" give <base>/visitor/v2/shop/bots/b1/photo.
        String url = baseUrl + "/visitor/v2/" + LiveChatUtil.getScreenName() + (isBot ? "/bots/" : "/operators/") + attenderId + "/photo";
        ImageLoader.load(imageView, url, defaultIcon, true, true, null, imageView.getDrawable(), imageKey);
    }
}
