package com.zoho.livechat.android.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The play state of the chat's audio attachments, each under its key (the attachment's download
 * URL): the position it was left at, the listener of the row that shows it, and the handle that
 * stops it while it plays.
 */
public class MediaProgressCache {

    /** Told the play position in milliseconds and whether the audio plays. */
    public interface ProgressListener {
        void onProgress(int progress, boolean isPlaying);
    }

    /** Stops the audio that plays, leaving it at progress (ms); notify tells its row. */
    public interface PlaybackHandle {
        void stop(int progress, boolean notify);
    }

    /**
     * Static, so a position, listener or handle outlives the row that showed it and lasts as long
     * as the process.
     */
    private static final Map<String, Integer> progresses = new HashMap<>();
    private static final Map<String, ProgressListener> listeners = new HashMap<>();
    private static final Map<String, PlaybackHandle> handles = new HashMap<>();

    /** The position the audio was left at, in milliseconds; 0 when it never played. */
    public static int getProgress(String key) {
        Integer progress = progresses.get(key);
        // A key that never played has no entry, and unboxing that null would throw.
        return progress == null ? 0 : progress;
    }

    public static void setProgress(String key, int progress) {
        progresses.put(key, progress);
    }

    /** The row that shows the audio now; it replaces the one that showed it before. */
    public static void setProgressListener(String key, ProgressListener listener) {
        listeners.put(key, listener);
    }

    /** Tells the audio's row its position and whether it plays. */
    public static void notifyProgress(String key, int progress, boolean isPlaying) {
        // With no row shown for the key, the call does nothing.
        ProgressListener listener = listeners.get(key);
        if (listener != null) {
            listener.onProgress(progress, isPlaying);
        }
    }

    /** The handle of the audio while it plays, else null. */
    public static PlaybackHandle getHandle(String key) {
        return handles.get(key);
    }

    /** Sets the audio's handle; null when it stops playing. */
    public static void setHandle(String key, PlaybackHandle handle) {
        // A null handle removes the entry, so getHandle gives null once the audio stops.
        if (handle == null) {
            handles.remove(key);
        } else {
            handles.put(key, handle);
        }
    }
}
