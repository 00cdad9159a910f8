package com.zoho.livechat.android.utils;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.io.IOException;

/**
 * Plays the chat's audio attachments, one at a time. Each is known by its key (the attachment's
 * download URL); the playing key is the key of the one that plays. While it plays, its row
 * is told the position every TICK_MS, through {@link MediaProgressCache}.
 */
public class AttachmentCache {

    /**
     * The progress is sent to the row five times a second.
     */
    private static final long TICK_MS = 200;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static String playingKey;
    private static MediaPlayer player;

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The tick posts itself again only while something plays, so it stops by itself once
            // the player is gone.
            if (player != null && playingKey != null) {
                int position = player.getCurrentPosition();
                MediaProgressCache.setProgress(playingKey, position);
                MediaProgressCache.notifyProgress(playingKey, position, true);
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    /** The key of the audio that plays, else null. */
    public static String getPlayingKey() {
        return playingKey;
    }

    /** Whether the audio of the key plays. */
    public static boolean isPlaying(String key) {
        return key != null && key.equals(playingKey);
    }

    /**
     * For the audio that plays: a progress of -1 pauses it (its position is kept), another
     * progress seeks to it. For any other: the one that plays stops, and the file at uri plays from
     * progress (ms).
     */
    public static void updatePlayback(String key, Uri uri, int progress) {
        if (isPlaying(key)) {
            if (progress < 0) {
                // A pause goes through the row's handle, which releases the player and keeps the
                // position as the row's progress.
                MediaProgressCache.getHandle(key).stop(player.getCurrentPosition(), true);
            } else {
                player.seekTo(progress);
            }
            return;
        }
        if (playingKey != null) {
            // Only one audio plays at a time, so the one that plays is stopped at its position
            // before another starts.
            MediaProgressCache.getHandle(playingKey).stop(player.getCurrentPosition(), true);
        }
        // A -1 for audio that doesn't play starts it from 0.
        play(key, uri, Math.max(progress, 0));
    }

    private static void play(String key, Uri uri, int progress) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(MobilistenInitProvider.getApplication(), uri);
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            LiveChatUtil.log(e);
            mediaPlayer.release();
            // On failure nothing is left playing, and the row is told it is not playing.
            MediaProgressCache.notifyProgress(key, progress, false);
            return;
        }
        player = mediaPlayer;
        playingKey = key;
        // At the end the audio is left at its start again.
        mediaPlayer.setOnCompletionListener(mp -> stop(key, 0, true));
        MediaProgressCache.setHandle(key, (position, notify) -> stop(key, position, notify));
        mediaPlayer.seekTo(progress);
        mediaPlayer.start();
        handler.post(tick);
    }

    private static void stop(String key, int progress, boolean notify) {
        if (!isPlaying(key)) {
            return;
        }
        // The tick is removed before the player is released, so no tick reads a released player.
        handler.removeCallbacks(tick);
        player.release();
        player = null;
        playingKey = null;
        MediaProgressCache.setHandle(key, null);
        MediaProgressCache.setProgress(key, progress);
        if (notify) {
            MediaProgressCache.notifyProgress(key, progress, false);
        }
    }
}
