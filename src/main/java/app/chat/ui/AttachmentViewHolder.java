/*
 * Renders a chat message that carries a file attachment in a list row. It shows the file name,
 * size, extension and time, and offers either a download action or an open-file action. The
 * constructor looks up the views once and applies the styling that depends only on message
 * direction. bindMessage runs on every bind and chooses between a comment layout and a file-only
 * layout. It then chooses the action from the message status and from whether a complete local
 * copy exists. The last bound message and chat are kept in fields, so click handlers, the result
 * callback and progress updates all act on the current message.
 */
package app.chat.ui;

import helpers.BackgroundHelper;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import display.ViewUtils;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;
import com.zoho.livechat.android.utils.UploadManager;
import com.zoho.livechat.android.utils.FileNameHelper;

import java.io.File;
import java.net.URLEncoder;

import kotlin.Unit;
import server.ServerUrls;
import listeners.CardActionListener;

public class AttachmentViewHolder extends BaseMessageViewHolder {

    private TextView fileNameView;
    private TextView commentView;
    private TextView fileSizeView;
    private TextView timeView;

    private ConstraintLayout containerLayout;
    private ConstraintLayout fileLayout;
    private ConstraintLayout commentLayout;
    private RelativeLayout fileContainer;
    private RelativeLayout downloadButton;
    private RelativeLayout openButtonLayout;
    private ImageView downloadIcon;
    private TextView fileTypeView;
    private CircularProgressView progressView;
    private ImageView actionIcon;
    private TextView timestampView;
    public ImageView statusIcon;
    public ImageView readStatusIcon;

    /**
     * Set by bindMessage and replaced by onResult. updateUploadProgress and the download click
     * read these fields, so they need at least one prior bind.
     */
    private Message message;
    private SalesIQChat chat;
    private CardActionListener listener;
    private View divider;

    /**
     * Views are found once here. Colors and visibility that depend on the message or its comment
     * are set in bindMessage, so only direction-fixed styling belongs here.
     */
    public AttachmentViewHolder(View view, boolean isIncoming, CardActionListener listener) {
        super(view, isIncoming);
        this.listener = listener;
        containerLayout = view.findViewById(R.id.O6);
        fileLayout = view.findViewById(R.id.p0);
        timeView = view.findViewById(R.id.q0);
        commentLayout = view.findViewById(R.id.i0);
        downloadIcon = view.findViewById(R.id.j0);
        fileNameView = view.findViewById(R.id.l0);
        fileNameView.setTypeface(ViewUtils.getBoldTypeface());
        fileSizeView = view.findViewById(R.id.n0);
        fileSizeView.setTypeface(ViewUtils.getRegularTypeface());
        downloadButton = view.findViewById(R.id.f0);
        openButtonLayout = view.findViewById(R.id.k0);
        actionIcon = view.findViewById(R.id.d0);
        progressView = view.findViewById(R.id.m0);
        fileContainer = view.findViewById(R.id.d5);
        fileTypeView = view.findViewById(R.id.h0);
        fileTypeView.setTypeface(ViewUtils.getRegularTypeface());
        divider = view.findViewById(R.id.g0);
        commentView = view.findViewById(R.id.e0);
        commentView.setTypeface(ViewUtils.getRegularTypeface());
        commentView.setTextColor(ThemeUtils.getColor(commentView.getContext(), android.R.attr.textColorPrimary));
        statusIcon = view.findViewById(R.id.e5);
        readStatusIcon = view.findViewById(R.id.o0);
        timestampView = view.findViewById(R.id.f5);
        timestampView.setTypeface(ViewUtils.getRegularTypeface());
        // Incoming bubbles hide the status icon; bind shows it again for the visitor's own messages
        // that have a comment.
        if (isIncoming) {
            setBubbleBackground(containerLayout, R.attr.c1);
            commentView.setBackgroundColor(ThemeUtils.getColor(commentView.getContext(), R.attr.c1));
            timeView.setTextColor(ThemeUtils.getColor(timeView.getContext(), R.attr.l1));
            statusIcon.setVisibility(View.GONE);
        } else {
            setBubbleBackground(containerLayout, R.attr.d1);
            timeView.setTextColor(ThemeUtils.getColor(timeView.getContext(), R.attr.m1));
        }
        // The lambda reads the chat and message fields when the click happens, not at
        // construction, so it always uses the most recently bound message.
        downloadButton.setOnClickListener((v) -> onDownloadClicked(listener, v));
        setupMessageText(commentView);
    }

