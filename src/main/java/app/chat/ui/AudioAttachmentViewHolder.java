/*
 * Binds one audio-attachment chat message into a recycled list row and drives its playback and
 * transfer controls. In bindMessage, an unread message that is sending, uploading or failed gets a
 * spinner or a retry icon. A sent or read message gets play/pause and a draggable seek bar once
 * its local file is complete, and otherwise a download button, or a spinner while a download runs.
 * The download URL built from the chat and attachment is the key into AttachmentCache and
 * MediaProgressCache, which keep play state and position across rebinds. updateProgress and
 * updateUploadProgress receive progress callbacks and drop any meant for a message the holder no
 * longer shows.
 */
package app.chat.ui;

import helpers.BackgroundHelper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout;
import com.zoho.livechat.android.utils.AttachmentCache;
import com.zoho.livechat.android.utils.FileNameHelper;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.MediaProgressCache;
import com.zoho.livechat.android.utils.ThemeUtils;
import com.zoho.livechat.android.utils.UploadManager;

import java.io.File;
import java.net.URLEncoder;

import display.ViewUtils;
import server.ServerUrls;
import listeners.CardActionListener;

/**
 * Row holder for audio messages in either direction; the layout and colors depend on the incoming
 * flag and on whether the message carries a comment.
 */
public class AudioAttachmentViewHolder extends BaseMessageViewHolder {
    /**
     * Shown for outgoing messages; in the comment layout it holds the delivery status, and the
     * no-comment layout uses secondaryStatusIcon instead.
     */
    public ImageView statusIcon;
    public ImageView secondaryStatusIcon;

    private LinearLayout messageContainer;
    private LinearLayout bubbleLayout;
    private ConstraintLayout contentLayout;

    private ImageView playPauseIcon;
    private RelativeLayout downloadContainer;
    private RelativeLayout transferContainer;
    private RelativeLayout playPauseContainer;
    private CircularProgressView progressView;
    private ImageView actionIcon;
    private SeekBar seekBar;
    private TextView durationText;

    private ConstraintLayout commentContainer;
    private MobilistenFlexboxLayout flexboxLayout;
    private TextView timeText;
    private TextView timeTextNoComment;
    private TextView commentText;
    /**
     * Set on every bindMessage and read by callbacks that outlive a bind, so they act on the
     * message shown now rather than the one captured earlier.
     */
    private Message currentMessage;
    private SalesIQChat currentChat;
    private final CardActionListener listener;


    /**
     * The constructor only looks up views and fixes the card width; all per-message state is
     * applied later in bindMessage.
     */
    public AudioAttachmentViewHolder(View itemView, boolean isIncoming, CardActionListener listener) {
        super(itemView, isIncoming);
        this.isIncoming = isIncoming;

        messageContainer = itemView.findViewById(R.id.P6);
        // The cast assumes the container's parent is a ConstraintLayout; the width comes from the
        // base class so every audio card has the same size.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) messageContainer.getLayoutParams();
        layoutParams.width = getCardWidth();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        messageContainer.setLayoutParams(layoutParams);
        bubbleLayout = itemView.findViewById(R.id.H0);
        contentLayout = itemView.findViewById(R.id.N0);

        downloadContainer = itemView.findViewById(R.id.A0);
        playPauseIcon = itemView.findViewById(R.id.x0);

        transferContainer = itemView.findViewById(R.id.B0);
        playPauseContainer = itemView.findViewById(R.id.B);
        progressView = itemView.findViewById(R.id.I0);
        actionIcon = itemView.findViewById(R.id.y0);
        seekBar = itemView.findViewById(R.id.J0);
        durationText = itemView.findViewById(R.id.C0);
        durationText.setTypeface(ViewUtils.getBoldTypeface());

        commentContainer = itemView.findViewById(R.id.L0);
        flexboxLayout = itemView.findViewById(R.id.D0);
        timeTextNoComment = itemView.findViewById(R.id.M0);
        timeTextNoComment.setTypeface(ViewUtils.getMediumTypeface());
        timeText = itemView.findViewById(R.id.F0);
        timeText.setTypeface(ViewUtils.getMediumTypeface());
        secondaryStatusIcon = itemView.findViewById(R.id.K0);
        statusIcon = itemView.findViewById(R.id.E0);
        commentText = itemView.findViewById(R.id.z0);
        this.listener = listener;
    }
    
