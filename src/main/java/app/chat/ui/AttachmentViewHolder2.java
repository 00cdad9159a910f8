/*
 * Binds a chat message that carries an image, GIF or video attachment into a card. The constructor
 * looks up and tints the views once. bindMessage then sets the type icon, the time, the comment
 * and the status icons, and picks a state from the message status and whether a complete local
 * copy exists. A Sent message whose saved local file is at least the attachment size opens on tap,
 * while one without such a copy shows a decoded blur preview and starts a download through
 * UploadManager on tap. updateStatus and updateUploadProgress change only the status and progress
 * views, and updateUploadProgress reads the message field, so it needs a prior bindMessage or
 * updateStatus call.
 */
package app.chat.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.utils.FileNameHelper;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;
import com.zoho.livechat.android.utils.UploadManager;

import helpers.BackgroundHelper;
import imaging.ImageLoader;
import display.ViewUtils;
import server.ServerUrls;
import listeners.CardActionListener;
import kotlin.Unit;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

/**
 * View holder for one attachment bubble. The isIncoming flag is passed to the base constructor and
 * read back as an inherited field to choose colours and whether status icons appear.
 */
public class AttachmentViewHolder2 extends BaseMessageViewHolder {
    private final ImageView typeIcon;
    private final ConstraintLayout noCommentLayout;
    private final TextView fileSizeText;
    private final TextView timeText;
    private final RelativeLayout playContainer;
    public final ImageView statusIconRight;

    /**
     * Button area holding actionIcon and progressView. Its click is wired once in the constructor
     * and always goes to onDownloadClick.
     */
    public RelativeLayout actionContainer;
    /**
     * Last bound message, set by bindMessage and updateStatus and read by the click handlers and
     * updateUploadProgress.
     */
    public Message message;
    /**
     * Chat from the last bind, used to build the download URL and to rebind after a download
     * result.
     */
    private SalesIQChat chat;
    private final CardActionListener listener;

    private final ImageView thumbnailView;
    private final View blurOverlay;
    private final TextView commentView;
    private ConstraintLayout commentLayout;
    public ImageView statusIconLeft;
    private TextView commentTimeText;

    private final RelativeLayout attachmentContainer;
    private final RelativeLayout loadingContainer;
    private final ImageView actionIcon;
    private final CircularProgressView progressView;