    /**
     * Takes the text after the last dot. It rejects a name with no dot, or whose last dot is at
     * index 0. For example, "report.final.pdf" gives "pdf", while "notes." gives an empty string
     * and ".env" gives nothing; both of those fall back to the string resource. A null name throws
     * inside the try block, gets logged, and also falls back.
     */
    private String getFileExtension(Context context, String fileName) {
        String extension = null;
        try {
            if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
                extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return TextUtils.isEmpty(extension) ? context.getString(R.string.F0) : extension;
    }

    /**
     * Builds the visitor download endpoint from the base URL, the screen name and the chat's
     * visitor id, then appends the url, file_size and file_name query values. If a step throws,
     * the exception is logged and the string built so far is returned. A failure on the first line
     * therefore yields an empty string.
     */
    private String buildDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
        String downloadUrl = "";
        try {
            downloadUrl = ServerUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());
            // The attachment url and the file name are URL-encoded, as query values.
            downloadUrl += "?url=" + URLEncoder.encode(attachment.getUrl(), "UTF-8") + "&file_size=" + attachment.getSize();
            downloadUrl += "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return downloadUrl;
    }

    /**
     * The returned Unit.INSTANCE is the value the Kotlin-style callback expects; a rebind happens only on
     * success, but the message is always replaced.
     */
    private Unit onResult(Boolean success, Message message) {
        // The message is stored before the success check, so later clicks and progress updates use
        // the returned message even when no rebind follows.
        this.message = message;
        if (success) {
            bindMessage(chat, message);
        }
        return Unit.INSTANCE;
    }

    private void onDownloadClicked(CardActionListener listener, View view) {
        // The callback goes through onResult, which updates the stored message and rebinds on
        // success.
        handleAttachmentClick(chat, message, actionIcon, listener, (success, message) -> onResult(success, message));
    }

    private void onOpenFileClicked(File file, View view) {
        // With no listener the click does nothing.
        if (listener != null) {
            listener.openFile(file);
        }
    }

    /**
     * Starts a download keyed by chat id and message id. The local file name is derived from the
     * attachment name and the message id parsed as a long. The rebind then finds isDownloading
     * true, so it shows the progress ring and stop icon and removes the container click.
     */
    private void startFileDownload(Message message, String downloadUrl, Message.Attachment attachment, SalesIQChat chat, View view) {
        UploadManager.getInstance().startDownload(message.getChatId(), message.getId(), downloadUrl, FileNameHelper.INSTANCE.getFileName(attachment.getFileName(), LiveChatUtil.getLong(message.getId())), attachment.getSize());
        actionIcon.setImageResource(R.drawable.transfer_stop);
        bindMessage(chat, message);
    }

    /**
     * Shared by updateStatusIcon and bindMessage, so a failed message gets the same retry icon,
     * hidden ring and hidden read status whichever path reaches it.
     */
    private void showFailedState() {
        readStatusIcon.setVisibility(View.GONE);
        actionIcon.setImageResource(R.drawable.retry);
        progressView.setVisibility(View.GONE);
    }

    public void updateUploadProgress(String messageId, int progress) {
        // Progress applies to uploads and to downloads tracked by message id; the id check guards
        // against a recycled holder now showing a different message, and a position of -1 means the
        // holder is not attached to a position.
        if (message.getStatus() == Message.Status.Uploading || UploadManager.getInstance().isDownloading(messageId)) {
            if (message.getId().equals(messageId) && getBindingAdapterPosition() != -1) {
                // Negative values are ignored. The first non-negative value stops the
                // indeterminate animation started in bindMessage and switches the ring to
                // determinate, so later values only move the bar.
                if (progress > -1) {
                    if (progressView.isAnimating()) {
                        progressView.stopAnimation();
                        progressView.setIndeterminate(false);
                    }
                    progressView.setProgress(progress);
                }
            }
        }
    }