    /**
     * Picks one of four theme attributes: incoming with comment, incoming without, outgoing with
     * comment, outgoing without; the same pairing is used for the progress view and action icon
     * tints in bindMessage.
     */
    private static int getMessageColor(boolean isIncoming, boolean hasComment) {
        return isIncoming ? (hasComment ? R.attr.p : R.attr.t) : (hasComment ? R.attr.q : R.attr.u);
    }
    
    /**
     * Turns a millisecond count into m:ss, padding seconds below ten; for example "125000" gives
     * 125 s, so 2 minutes and 5 seconds, "2:05". A null input returns null, and a non-numeric
     * string makes Long.valueOf throw NumberFormatException.
     */
    private static String formatDuration(String durationMillis) {
        String mediaDuration = null;
        if(durationMillis != null) {
            long mediaDurationInSeconds = Long.valueOf(durationMillis)/1000;
            long minutes = mediaDurationInSeconds / 60;
            long seconds = mediaDurationInSeconds % 60;
            mediaDuration = minutes+":" + (seconds < 10 ? "0" : "") + seconds;
        }
        return mediaDuration;
    }
    
    /**
     * Play and pause icons are tinted with the same color so switching between them keeps the
     * row's palette.
     */
    private Drawable getPlayDrawable(boolean incoming, boolean commentExist) {
        return LiveChatUtil.changeDrawableColor(playPauseContainer.getContext(), R.drawable.play, ThemeUtils.getColor(playPauseContainer.getContext(), getMessageColor(incoming, commentExist)));
    }
    
    private Drawable getPauseDrawable(boolean incoming, boolean commentExist) {
        return LiveChatUtil.changeDrawableColor(playPauseContainer.getContext(), R.drawable.pause,  ThemeUtils.getColor(playPauseContainer.getContext(), getMessageColor(incoming, commentExist)));
    }