    /**
     * Looks up every child view once and applies fixed styling, leaving per-message state to
     * bindMessage. listener may be null, which the media tap handler checks before use.
     */
    public AttachmentViewHolder2(View itemView, boolean isIncoming, CardActionListener listener) {
        super(itemView, isIncoming);

        this.listener = listener;

        // The attachment column gets a fixed width from getCardWidth() and wraps its height,
        // so all attachment bubbles share one width.
        LinearLayout container = this.itemView.findViewById(R.id.attachment_container);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        layoutParams.width = getCardWidth();
        layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(layoutParams);

        CardView cardView = itemView.findViewById(R.id.card_view);
        attachmentContainer = itemView.findViewById(R.id.attachment_section);
        thumbnailView = itemView.findViewById(R.id.iv_blur);
        blurOverlay = itemView.findViewById(R.id.blur_overlay);
        // The overlay and the thumbnail both get 12 dp rounded corners, so the dimming layer has
        // the same shape as the image beneath it.
        BackgroundHelper.applyRoundedBackground(blurOverlay, null, ViewUtils.dpToPx(12.0F), ResourcesCompat.getColor(blurOverlay.getResources(), R.color.blurOverlay, blurOverlay.getContext().getTheme()));
        BackgroundHelper.applyRoundedCorners(thumbnailView, null, ViewUtils.dpToPx(12.0F));
        playContainer = itemView.findViewById(R.id.container_play);

        actionContainer = itemView.findViewById(R.id.loading_icon_container);
        progressView = itemView.findViewById(R.id.progress_view);
        actionIcon = itemView.findViewById(R.id.loading_icon);

        commentView = itemView.findViewById(R.id.comment);
        // The colours depend on the side. Incoming bubbles use the primary text colour and the
        // visitor's own ones the inverse, and bind() may override the comment colour later.
        if (isIncoming) {
            cardView.setCardBackgroundColor(ThemeUtils.getColor(cardView.getContext(), R.attr.attachmentCardBackgroundRight));
            actionIcon.setColorFilter(ThemeUtils.getColor(actionIcon.getContext(), R.attr.attachmentActionTintRight));
            progressView.setColor(ThemeUtils.getColor(progressView.getContext(), R.attr.attachmentActionTintRight));
            commentView.setTextColor(ThemeUtils.getColor(commentView.getContext(), android.R.attr.textColorPrimary));
        } else {
            cardView.setCardBackgroundColor(ThemeUtils.getColor(cardView.getContext(), R.attr.attachmentCardBackgroundLeft));
            actionIcon.setColorFilter(ThemeUtils.getColor(actionIcon.getContext(), R.attr.attachmentActionTintLeft));
            progressView.setColor(ThemeUtils.getColor(progressView.getContext(), R.attr.attachmentActionTintLeft));
            commentView.setTextColor(ThemeUtils.getColor(commentView.getContext(), android.R.attr.textColorPrimaryInverse));
        }
        setupMessageText(commentView);
        commentView.setTypeface(ViewUtils.getRegularTypeface());


        loadingContainer = itemView.findViewById(R.id.progress_container);
        typeIcon = itemView.findViewById(R.id.type_icon);
        typeIcon.setColorFilter(ThemeUtils.getColor(typeIcon.getContext(), R.attr.attachmentMetaTextColor));
        fileSizeText = itemView.findViewById(R.id.filesize_text);
        fileSizeText.setTextColor(ThemeUtils.getColor(fileSizeText.getContext(), R.attr.attachmentMetaTextColor));
        fileSizeText.setTypeface(ViewUtils.getRegularTypeface());

        noCommentLayout = itemView.findViewById(R.id.attachment);
        statusIconRight = itemView.findViewById(R.id.status_icon_right);
        timeText = itemView.findViewById(R.id.attachment_time_text);
        timeText.setTextColor(ThemeUtils.getColor(timeText.getContext(), R.attr.attachmentMetaTextColor));
        timeText.setTypeface(ViewUtils.getRegularTypeface());

        commentLayout = itemView.findViewById(R.id.comment_layout);
        statusIconLeft = itemView.findViewById(R.id.status_icon_left);
        commentTimeText = this.itemView.findViewById(R.id.time_text);

        // The lambda reads the chat and message fields at click time, so a recycled holder acts on
        // its current bind rather than on whatever was bound at construction.
        actionContainer.setOnClickListener(v -> onDownloadClick(listener, v));
    }

