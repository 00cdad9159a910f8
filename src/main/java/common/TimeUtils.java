package common;

import android.content.SharedPreferences;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import preferences.SettingsStore;

/**
 * The server's clock: the local time corrected by the offset that the live session stores
 * ("stime", local time minus server time).
 */
public class TimeUtils {

    /**
     * 0 until sync finds a stored value, so until then getCurrentTime is just the device time.
     */
    private static long offset;

    public static long getCurrentTime() {
        // For example, local time 1,000,500 with stime "500" gives 1,000,000.
        return System.currentTimeMillis() - offset;
    }

    /** Takes up the offset last stored by the live session. */
    public static void sync() {
        SharedPreferences preferences = SettingsStore.getInstance(MobilistenInitProvider.getApplication()).getPreferences();
        String stime = preferences.getString("stime", null);
        if (stime != null) {
            // A stored value that is not a whole number throws NumberFormatException here, and the
            // old offset stays.
            offset = Long.parseLong(stime);
        }
    }
}