    @Override
    public void updateStatusIcon(ImageView statusImageView, Message.Status status, Boolean isRead) {
        super.updateStatusIcon(statusImageView, status, isRead);
        // bindMessage calls this for outgoing messages, so a failed outgoing message reaches
        // showFailedState here and again in the status branch; both calls set the same state.
        if (status == Message.Status.Failure) {
            showFailedState();
        }
    }

    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);

        containerLayout.setMaxWidth(getMaxContentWidth());

        this.message = message;
        this.chat = chat;
        // Hidden first so a row recycled from a commented message shows no stale text; the comment
        // branch turns it on again.
        commentView.setVisibility(View.GONE);
        Message.Attachment attachment = message.getAttachment();
        if (attachment != null) {
            fileNameView.setText(attachment.getFileName());
            fileSizeView.setText(LiveChatUtil.getDisplayFileSize(containerLayout.getContext(), attachment.getSize() + ""));
            fileTypeView.setText(getFileExtension(fileTypeView.getContext(), attachment.getFileName()));
            String dateString = message.getFormattedClientTime();

            // Any non-null comment, even an empty one, selects the comment layout. That layout
            // hides the file section, shows the comment section with its own timestamp view and
            // pads all four sides by 10dp. The file-only layout instead uses timeView and has no
            // bottom padding.
            if (message.getComment() != null) {
                fileLayout.setVisibility(View.GONE);
                commentLayout.setVisibility(View.VISIBLE);
                fileContainer.setPadding(ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), ViewUtils.dpToPx(10),
                        ViewUtils.dpToPx(10));
                commentView.setVisibility(View.VISIBLE);
                com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer.setFormattedText(commentView, message.getComment(), isIncoming);
                timestampView.setText(dateString);
                // Colors are reapplied on each bind because one holder can switch between the
                // comment and file-only layouts, which read different theme attributes for the
                // same views.
                if (isIncoming) {
                    progressView.setColor(ThemeUtils.getColor(progressView.getContext(), R.attr.n0));
                    downloadIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(downloadIcon.getContext(), R.drawable.download, ThemeUtils.getColor(downloadIcon.getContext(), R.attr.n0)));
                    openButtonLayout.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(openButtonLayout.getContext(), R.attr.l0)));
                    actionIcon.setColorFilter(ThemeUtils.getColor(actionIcon.getContext(), R.attr.n0));
                    divider.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(fileNameView.getContext(), R.attr.v0)));
                    fileTypeView.setTextColor(ThemeUtils.getColor(fileNameView.getContext(), R.attr.B0));
                    timestampView.setTextColor(ThemeUtils.getColor(fileNameView.getContext(), R.attr.l1));
                    downloadButton.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(downloadButton.getContext(), R.attr.l0)));
                    commentView.setTextColor(ThemeUtils.getColor(commentView.getContext(), android.R.attr.textColorPrimary));
                    fileSizeView.setTextColor(ThemeUtils.getColor(fileNameView.getContext(), R.attr.z0));
                    fileNameView.setTextColor(ThemeUtils.getColor(fileNameView.getContext(), R.attr.t0));
                } else {
                    progressView.setColor(ThemeUtils.getColor(progressView.getContext(), R.attr.o0));
                    downloadIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(downloadIcon.getContext(), R.drawable.download, ThemeUtils.getColor(downloadIcon.getContext(), R.attr.o0)));
                    openButtonLayout.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(openButtonLayout.getContext(), R.attr.m0)));
                    actionIcon.setColorFilter(ThemeUtils.getColor(actionIcon.getContext(), R.attr.o0));
                    divider.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(fileNameView.getContext(), R.attr.w0)));
                    fileTypeView.setTextColor(ThemeUtils.getColor(fileNameView.getContext(), R.attr.C0));
                    timestampView.setTextColor(ThemeUtils.getColor(fileNameView.getContext(), R.attr.m1));
                    downloadButton.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(downloadButton.getContext(), R.attr.m0)));
                    commentView.setTextColor(ThemeUtils.getColor(commentView.getContext(), R.attr.k1));
                    fileSizeView.setTextColor(ThemeUtils.getColor(fileNameView.getContext(), R.attr.A0));
                    fileNameView.setTextColor(ThemeUtils.getColor(fileNameView.getContext(), R.attr.u0));
                    // Outgoing commented messages show status in statusIcon; the file-only layout
                    // shows it in readStatusIcon instead.
                    statusIcon.setVisibility(View.VISIBLE);
                    updateStatusIcon(statusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                }
                BackgroundHelper.applyRoundedBackground(fileContainer, new float[] { ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), 0, 0, 0, 0 }, null, ThemeUtils.getColor(containerLayout.getContext(), R.attr.j));
            } else {
                commentView.setVisibility(View.GONE);
                commentLayout.setVisibility(View.GONE);
                fileLayout.setVisibility(View.VISIBLE);
                if (isIncoming) {
                    progressView.setColor(ThemeUtils.getColor(progressView.getContext(), R.attr.r0));
                    downloadIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(downloadIcon.getContext(), R.drawable.download, ThemeUtils.getColor(downloadIcon.getContext(), R.attr.r0)));
                    openButtonLayout.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(openButtonLayout.getContext(), R.attr.p0)));
                    actionIcon.setColorFilter(ThemeUtils.getColor(actionIcon.getContext(), R.attr.r0));
                    divider.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(fileNameView.getContext(), R.attr.x0)));
                    fileTypeView.setTextColor(ThemeUtils.getColor(fileNameView.getContext(), R.attr.H0));
                    downloadButton.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(downloadButton.getContext(), R.attr.p0)));
                    fileSizeView.setTextColor(ThemeUtils.getColor(fileNameView.getContext(), R.attr.F0));
                    fileNameView.setTextColor(ThemeUtils.getColor(fileNameView.getContext(), R.attr.D0));
                    fileLayout.setBackgroundColor(ThemeUtils.getColor(fileLayout.getContext(), R.attr.c1));
                    fileContainer.setBackgroundColor(ThemeUtils.getColor(fileContainer.getContext(), R.attr.c1));
                } else {
                    progressView.setColor(ThemeUtils.getColor(progressView.getContext(), R.attr.s0));
                    downloadIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(downloadIcon.getContext(), R.drawable.download, ThemeUtils.getColor(downloadIcon.getContext(), R.attr.s0)));
                    openButtonLayout.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(openButtonLayout.getContext(), R.attr.q0)));
                    actionIcon.setColorFilter(ThemeUtils.getColor(actionIcon.getContext(), R.attr.s0));
                    divider.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(fileNameView.getContext(), R.attr.y0)));
                    fileTypeView.setTextColor(ThemeUtils.getColor(fileNameView.getContext(), R.attr.I0));
                    downloadButton.setBackground(ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(downloadButton.getContext(), R.attr.q0)));
                    fileSizeView.setTextColor(ThemeUtils.getColor(fileNameView.getContext(), R.attr.G0));
                    fileNameView.setTextColor(ThemeUtils.getColor(fileNameView.getContext(), R.attr.E0));
                    fileLayout.setBackgroundColor(ThemeUtils.getColor(fileLayout.getContext(), R.attr.d1));
                    fileContainer.setBackgroundColor(ThemeUtils.getColor(fileContainer.getContext(), R.attr.d1));

                }
                fileContainer.setPadding(ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), 0);
                timeView.setText(dateString);
                // Incoming messages leave readStatusIcon untouched here.
                if (!isIncoming) {
                    readStatusIcon.setVisibility(View.VISIBLE);
                    updateStatusIcon(readStatusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                }
            }
            // A Sent message offers open only when a local path is recorded, that file exists, and
            // its recorded size is at least the attachment size. For example, an attachment of
            // 2048 with a local size of 1024 counts as partial, so download is offered again. The
            // fileToOpen null test comes first, so getExtras() is only read for its size when a
            // path was found.
            if (message.getStatus() == Message.Status.Sent) {
                File fileToOpen = null;
                if (message.getExtras() != null && message.getExtras().getLocalFilePath() != null)
                    fileToOpen = new File(message.getExtras().getLocalFilePath());
                if (fileToOpen == null || !fileToOpen.exists() || message.getExtras().getLocalFileSize() < attachment.getSize()) {
                    // Built before the branch so the click lambda can capture it.
                    String downloadUrl = buildDownloadUrl(chat, attachment);
                    downloadButton.setVisibility(View.VISIBLE);
                    openButtonLayout.setVisibility(View.GONE);
                    // While this message is downloading, the container click is cleared so a
                    // second download cannot start. The ring animates until updateUploadProgress
                    // supplies a value.
                    if (UploadManager.getInstance().isDownloading(message.getId())) {
                        actionIcon.setImageResource(R.drawable.transfer_stop);
                        progressView.setVisibility(View.VISIBLE);
                        if (!progressView.isAnimating())
                            progressView.setIndeterminate(true);
                        fileContainer.setOnClickListener(null);
                    } else {
                        actionIcon.setImageResource(R.drawable.download);
                        progressView.setVisibility(View.GONE);
                        fileContainer.setOnClickListener((v) -> startFileDownload(message, downloadUrl, attachment, chat, v));
                    }
                } else {
                    // An effectively final copy is needed for the lambda to capture it.
                    File finalFileToOpen = fileToOpen;
                    downloadButton.setVisibility(View.GONE);
                    openButtonLayout.setVisibility(View.VISIBLE);
                    actionIcon.setImageDrawable(actionIcon.getContext().getResources().getDrawable(R.drawable.open_file));
                    fileContainer.setOnClickListener((v) -> onOpenFileClicked(finalFileToOpen, v));
                }
            } else if (message.getStatus() == Message.Status.Sending || message.getStatus() == Message.Status.Uploading || message.getStatus() == Message.Status.Failure) {
                    downloadButton.setVisibility(View.VISIBLE);
                    openButtonLayout.setVisibility(View.GONE);
                    if(message.getStatus() == Message.Status.Failure) {
                        showFailedState();
                    } else {
                        actionIcon.setImageResource(R.drawable.transfer_stop);
                        progressView.setVisibility(View.VISIBLE);
                        openButtonLayout.setVisibility(View.GONE);
                        // The animation is started only if not already running, so rebinding
                        // during an upload does not restart it.
                        if (!progressView.isAnimating())
                            progressView.setIndeterminate(true);
                    }
            }
        }
    }
}