    /**
     * Builds the download endpoint, which also serves as the cache key for playback and download
     * state. The url and the file name are URL-encoded; the size is appended as given. Any
     * exception is logged and the result stays an empty string.
     */
    private String buildDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
        String endPoint = "";
        try {
            // The path holds the screen name and the visitor id of the chat, so the same
            // attachment in another chat gives a different key.
            endPoint = ServerUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());
            endPoint += "?url=" + URLEncoder.encode(attachment.getUrl(), "UTF-8") + "&file_size=" + attachment.getSize();
            endPoint += "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return endPoint;
    }

    /**
     * Returns Unit so it can be passed as this::onDownloadResult to handleAttachmentClick; a
     * successful transfer rebinds the current chat with the returned message so the row moves to
     * its playable state, and a failure leaves the row as it is.
     */
    private kotlin.Unit onDownloadResult(Boolean success, Message message) {
        if (success) bindMessage(currentChat, message);
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Uses the currentChat and currentMessage fields, so a click after the holder is recycled acts
     * on the message bound at that moment.
     */
    private void onTransferClick(CardActionListener listener, View v) {
        handleAttachmentClick(currentChat, currentMessage, actionIcon, listener, this::onDownloadResult);
    }
    
    /**
     * Called from the MediaProgressCache listener registered in bindMessage; progress is in the
     * seek bar's units, which formatDuration reads as milliseconds.
     */
    private void updateProgress(Message message, int progress, boolean isPlaying) {
        ChatActivity chatActivity = (ChatActivity)itemView.getContext();
        // A holder bound to another message since no longer shows this audio.
        if (!message.getId().equals(currentMessage.getId())) return;

        // NO_POSITION (-1) means the holder is detached from the adapter, so its views are not on
        // screen and are left alone.
        if(chatActivity != null && LiveChatUtil.isActivityLive(chatActivity) && getBindingAdapterPosition() != -1) {
            seekBar.setProgress(progress);
            // At zero the full media duration is shown instead of "0:00"; for example progress
            // 65000 shows "1:05".
            if (progress != 0) {
                durationText.setText(formatDuration(progress + ""));
            } else {
                durationText.setText(message.getExtras().getMediaDurationText());
            }
            if (isPlaying) {
                playPauseIcon.setImageDrawable(getPauseDrawable(isIncoming, message.getComment() != null));
            } else {
                playPauseIcon.setImageDrawable(getPlayDrawable(isIncoming, message.getComment() != null));
            }
        }
    }

    /**
     * Tap handler for a fully downloaded file: it stops any other playing audio first, then hands
     * this file and a position to AttachmentCache.updatePlayback.
     */
    private void onPlayPauseClick(String endPoint, Message message, File downloadedFile, View view) {
        // check any media is playing then pause that
        String playingKey = AttachmentCache.getPlayingKey();
        // The other track's current position is written back to MediaProgressCache so its own row
        // can resume from there when rebound.
        if (playingKey != null && !playingKey.equals(endPoint)) {
            MediaProgressCache.PlaybackHandle playbackHandle = MediaProgressCache.getHandle(playingKey);
            if (playbackHandle != null) {
                playbackHandle.stop(MediaProgressCache.getProgress(playingKey), true);
                MediaProgressCache.setProgress(playingKey, MediaProgressCache.getProgress(playingKey));
            }
        }

        Uri uri = null;
        int progress = -1;
        // If this endpoint is already playing, -1 is passed as the position; otherwise the seek
        // bar's position is passed so playback starts where the user left the thumb.
        if (AttachmentCache.isPlaying(endPoint)) {
            playPauseIcon.setImageDrawable(getPauseDrawable(isIncoming, message.getComment() != null));
            uri = Uri.fromFile(downloadedFile);
            progress = -1;
        } else {
            playPauseIcon.setImageDrawable(getPlayDrawable(isIncoming, message.getComment() != null));
            uri = Uri.fromFile(downloadedFile);
            progress = seekBar.getProgress();
        }
        AttachmentCache.updatePlayback(endPoint, uri, progress);
    }

    /**
     * Starts the transfer before rebinding, so that bindMessage takes the isDownloading branch and
     * shows the spinner.
     */
    private void startFileDownload(Message message, String endPoint, SalesIQChat chat, View view) {
        // The local file name is derived from the attachment's name and the message id read as a
        // long; the endpoint doubles as the key that bindMessage later uses for the cache lookups.
        UploadManager.getInstance().startDownload(message.getChatId(), message.getId(), endPoint, FileNameHelper.INSTANCE.getFileName(message.getAttachment().getFileName(), LiveChatUtil.getLong(message.getId())), message.getAttachment().getSize());
        // The spinner is shown right away, before the rebind below reaches the isDownloading
        // branch.
        transferContainer.setVisibility(View.VISIBLE);
        playPauseContainer.setVisibility(View.GONE);
        actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(), R.drawable.download, Color.WHITE));
        progressView.setVisibility(View.VISIBLE);
        bindMessage(chat, message);
    }

    /**
     * Used for the Failure status; the transfer container keeps the click set at the top of
     * bindMessage, so tapping the retry icon goes through onTransferClick.
     */
    private void showUploadFailed() {
        // Hide status icons for failed uploads
        secondaryStatusIcon.setVisibility(View.GONE);
        statusIcon.setVisibility(View.GONE);

        transferContainer.setVisibility(View.VISIBLE);
        playPauseContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        actionIcon.setImageResource(R.drawable.retry);
    }

    /**
     * Returning true from onTouch consumes every touch so the thumb cannot be dragged; returning
     * false lets SeekBar's own touch handling run.
     */
    private void setSeekBarTouchEnabled(boolean enabled) {
        if (enabled) {
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        } else {
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Applies only while this holder shows the same message and that message is uploading or
     * downloading; negative progress is ignored.
     */
    public void updateUploadProgress(String messageId, int progress) {
        if((currentMessage.getStatus() == Message.Status.Uploading || UploadManager.getInstance().isDownloading(messageId)) && currentMessage.getId().equals(messageId) && getBindingAdapterPosition() != -1 && progress > -1) {
            // The first real progress value stops the indeterminate animation and switches the
            // view to a determinate ring, so later calls only move the value.
            if (progressView.isAnimating()) {
                progressView.stopAnimation();
                progressView.setIndeterminate(false);
            }

            progressView.setProgress(progress);
        }
    }

    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        // The base class binds first; everything below overrides views it may have set.
        super.bindMessage(chat, message);
        currentMessage = message;
        currentChat = chat;
        // The comment view is hidden by default and only the comment branch below shows it again.
        commentText.setVisibility(View.GONE);
        // A playable file below removes the transfer container's click; every other state uses it.
        transferContainer.setOnClickListener(v -> onTransferClick(listener, v));
        // Without an attachment nothing past the listener and comment reset is bound.
        if (message.getAttachment() == null) return;

        if (this.isIncoming) {
            statusIcon.setVisibility(View.GONE);
            timeText.setTextColor(ThemeUtils.getColor(progressView.getContext(), R.attr.l1));
        } else {
            timeText.setTextColor(ThemeUtils.getColor(progressView.getContext(), R.attr.m1));
            statusIcon.setVisibility(View.VISIBLE);
            updateStatusIcon(statusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
        }
        // A recycled holder may still show another message's position, so the bar is reset before
        // the state below restores it.
        seekBar.setProgress(0);
        // This one string is the key for AttachmentCache and MediaProgressCache in every branch
        // below and in the listeners they register.
        String endPoint = buildDownloadUrl(chat, message.getAttachment());
        String timeOnly = message.getFormattedClientTime();

        // With a comment, the comment text and time sit in the flexbox inside the bubble, and the
        // separate time footer is hidden.
        if (message.getComment() != null) {
            commentContainer.setVisibility(View.GONE);
            flexboxLayout.setVisibility(View.VISIBLE);
            bubbleLayout.setPadding(ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), ViewUtils.dpToPx(10));
            commentText.setVisibility(View.VISIBLE);
            MessageTextRenderer.setFormattedText(commentText, message.getComment(), isIncoming);
            timeText.setText(timeOnly);

            if (isIncoming) {
                progressView.setColor(ThemeUtils.getColor(progressView.getContext(), R.attr.p));
                actionIcon.setColorFilter(ThemeUtils.getColor(progressView.getContext(), R.attr.p));
                contentLayout.setBackgroundResource(R.drawable.bubble_background);
                contentLayout.setBackgroundColor(ThemeUtils.getColor(contentLayout.getContext(), R.attr.c1));
                seekBar.getProgressDrawable().setColorFilter(ThemeUtils.getColor(seekBar.getContext(), R.attr.v), PorterDuff.Mode.SRC_IN);
                downloadContainer.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(downloadContainer.getContext(), R.attr.n)));
                commentText.setTextColor(ThemeUtils.getColor(commentText.getContext(), android.R.attr.textColorPrimary));
                durationText.setTextColor(ThemeUtils.getColor(durationText.getContext(), R.attr.D));
                seekBar.getThumb().setTint(ThemeUtils.getColor(seekBar.getContext(), R.attr.x));
            } else {
                progressView.setColor(ThemeUtils.getColor(progressView.getContext(), R.attr.q));
                actionIcon.setColorFilter(ThemeUtils.getColor(progressView.getContext(), R.attr.q));
                contentLayout.setBackgroundResource(R.drawable.bubble_background);
                contentLayout.setBackgroundColor(ThemeUtils.getColor(contentLayout.getContext(), R.attr.d1));
                seekBar.getProgressDrawable().setColorFilter(ThemeUtils.getColor(seekBar.getContext(), R.attr.w), PorterDuff.Mode.SRC_IN);
                downloadContainer.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(downloadContainer.getContext(), R.attr.o)));
                commentText.setTextColor(ThemeUtils.getColor(commentText.getContext(), R.attr.k1));
                durationText.setTextColor(ThemeUtils.getColor(durationText.getContext(), R.attr.E));
                seekBar.getThumb().setTint(ThemeUtils.getColor(seekBar.getContext(), R.attr.y));
            }

            if (!isIncoming) {
                statusIcon.setVisibility(View.VISIBLE);
                updateStatusIcon(statusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
            }

            // Only the top two corners are rounded at 10dp; the eight values are given as pairs
            // per corner in the order top-left, top-right, bottom-right, bottom-left.
            float radius = ViewUtils.dpToPx(10);
            float topLeftRadius = radius;
            float topRightRadius = radius;
            float bottomRightRadius = 0;
            float bottomLeftRadius = 0;
            BackgroundHelper.applyRoundedBackground(bubbleLayout, new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius}, null, ThemeUtils.getColor(bubbleLayout.getContext(), R.attr.j));
        } else {
            commentText.setVisibility(View.GONE);
            commentContainer.setVisibility(View.VISIBLE);
            flexboxLayout.setVisibility(View.GONE);
            bubbleLayout.setPadding(ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), 0);
            timeTextNoComment.setText(timeOnly);
            
            if (isIncoming) {
                progressView.setColor(ThemeUtils.getColor(progressView.getContext(), R.attr.t));
                actionIcon.setColorFilter(ThemeUtils.getColor(progressView.getContext(), R.attr.t));
                contentLayout.setBackgroundResource(R.drawable.bubble_background);
                contentLayout.setBackgroundColor(ThemeUtils.getColor(contentLayout.getContext(), R.attr.c1));
                seekBar.getProgressDrawable().setColorFilter(ThemeUtils.getColor(seekBar.getContext(), R.attr.B), PorterDuff.Mode.SRC_IN);
                downloadContainer.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(downloadContainer.getContext(), R.attr.r)));
                commentContainer.setBackgroundColor(ThemeUtils.getColor(contentLayout.getContext(), R.attr.c1));
                timeTextNoComment.setTextColor(ThemeUtils.getColor(timeTextNoComment.getContext(), R.attr.l1));
                bubbleLayout.setBackgroundColor(ThemeUtils.getColor(bubbleLayout.getContext(), R.attr.c1));
                durationText.setTextColor(ThemeUtils.getColor(durationText.getContext(), R.attr.F));
                seekBar.getThumb().setTint(ThemeUtils.getColor(seekBar.getContext(), R.attr.z));
            } else {
                progressView.setColor(ThemeUtils.getColor(progressView.getContext(), R.attr.u));
                actionIcon.setColorFilter(ThemeUtils.getColor(progressView.getContext(), R.attr.u));
                contentLayout.setBackgroundResource(R.drawable.bubble_background);
                contentLayout.setBackgroundColor(ThemeUtils.getColor(contentLayout.getContext(), R.attr.d1));
                seekBar.getProgressDrawable().setColorFilter(ThemeUtils.getColor(seekBar.getContext(), R.attr.C), PorterDuff.Mode.SRC_IN);
                downloadContainer.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(downloadContainer.getContext(), R.attr.s)));
                bubbleLayout.setBackgroundColor(ThemeUtils.getBackgroundColor(bubbleLayout.getContext()));
                commentContainer.setBackgroundColor(ThemeUtils.getColor(contentLayout.getContext(), R.attr.d1));
                timeTextNoComment.setTextColor(ThemeUtils.getColor(timeTextNoComment.getContext(), R.attr.m1));
                durationText.setTextColor(ThemeUtils.getColor(durationText.getContext(), R.attr.G));
                seekBar.getThumb().setTint(ThemeUtils.getColor(seekBar.getContext(), R.attr.A));
            }

            if (!isIncoming) {
                secondaryStatusIcon.setVisibility(View.VISIBLE);
                updateStatusIcon(secondaryStatusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
            }
        }

        // Sent messages and read messages of any status go to the playback/download branch; for
        // example an unread Uploading message shows the spinner, while a read one goes to the file
        // check below.
        if (message.getStatus() != Message.Status.Sent && !Boolean.TRUE.equals(message.isRead())) {
            if (message.getStatus() == Message.Status.Sending || message.getStatus() == Message.Status.Uploading || message.getStatus() == Message.Status.Failure) {
                // The duration text is taken from the message extras here, since there is no
                // playable file to read a position from yet.
                durationText.setText(message.getExtras().getMediaDurationText());
                setSeekBarTouchEnabled(false);
                if (message.getStatus() == Message.Status.Failure) {
                    showUploadFailed();
                } else {
                    transferContainer.setVisibility(View.VISIBLE);
                    playPauseContainer.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);
                    if (isIncoming) {
                        actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(), R.drawable.download, ThemeUtils.getColor(actionIcon.getContext(), R.attr.t)));
                    } else {
                        actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(), R.drawable.download, ThemeUtils.getColor(actionIcon.getContext(), R.attr.u)));
                    }

                    // The indeterminate mode is only set when no animation is running, so a rebind
                    // during a transfer does not restart it.
                    if (!progressView.isAnimating()) {
                        progressView.setIndeterminate(true);
                    }
                }
            }
        } else {
            File downloadedFile = null;
            if (message.getExtras() != null && message.getExtras().getLocalFilePath() != null) {
                downloadedFile = new File(message.getExtras().getLocalFilePath());
            }

            // The file counts as playable only if it exists and its recorded size reaches the
            // attachment size; for example 1024 of 2048 bytes falls to the download branch.
            if (downloadedFile != null && downloadedFile.exists() && message.getAttachment() != null && message.getExtras().getLocalFileSize() >= message.getAttachment().getSize()) {
                transferContainer.setVisibility(View.GONE);
                playPauseContainer.setVisibility(View.VISIBLE);
                setSeekBarTouchEnabled(true);
                if (AttachmentCache.isPlaying(endPoint))
                    playPauseIcon.setImageDrawable(getPauseDrawable(isIncoming, message.getComment() != null));
                else
                    playPauseIcon.setImageDrawable(getPlayDrawable(isIncoming, message.getComment() != null));

                // The seek bar's maximum is the media duration parsed as an int; a non-numeric
                // value makes Integer.parseInt throw NumberFormatException.
                seekBar.setMax(Integer.parseInt(LiveChatUtil.getString(message.getExtras().getMediaDuration())));

                // A saved position from an earlier bind or from playback is restored; zero means
                // none and shows the full duration.
                int progress = MediaProgressCache.getProgress(endPoint);
                seekBar.setProgress(0);
                if (progress != 0) {
                    seekBar.setProgress(progress);
                    durationText.setText(formatDuration(progress + ""));
                } else {
                    durationText.setText(message.getExtras().getMediaDurationText());
                }
                // The listener captures this message, and updateProgress drops callbacks once the
                // holder shows a different message id.
                MediaProgressCache.setProgressListener(endPoint, (prog, playing) -> updateProgress(message, prog, playing));
                // A local copy that never changes is needed so the anonymous listener can use it.
                File finalDownloadedFile = downloadedFile;
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags write to the cache; setProgress calls from
                        // updateProgress report fromUser false and so do not loop back into the
                        // cache or the player.
                        if (fromUser) {
                            MediaProgressCache.setProgress(endPoint, progress);
                            durationText.setText(progress != 0 ? formatDuration(progress + "") : message.getExtras().getMediaDurationText());
                            // While paused, only the cache and text change; the new thumb position
                            // is read by onPlayPauseClick on the next tap.
                            if (AttachmentCache.isPlaying(endPoint)) {
                                AttachmentCache.updatePlayback(endPoint, Uri.fromFile(finalDownloadedFile), progress );
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // While the file is playable, taps go to downloadContainer. The transfer container's
                // click handler is removed so it cannot start a second download.
                transferContainer.setOnClickListener(null);
                // The download container serves as the play/pause button in this state, while in
                // the download state below it starts the transfer.
                downloadContainer.setOnClickListener(v -> onPlayPauseClick(endPoint, message, finalDownloadedFile, v));

            } else {
                // Until the file is local, the duration slot shows the attachment's size.
                durationText.setText(LiveChatUtil.getDisplayFileSize(messageContainer.getContext(), "" + message.getAttachment().getSize()));
                setSeekBarTouchEnabled(false);
                // An upload in progress shows the spinner and ignores taps. Otherwise a download
                // icon is shown, and a tap triggers the transfer through startFileDownload.
                if (UploadManager.getInstance().isDownloading(message.getId())) {
                    transferContainer.setVisibility(View.VISIBLE);
                    playPauseContainer.setVisibility(View.GONE);
                    // The icon tint depends on direction and comment: incoming uses one theme
                    // color, outgoing with a comment another, and outgoing without a comment a
                    // third.
                    if (isIncoming)
                        actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(), R.drawable.download, ThemeUtils.getColor(actionIcon.getContext(), R.attr.t)));
                    else if (message.getComment() != null)
                        actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(), R.drawable.download, ThemeUtils.getColor(actionIcon.getContext(), R.attr.a)));
                    else
                        actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(), R.drawable.download, ThemeUtils.getColor(actionIcon.getContext(), R.attr.u)));

                    progressView.setVisibility(View.VISIBLE);
                    if (!progressView.isAnimating()) {
                        progressView.setIndeterminate(true);
                    }
                    // Taps are cleared so a second transfer cannot start while one is running.
                    downloadContainer.setOnClickListener(null);
                } else {
                    transferContainer.setVisibility(View.GONE);
                    playPauseContainer.setVisibility(View.VISIBLE);
                    // getDownloadDrawable comes from the base class and is tinted to match
                    // direction and comment state.
                    playPauseIcon.setImageDrawable(getDownloadDrawable(actionIcon.getContext(), isIncoming, message.getComment() != null));
                    // startFileDownload starts the transfer and rebinds, which sends this row into
                    // the isDownloading branch above.
                    downloadContainer.setOnClickListener(v -> startFileDownload(message, endPoint, chat, v));
                }
            }
        }
    }
}