    /**
     * Builds the visitor download endpoint from the base URL, the screen name and the visitor id,
     * then appends the attachment URL and file name URL-encoded as UTF-8 with the raw size between
     * them. For example, a file name "a b" becomes "a+b" in the query. If any step throws, for
     * instance on a null chat, the exception is logged and the URL built up to that step is
     * returned.
     */
    private String buildDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
        String attachmentUrl = "";
        try {
            attachmentUrl = ServerUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());
            attachmentUrl = attachmentUrl + "?url=" + URLEncoder.encode(attachment.getUrl(), "UTF-8") + "&file_size=" + attachment.getSize();
            attachmentUrl = attachmentUrl + "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return attachmentUrl;
    }

    /**
     * This is the Kotlin callback for handleAttachmentClick and must return Unit. On failure the view is
     * left as it is. On success the holder is rebound with the given message to show the new
     * state.
     */
    private Unit onDownloadResult(Boolean success, Message message) {
        if (!success) return Unit.INSTANCE;
        // bindMessage also replaces the chat and message fields, so later clicks act on the
        // message passed in here.
        bindMessage(chat, message);
        return Unit.INSTANCE;
    }

    private void onDownloadClick(CardActionListener listener, View view) {
        handleAttachmentClick(chat, message, actionIcon, listener, this::onDownloadResult);
    }

    /**
     * Starts a download keyed by message id, passing the chat id, the URL, a file name from
     * FileNameHelper built from the attachment name and the id parsed as a long, and the
     * attachment size.
     */
    private void startFileDownload(Message message, String url, SalesIQChat chat, View view) {
        // A tap while this message is already transferring does nothing, so one message never gets
        // two parallel transfers. After starting, the holder is rebound so bind() sees isDownloading
        // and shows the loading state.
        if (!UploadManager.getInstance().isDownloading(message.getId())) {
            UploadManager.getInstance().startDownload(message.getChatId(), message.getId(), url, FileNameHelper.INSTANCE.getFileName(message.getAttachment().getFileName(), LiveChatUtil.getLong(message.getId())), message.getAttachment().getSize());
            // The stop icon and 4 dp padding are set before the rebind and match what
            // showLoadingState draws.
            actionIcon.setImageResource(R.drawable.transfer_stop);
            int padding = ViewUtils.dpToPx(4.0F);
            actionIcon.setPadding(padding, padding, padding, padding);
            bindMessage(chat, message);
        }
    }

    /**
     * Idle download look. The ring is hidden and the download icon is drawn without padding, so it
     * fills the button.
     */
    private void showDownloadPending() {
        progressView.setVisibility(View.GONE);
        actionIcon.setImageResource(R.drawable.download);
        actionIcon.setPadding(0, 0, 0, 0);
    }

    /**
     * Sets both status icons to the failure image and turns the action button into retry. The
     * visibility of the status icons is left to the callers.
     */
    private void showFailedState() {
        statusIconRight.setImageResource(R.drawable.status_failure);
        statusIconLeft.setImageResource(R.drawable.status_failure);
        actionIcon.setImageResource(R.drawable.retry);
        int padding = ViewUtils.dpToPx(4.0F);
        actionIcon.setPadding(padding, padding, padding, padding);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Draws the stop icon with the progress ring visible. With forceIndeterminate true, the ring
     * is switched to indeterminate only if it is not already animating, so a running animation is
     * left alone. updateUploadProgress passes false and sets the progress itself.
     */
    private void showLoadingState(boolean forceIndeterminate) {
        actionIcon.setImageResource(R.drawable.transfer_stop);
        int padding = ViewUtils.dpToPx(4.0F);
        actionIcon.setPadding(padding, padding, padding, padding);
        progressView.setVisibility(View.VISIBLE);
        if (forceIndeterminate && !progressView.isAnimating()) {
            progressView.setIndeterminate(true);
        }
    }

    /**
     * Lighter refresh than bindMessage for a status change. The left icon is updated when a
     * comment exists and the right one otherwise. A null message is ignored, and statuses other
     * than Failure and Uploading leave the action button as the last bind drew it.
     */
    public void updateStatus(Message message) {
        if (message == null) return;
        this.message = message;

        ImageView statusIcon = message.getComment() != null ? statusIconLeft : statusIconRight;
        super.updateStatusIcon(statusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));

        if (message.getStatus() == Message.Status.Failure) {
            // On failure the right icon is hidden, as bindMessage also does.
            statusIconRight.setVisibility(View.GONE);
            showFailedState();
        } else if (message.getStatus() == Message.Status.Uploading) {
            showLoadingState(false);
        }
    }

    /**
     * Updates the ring for a message id and percentage. When the check below fails, because the id
     * is another message's or no transfer is running, a bound Sent message is reset to the
     * download icon, so the ring disappears once isDownloading turns false.
     */
    public void updateUploadProgress(String messageId, int currentPercentage) {
        // Progress is only shown for this holder's own message while it is bound and still transferring
        if ((message.getStatus() == Message.Status.Uploading || UploadManager.getInstance().isDownloading(messageId)) && this.message.getId().equals(messageId)) {
            // When the position is -1 or the percentage is negative, no progress is drawn. A message
            // already marked Sent falls back to the download icon instead.
            if (getBindingAdapterPosition() == -1 || currentPercentage <= -1) {
                if (message.getStatus() == Message.Status.Sent) showDownloadPending();
                return;
            }
            showLoadingState(false);
            // The first real percentage switches the ring from the spinner to determinate mode:
            // the animation is stopped and indeterminate mode turned off before setProgress. For
            // example, 40 on a spinning ring stops it and then sets 40.
            if (progressView.isAnimating()) {
                progressView.stopAnimation();
                progressView.setIndeterminate(false);
            }
            progressView.setProgress(currentPercentage);
        } else if (message.getStatus() == Message.Status.Sent) showDownloadPending();
    }

    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        // The base bind runs first. The state views are then reset because holders are recycled
        // and would otherwise keep the look of a previous message.
        super.bindMessage(chat, message);

        this.message = message;
        this.chat = chat;

        commentView.setVisibility(View.GONE);
        blurOverlay.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        playContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
        loadingContainer.setVisibility(View.VISIBLE);

        // A message without an attachment stops after the reset, keeping loadingContainer visible.
        if (message.getAttachment() != null) {

            // Video takes precedence. Otherwise a type string containing "gif" gives the GIF icon,
            // and a missing type or any other value gives the image icon. For example, "image/gif"
            // yields the GIF icon and "image/png" the image icon.
            if (message.getMessageType() == Message.MessageType.Video) {
                typeIcon.setImageDrawable(ResourcesCompat.getDrawable(typeIcon.getContext().getResources(), R.drawable.type_video, typeIcon.getContext().getTheme()));
            } else {
                if (message.getAttachment() != null && message.getAttachment().getType() != null) {
                    if (message.getAttachment().getType().contains("gif")) {
                        typeIcon.setImageDrawable(ResourcesCompat.getDrawable(typeIcon.getContext().getResources(), R.drawable.type_gif, typeIcon.getContext().getTheme()));
                    } else {
                        typeIcon.setImageDrawable(ResourcesCompat.getDrawable(typeIcon.getContext().getResources(), R.drawable.type_image, typeIcon.getContext().getTheme()));
                    }
                } else {
                    typeIcon.setImageDrawable(ResourcesCompat.getDrawable(typeIcon.getContext().getResources(), R.drawable.type_image, typeIcon.getContext().getTheme()));
                }
            }


            // Incoming attachments never show status icons. The visitor's own ones show them unless
            // the status is Failure, where the failed state takes over.
            if (isIncoming) {
                statusIconRight.setVisibility(View.GONE);
                statusIconLeft.setVisibility(View.GONE);
                commentTimeText.setTextColor(ThemeUtils.getColor(commentTimeText.getContext(), R.attr.commentTimeColorRight));
            } else {
                statusIconRight.setVisibility(View.VISIBLE);
                commentTimeText.setTextColor(ThemeUtils.getColor(commentTimeText.getContext(), R.attr.commentTimeColorLeft));
                statusIconLeft.setVisibility(View.VISIBLE);
                updateStatusIcon(statusIconRight, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                if (message.getStatus() == Message.Status.Failure)
                    statusIconRight.setVisibility(View.GONE);
            }

            String time = message.getFormattedClientTime();

            // With a comment, the comment layout carries the time and the left status icon.
            // Without one, the compact layout carries the time and the right status icon. Only one
            // of the two layouts is visible.
            if (message.getAttachment() != null && message.getComment() != null) {

                noCommentLayout.setVisibility(View.GONE);
                commentLayout.setVisibility(View.VISIBLE);
                commentView.setVisibility(View.VISIBLE);
                MessageTextRenderer.setFormattedText(commentView, message.getComment(), isIncoming);

                if (isIncoming) {
                    commentView.setTextColor(ThemeUtils.getColor(commentView.getContext(), android.R.attr.textColorPrimary));
                    statusIconLeft.setVisibility(View.GONE);
                } else {
                    statusIconLeft.setVisibility(View.VISIBLE);
                    // Outgoing comments get their own attribute colour, replacing the inverse
                    // colour set in the constructor.
                    commentView.setTextColor(ThemeUtils.getColor(commentView.getContext(), R.attr.commentTextColorLeft));
                    updateStatusIcon(statusIconLeft, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                    if (message.getStatus() == Message.Status.Failure)
                        statusIconLeft.setVisibility(View.GONE);
                }

                commentTimeText.setText(time);
            } else {
                noCommentLayout.setVisibility(View.VISIBLE);
                commentLayout.setVisibility(View.GONE);
                commentView.setVisibility(View.GONE);

                timeText.setText(time);
                if (!isIncoming) {
                    statusIconRight.setVisibility(View.VISIBLE);
                    updateStatusIcon(statusIconRight, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                    if (message.getStatus() == Message.Status.Failure)
                        statusIconRight.setVisibility(View.GONE);
                } else {
                    statusIconRight.setVisibility(View.GONE);
                }
            }

            // The size is passed as a string built by concatenation. For a video with a complete
            // local file it is replaced by the duration further down.
            fileSizeText.setText(LiveChatUtil.getDisplayFileSize(loadingContainer.getContext(), "" + message.getAttachment().getSize()));

            // A local copy counts only if the extras name a path, the file exists and a positive
            // size was saved. The thumbnail is then loaded from that file and localFileSize takes
            // the saved size; otherwise it stays 0.
            Message.Extras extras = message.getExtras();
            long localFileSize = 0L;
            File localFile = null;
            if (extras != null) {
                long savedFileSize = extras.getLocalFileSize();
                localFile = extras.getLocalFilePath() != null ? new File(extras.getLocalFilePath()) : null;
                if (localFile != null && localFile.exists() && savedFileSize > 0L) {
                    ImageLoader.load(thumbnailView, localFile, null, false, false, null,
                            null, null, 10.0F);
                    localFileSize = savedFileSize;
                }
            }

            // The loading container is hidden for every attachment state from here on.
            loadingContainer.setVisibility(View.GONE);

            // Only Sent messages can be opened or downloaded. Other statuses go to the failed or
            // loading look at the end.
            if (message.getStatus() == Message.Status.Sent && message.getAttachment() != null) {

                // Completeness test: saved size at least the attachment size. For example, saved
                // 2048 against an attachment of 2048 opens directly, while saved 0 because no file
                // exists takes the download branch. An attachment size of 0 or less passes even
                // with no local file.
                if (localFileSize >= message.getAttachment().getSize()) {
                    if (message.getMessageType() == Message.MessageType.Video) {
                        playContainer.setVisibility(View.VISIBLE);
                        actionIcon.setVisibility(View.VISIBLE);
                        actionIcon.setImageResource(R.drawable.play);
                        actionIcon.setPadding(0, 0, 0, 0);
                        try {
                            // A failing duration lookup is logged and leaves the file size text in
                            // place.
                            fileSizeText.setText(extras.getMediaDurationText());
                        } catch (Exception e) {
                            LiveChatUtil.log(e);
                        }
                    } else {
                        actionIcon.setVisibility(View.GONE);
                        loadingContainer.setVisibility(View.GONE);
                    }

                    // The anonymous listener can only capture effectively final variables, and
                    // localFile is assigned twice above, so it is copied into a final local first.
                    File finalLocalFile1 = localFile;
                    attachmentContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Videos go to openFile with the local file, and other media go to
                            // onAttachmentClick with the thumbnail view. Nothing happens when no
                            // listener was given.
                            if (listener != null) {
                                Rect startBounds = new Rect();
                                attachmentContainer.getGlobalVisibleRect(startBounds);

                                if (message.getMessageType() == Message.MessageType.Video) {
                                    listener.openFile(finalLocalFile1);
                                } else {
                                    listener.onAttachmentClick(thumbnailView, message);
                                }
                            }
                        }
                    });
                } else {
                    // Download branch. The media is dimmed under the overlay with the action
                    // button shown over it.
                    blurOverlay.setVisibility(View.VISIBLE);
                    playContainer.setVisibility(View.VISIBLE);
                    actionIcon.setVisibility(View.VISIBLE);

                    // The URL is built at bind time and captured by the tap listener below, so it
                    // reflects this bind's chat and attachment.
                    String url = buildDownloadUrl(this.chat, message.getAttachment());
                    // Low-resolution preview shown until the file itself is downloaded
                    if (message.getAttachment().getBlurImage() != null) {
                        // The decoded preview is shown until the full file is downloaded.
                        byte[] imageAsBytes = Base64.decode(message.getAttachment().getBlurImage(), Base64.DEFAULT);
                        // BitmapFactory.decodeByteArray returns null for bytes it cannot decode,
                        // which leaves the thumbnail empty.
                        Reference thumbnailBitmap = new WeakReference(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                        thumbnailView.setImageBitmap((Bitmap) thumbnailBitmap.get());
                    } else {
                        thumbnailView.setImageDrawable(null);
                    }

                    // While a download for this id runs, the media tap is cleared so it cannot
                    // start a second transfer. The ring is forced indeterminate until
                    // updateUploadProgress reports a percentage.
                    if (UploadManager.getInstance().isDownloading(message.getId())) {
                        showLoadingState(true);
                        attachmentContainer.setOnClickListener(null);
                    } else {
                        showDownloadPending();
                        // Tapping the media starts the download, while the action button still
                        // goes to onDownloadClick.
                        attachmentContainer.setOnClickListener(v -> startFileDownload(message, url, chat, v));
                    }
                }
            } else {
                // Statuses other than Sent get no overlay and no media tap. The action button
                // shows retry for Failure and the indeterminate spinner for anything else, such as
                // Uploading.
                blurOverlay.setVisibility(View.GONE);
                playContainer.setVisibility(View.VISIBLE);
                attachmentContainer.setOnClickListener(null);
                actionIcon.setVisibility(View.VISIBLE);
                if (message.getStatus() == Message.Status.Failure) {
                    showFailedState();
                } else {
                    showLoadingState(true);
                }
            }

        }
    }


}
