package com.zoho.salesiqembed.android.tracking;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import core.FontProvider;

/**
 * Stand-in for the visitor-tracking module, which can't be had here. Its one call tells whether
 * opening the chat should wait for a trigger that fires on widget interaction; here that is the
 * app setting "widget_interaction_trigger" the server gives at registration (false without it).
 */
public class UTSUtil {

    private static final List<Hashtable> triggers = new ArrayList<>();

    /** Takes a trigger rule of the app for the tracking module to watch. */
    public static void handleTrigger(Hashtable trigger) {
        triggers.add(trigger);
    }

    public static boolean shouldWaitForWidgetInteractionTrigger() {
        SharedPreferences preferences = FontProvider.getPreferences();
        return preferences != null && preferences.getBoolean("widget_interaction_trigger", false);
    }
}
