package com.zoho.livechat.android.utils;

import android.app.Application;
import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.messages.MessagesRepository;
import app.providers.MessagesUtil;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import uploads.UploadFileType;

/**
 * The file transfers of the chat. The uploads of the visitor's files run as jobs of the messages
 * module (uploadJobs); the downloads of attachments run here: a download stores the file in the
 * chat's directory, tells its progress to the messages repository, and then records the file in
 * the message's extras, which shows the attachment as on the device.
 */
public class UploadManager {

    /** The running upload of each message, under "chatId_messageId". */
    public static final HashMap<String, Job> uploadJobs = new HashMap<>();

    /** The chat's directory under the app's files. */
    public static final String DIRECTORY = "attachments";

    /**
     * Created lazily; getInstance is synchronized so only one instance is made.
     */
    private static UploadManager instance;

    /**
     * A cached pool gives each concurrent download its own thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Holds an unmodifiable set that is replaced as a whole, so collectors see each change as a
     * new value.
     */
    private final MutableStateFlow<Set<String>> downloads = StateFlowKt.MutableStateFlow(Collections.<String>emptySet());

    public static synchronized UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    /** Whether the attachment of the message is being downloaded. */
    public boolean isDownloading(String messageId) {
        return downloads.getValue().contains(messageId);
    }

    /** The messages whose attachments are being downloaded; it changes as a download starts or ends. */
    public StateFlow<Set<String>> getDownloads() {
        return downloads;
    }

    /**
     * Downloads the attachment at url into the chat's directory as fileName, unless the message's
     * attachment is downloading already. size is the attachment's size in bytes: a download that
     * ends with fewer bytes failed, and leaves no file.
     */
    public void startDownload(String chatId, String messageId, String url, String fileName, long size) {
        // The check and the mark share one lock, so two calls for the same message cannot both
        // start a download.
        synchronized (this) {
            if (isDownloading(messageId)) {
                return;
            }
            setDownloading(messageId, true);
        }
        executor.execute(() -> download(chatId, messageId, url, fileName, size));
    }

    private void download(String chatId, String messageId, String url, String fileName, long size) {
        Application application = MobilistenInitProvider.getApplication();
        MessagesRepository repository = MessagesRepository.Factory.getInstance(application);
        // A file of the same name in the directory is overwritten.
        File file = new File(getDirectory(application), fileName);
        try {
            HttpURLConnection connection = LiveChatUtil.getCommonHeaders((HttpURLConnection) new URL(url).openConnection());
            // getResponseCode does the request; any status of 400 or above fails the download.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("Download failed: HTTP " + connection.getResponseCode());
            }
            // Without a size, Content-Length is used; when that is -1, no progress is reported.
            long total = size > 0 ? size : connection.getContentLengthLong();
            long received = 0;
            int percent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    received += read;
                    // Progress is reported only when the whole percentage changes, e.g. 8192 of
                    // 50000 bytes gives 16.
                    if (total > 0 && received * 100 / total != percent) {
                        percent = (int) (received * 100 / total);
                        repository.setTransferProgress(chatId, messageId, percent);
                    }
                }
            }
            // With size 0 or less this check never fails, so any length is kept.
            if (received < size) {
                throw new IOException("Download incomplete: " + received + " of " + size + " bytes");
            }
            // The extras are recorded only after the file is fully written and closed.
            MessagesUtil.updateMessageExtras(chatId, messageId, getLocalFileExtras(file, null));
        } catch (IOException e) {
            LiveChatUtil.log(e);
            // The partial file is removed so it cannot show as a downloaded attachment.
            file.delete();
        } finally {
            // Runs on success and failure alike, clearing the progress and freeing the message for
            // another download.
            repository.setTransferProgress(chatId, messageId, null);
            setDownloading(messageId, false);
        }
    }

    private synchronized void setDownloading(String messageId, boolean downloading) {
        Set<String> ids = new HashSet<>(downloads.getValue());
        if (downloading) {
            ids.add(messageId);
        } else {
            ids.remove(messageId);
        }
        downloads.setValue(Collections.unmodifiableSet(ids));
    }

    /** The chat's directory, made if it isn't there. */
    public static File getDirectory(Context context) {
        File directory = new File(context.getFilesDir(), DIRECTORY);
        directory.mkdirs();
        return directory;
    }

    /**
     * The extras of a file on the device: its path and size, and for audio or video its play time
     * in milliseconds and as "m:ss" (0 and "0:00" when the file has none).
     */
    public static Message.Extras getLocalFileExtras(File file, UploadFileType uploadFileType) {
        long duration = 0L;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A file that is not media throws here; the RuntimeException catch leaves the duration
            // at 0.
            retriever.setDataSource(file.getAbsolutePath());
            duration = LiveChatUtil.getLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            LiveChatUtil.log("No play time in " + file.getName());
        } finally {
            // release runs even when reading the metadata failed.
            try {
                retriever.release();
            } catch (IOException e) {
                LiveChatUtil.log(e);
            }
        }
        long seconds = duration / 1000;
        // e.g. 125000 ms gives 125 s, written as "2:05"; seconds below 10 get a leading zero.
        String durationText = seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
        return new Message.Extras(file.getAbsolutePath(), file.length(), duration, durationText, uploadFileType);
    }
}
