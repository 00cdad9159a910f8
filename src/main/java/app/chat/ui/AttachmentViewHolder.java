package app.chat.ui;

import helpers.BackgroundHelper;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import display.ViewUtils;

import com.zoho.livechat.android.f_2;
import com.zoho.livechat.android.i_2;
import com.zoho.livechat.android.j_2;
import com.zoho.livechat.android.m_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;
import com.zoho.livechat.android.utils.i0_2;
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

    private Message message;
    private SalesIQChat chat;
    private CardActionListener listener;
    private View divider;

    public AttachmentViewHolder(View view, boolean sent, CardActionListener listener) {
        super(view, sent);
        this.listener = listener;
        containerLayout = view.findViewById(j_2.O6);
        fileLayout = view.findViewById(j_2.p0);
        timeView = view.findViewById(j_2.q0);
        commentLayout = view.findViewById(j_2.i0);
        downloadIcon = view.findViewById(j_2.j0);
        fileNameView = view.findViewById(j_2.l0);
        fileNameView.setTypeface(ViewUtils.getBoldTypeface());
        fileSizeView = view.findViewById(j_2.n0);
        fileSizeView.setTypeface(ViewUtils.getRegularTypeface());
        downloadButton = view.findViewById(j_2.f0);
        openButtonLayout = view.findViewById(j_2.k0);
        actionIcon = view.findViewById(j_2.d0);
        progressView = view.findViewById(j_2.m0);
        fileContainer = view.findViewById(j_2.d5);
        fileTypeView = view.findViewById(j_2.h0);
        fileTypeView.setTypeface(ViewUtils.getRegularTypeface());
        divider = view.findViewById(j_2.g0);
        commentView = view.findViewById(j_2.e0);
        commentView.setTypeface(ViewUtils.getRegularTypeface());
        commentView.setTextColor(i0_2.e(commentView.getContext(), android.R.attr.textColorPrimary));
        statusIcon = view.findViewById(j_2.e5);
        readStatusIcon = view.findViewById(j_2.o0);
        timestampView = view.findViewById(j_2.f5);
        timestampView.setTypeface(ViewUtils.getRegularTypeface());
        // Incoming bubbles hide the status icon; bind shows it again for the visitor's own messages
        // that have a comment.
        if (sent) {
            setBubbleBackground(containerLayout, f_2.c1);
            commentView.setBackgroundColor(i0_2.e(commentView.getContext(), f_2.c1));
            timeView.setTextColor(i0_2.e(timeView.getContext(), f_2.l1));
            statusIcon.setVisibility(View.GONE);
        } else {
            setBubbleBackground(containerLayout, f_2.d1);
            timeView.setTextColor(i0_2.e(timeView.getContext(), f_2.m1));
        }
        // The click reads the message and chat fields at tap time, so it always acts on the most
        // recently bound message.
        downloadButton.setOnClickListener((v) -> onDownloadClicked(listener, v));
        setupMessageText(commentView);
    }

    private String getFileExtension(Context context, String fileName) {
        String extension = null;
        try {
            // A dot in first position is treated as a hidden file name rather than an extension,
            // so ".profile" gets the fallback label. A trailing dot yields an empty extension,
            // which also falls back.
            if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
                extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        // Null or empty extension shows the localized fallback label instead of a blank type
        // badge.
        return TextUtils.isEmpty(extension) ? context.getString(m_2.F0) : extension;
    }

    private String buildDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
        String downloadUrl = "";
        try {
            // Any failure while building leaves an empty string, so callers must tolerate an empty
            // URL rather than expect an exception.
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
        this.message = message;
        if (success) {
            bindMessage(chat, message);
        }
        return Unit.INSTANCE;
    }

    private void onDownloadClicked(CardActionListener listener, View view) {
        handleAttachmentClick(chat, message, actionIcon, listener, (success, message) -> onResult(success, message));
    }

    private void onOpenFileClicked(File file, View view) {
        if (listener != null) {
            listener.openFile(file);
        }
    }

    private void onRetryClicked(Message message, String downloadUrl, Message.Attachment attachment, SalesIQChat chat, View view) {
        // Starting the download is followed by an immediate rebind, which finds the message id in
        // progress and switches the view to the spinner state.
        UploadManager.getInstance().startUpload(message.getChatId(), message.getId(), downloadUrl, FileNameHelper.INSTANCE.getFileName(attachment.getFileName(), LiveChatUtil.getLong(message.getId())), attachment.getSize());
        actionIcon.setImageResource(i_2.W2);
        bindMessage(chat, message);
    }

    private void showFailedState() {
        readStatusIcon.setVisibility(View.GONE);
        actionIcon.setImageResource(i_2.l3);
        progressView.setVisibility(View.GONE);
    }

    public void updateUploadProgress(String messageId, int progress) {
        // Progress applies to uploads and to downloads tracked by message id; the id check guards
        // against a recycled holder now showing a different message, and a position of -1 means the
        // holder is not attached to a position.
        if (message.getStatus() == Message.Status.Uploading || UploadManager.getInstance().isUploading(messageId)) {
            if (message.getId().equals(messageId) && getBindingAdapterPosition() != -1) {
                // A negative progress value is ignored and leaves the current spinner as it is.
                if (progress > -1) {
                    // The first real percentage turns the indeterminate spinner into a determinate
                    // one; later calls only move the value.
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
        // The failed state is layered on after the base status update so the retry icon replaces
        // the status drawing.
        if (status == Message.Status.Failure) {
            showFailedState();
        }
    }

    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);

        // Width is capped on every bind because recycled holders may carry a width from a previous
        // message.
        containerLayout.setMaxWidth(getMaxContentWidth());

        this.message = message;
        this.chat = chat;
        // The comment view is hidden first and shown again only in the comment branch, so a
        // recycled holder never keeps a previous comment.
        commentView.setVisibility(View.GONE);
        Message.Attachment attachment = message.getAttachment();
        if (attachment != null) {
            fileNameView.setText(attachment.getFileName());
            fileSizeView.setText(LiveChatUtil.getDisplayFileSize(containerLayout.getContext(), attachment.getSize() + ""));
            fileTypeView.setText(getFileExtension(fileTypeView.getContext(), attachment.getFileName()));
            String dateString = message.getFormattedClientTime();

            // A non-null comment switches to the comment layout with even padding on all sides;
            // without it the file layout has no bottom padding.
            if (message.getComment() != null) {
                fileLayout.setVisibility(View.GONE);
                commentLayout.setVisibility(View.VISIBLE);
                fileContainer.setPadding(ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), ViewUtils.dpToPx(10),
                        ViewUtils.dpToPx(10));
                commentView.setVisibility(View.VISIBLE);
                com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer.setFormattedText(commentView, message.getComment(), isIncoming);
                timestampView.setText(dateString);
                if (isIncoming) {
                    progressView.setColor(i0_2.e(progressView.getContext(), f_2.n0));
                    downloadIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(downloadIcon.getContext(), i_2.C1, i0_2.e(downloadIcon.getContext(), f_2.n0)));
                    openButtonLayout.setBackground(ThemeUtils.createShapeDrawable(1, i0_2.e(openButtonLayout.getContext(), f_2.l0)));
                    actionIcon.setColorFilter(i0_2.e(actionIcon.getContext(), f_2.n0));
                    divider.setBackground(ThemeUtils.createShapeDrawable(1, i0_2.e(fileNameView.getContext(), f_2.v0)));
                    fileTypeView.setTextColor(i0_2.e(fileNameView.getContext(), f_2.B0));
                    timestampView.setTextColor(i0_2.e(fileNameView.getContext(), f_2.l1));
                    downloadButton.setBackground(ThemeUtils.createShapeDrawable(1, i0_2.e(downloadButton.getContext(), f_2.l0)));
                    commentView.setTextColor(i0_2.e(commentView.getContext(), android.R.attr.textColorPrimary));
                    fileSizeView.setTextColor(i0_2.e(fileNameView.getContext(), f_2.z0));
                    fileNameView.setTextColor(i0_2.e(fileNameView.getContext(), f_2.t0));
                } else {
                    progressView.setColor(i0_2.e(progressView.getContext(), f_2.o0));
                    downloadIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(downloadIcon.getContext(), i_2.C1, i0_2.e(downloadIcon.getContext(), f_2.o0)));
                    openButtonLayout.setBackground(ThemeUtils.createShapeDrawable(1, i0_2.e(openButtonLayout.getContext(), f_2.m0)));
                    actionIcon.setColorFilter(i0_2.e(actionIcon.getContext(), f_2.o0));
                    divider.setBackground(ThemeUtils.createShapeDrawable(1, i0_2.e(fileNameView.getContext(), f_2.w0)));
                    fileTypeView.setTextColor(i0_2.e(fileNameView.getContext(), f_2.C0));
                    timestampView.setTextColor(i0_2.e(fileNameView.getContext(), f_2.m1));
                    downloadButton.setBackground(ThemeUtils.createShapeDrawable(1, i0_2.e(downloadButton.getContext(), f_2.m0)));
                    commentView.setTextColor(i0_2.e(commentView.getContext(), f_2.k1));
                    fileSizeView.setTextColor(i0_2.e(fileNameView.getContext(), f_2.A0));
                    fileNameView.setTextColor(i0_2.e(fileNameView.getContext(), f_2.u0));
                    statusIcon.setVisibility(View.VISIBLE);
                    updateStatusIcon(statusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                }
                // Only the top corners are rounded (the first four radii), so the file block joins
                // the comment underneath it.
                BackgroundHelper.applyRoundedBackground(fileContainer, new float[] { ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), 0, 0, 0, 0 }, null, i0_2.e(containerLayout.getContext(), f_2.j));
            } else {
                commentView.setVisibility(View.GONE);
                commentLayout.setVisibility(View.GONE);
                fileLayout.setVisibility(View.VISIBLE);
                if (isIncoming) {
                    progressView.setColor(i0_2.e(progressView.getContext(), f_2.r0));
                    downloadIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(downloadIcon.getContext(), i_2.C1, i0_2.e(downloadIcon.getContext(), f_2.r0)));
                    openButtonLayout.setBackground(ThemeUtils.createShapeDrawable(1, i0_2.e(openButtonLayout.getContext(), f_2.p0)));
                    actionIcon.setColorFilter(i0_2.e(actionIcon.getContext(), f_2.r0));
                    divider.setBackground(ThemeUtils.createShapeDrawable(1, i0_2.e(fileNameView.getContext(), f_2.x0)));
                    fileTypeView.setTextColor(i0_2.e(fileNameView.getContext(), f_2.H0));
                    downloadButton.setBackground(ThemeUtils.createShapeDrawable(1, i0_2.e(downloadButton.getContext(), f_2.p0)));
                    fileSizeView.setTextColor(i0_2.e(fileNameView.getContext(), f_2.F0));
                    fileNameView.setTextColor(i0_2.e(fileNameView.getContext(), f_2.D0));
                    fileLayout.setBackgroundColor(i0_2.e(fileLayout.getContext(), f_2.c1));
                    fileContainer.setBackgroundColor(i0_2.e(fileContainer.getContext(), f_2.c1));
                } else {
                    progressView.setColor(i0_2.e(progressView.getContext(), f_2.s0));
                    downloadIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(downloadIcon.getContext(), i_2.C1, i0_2.e(downloadIcon.getContext(), f_2.s0)));
                    openButtonLayout.setBackground(ThemeUtils.createShapeDrawable(1, i0_2.e(openButtonLayout.getContext(), f_2.q0)));
                    actionIcon.setColorFilter(i0_2.e(actionIcon.getContext(), f_2.s0));
                    divider.setBackground(ThemeUtils.createShapeDrawable(1, i0_2.e(fileNameView.getContext(), f_2.y0)));
                    fileTypeView.setTextColor(i0_2.e(fileNameView.getContext(), f_2.I0));
                    downloadButton.setBackground(ThemeUtils.createShapeDrawable(1, i0_2.e(downloadButton.getContext(), f_2.q0)));
                    fileSizeView.setTextColor(i0_2.e(fileNameView.getContext(), f_2.G0));
                    fileNameView.setTextColor(i0_2.e(fileNameView.getContext(), f_2.E0));
                    fileLayout.setBackgroundColor(i0_2.e(fileLayout.getContext(), f_2.d1));
                    fileContainer.setBackgroundColor(i0_2.e(fileContainer.getContext(), f_2.d1));

                }
                fileContainer.setPadding(ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), ViewUtils.dpToPx(10), 0);
                timeView.setText(dateString);
                if (!isIncoming) {
                    readStatusIcon.setVisibility(View.VISIBLE);
                    updateStatusIcon(readStatusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                }
            }
            // Only sent attachments offer download or open; sending, uploading and failed ones
            // show progress or the failure icon; other statuses leave the action views as the
            // previous bind set them.
            if (message.getStatus() == Message.Status.Sent) {
                File fileToOpen = null;
                if (message.getExtras() != null && message.getExtras().getLocalFilePath() != null)
                    fileToOpen = new File(message.getExtras().getLocalFilePath());
                // A local copy counts as usable only if it exists and is at least as large as the
                // attachment's reported size; a partial or missing file sends the user down the
                // download path instead of opening it.
                if (fileToOpen == null || !fileToOpen.exists() || message.getExtras().getLocalFileSize() < attachment.getSize()) {
                    String downloadUrl = buildDownloadUrl(chat, attachment);
                    downloadButton.setVisibility(View.VISIBLE);
                    openButtonLayout.setVisibility(View.GONE);
                    // An attachment already being downloaded shows an indeterminate spinner and
                    // drops the container click, so tapping again cannot start a second download
                    // of the same message.
                    if (UploadManager.getInstance().isUploading(message.getId())) {
                        actionIcon.setImageResource(i_2.W2);
                        progressView.setVisibility(View.VISIBLE);
                        if (!progressView.isAnimating())
                            progressView.setIndeterminate(true);
                        fileContainer.setOnClickListener(null);
                    } else {
                        actionIcon.setImageResource(i_2.m0);
                        progressView.setVisibility(View.GONE);
                        // The download URL is built once per bind and captured here, so a retry
                        // uses the chat and attachment from the last bind, not whatever is bound
                        // when the tap happens.
                        fileContainer.setOnClickListener((v) -> onRetryClicked(message, downloadUrl, attachment, chat, v));
                    }
                } else {
                    // The local must be effectively final to be captured by the click lambda.
                    File finalFileToOpen = fileToOpen;
                    downloadButton.setVisibility(View.GONE);
                    openButtonLayout.setVisibility(View.VISIBLE);
                    actionIcon.setImageDrawable(actionIcon.getContext().getResources().getDrawable(i_2.C0));
                    fileContainer.setOnClickListener((v) -> onOpenFileClicked(finalFileToOpen, v));
                }
            } else if (message.getStatus() == Message.Status.Sending || message.getStatus() == Message.Status.Uploading || message.getStatus() == Message.Status.Failure) {
                    downloadButton.setVisibility(View.VISIBLE);
                    openButtonLayout.setVisibility(View.GONE);
                    if(message.getStatus() == Message.Status.Failure) {
                        showFailedState();
                    } else {
                        actionIcon.setImageResource(i_2.W2);
                        progressView.setVisibility(View.VISIBLE);
                        openButtonLayout.setVisibility(View.GONE);
                        if (!progressView.isAnimating())
                            progressView.setIndeterminate(true);
                    }
            }
        }
    }
}
