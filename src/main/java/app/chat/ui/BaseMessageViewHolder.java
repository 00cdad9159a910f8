package app.chat.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.FileNameHelper;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.UploadManager;
import com.zoho.livechat.android.utils.ThemeUtils;

import java.io.File;
import java.net.URLEncoder;

import app.providers.MessagesUtil;
import display.ViewUtils;
import listeners.WidgetActionListener;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.Job;
import listeners.CardActionListener;
import server.ServerUrls;

/**
 * The base of the chat rows. isIncoming is true for a message of the operator or the bot (drawn
 * on the left), false for the visitor's own message, the only side that shows a delivery status.
 */
public abstract class BaseMessageViewHolder extends RecyclerView.ViewHolder {

    protected boolean isIncoming;
    protected SalesIQChat chat;
    protected Message message;
    /** Takes the answer of the row's widget, if the row has one. */
    protected WidgetActionListener widgetActionListener;

    protected BaseMessageViewHolder(View itemView, boolean isIncoming) {
        super(itemView);
        this.isIncoming = isIncoming;
    }

    /** Binds the row to a message of the chat; subclasses fill their views after this. */
    public void bindMessage(@Nullable SalesIQChat chat, Message message) {
        this.chat = chat;
        this.message = message;
    }

    /** The body font of a message text. */
    protected void setupMessageText(TextView textView) {
        textView.setTypeface(ViewUtils.getRegularTypeface());
    }

    /** The widest a text bubble or card may be: three quarters of the screen. */
    protected int getMaxContentWidth() {
        // Multiplied before dividing, so it rounds down only once: a 1080 px wide screen gives 810
        // px.
        return ViewUtils.displayWidth() * 3 / 4;
    }

    /** The narrower width of a card that shows an image, an input or an attachment. */
    protected int getCardWidth() {
        // Never wider than the text limit, since three quarters of a narrow screen can be less
        // than 260 dp.
        return Math.min(getMaxContentWidth(), ViewUtils.dpToPx(260));
    }

    /** The delivery status of the visitor's message: sending, sent, read or failed. */
    public void updateStatusIcon(ImageView icon, Message.Status status, Boolean isRead) {
        int drawable;
        switch (status) {
            case Sending:
            case Uploading:
                drawable = R.drawable.status_sending;
                break;
            case Failure:
                drawable = R.drawable.status_failure;
                break;
            default:
                // Sent, and any other status not named above, shows read only when isRead is
                // exactly true; null counts as unread.
                drawable = Boolean.TRUE.equals(isRead) ? R.drawable.status_read : R.drawable.status_sent;
        }
        icon.setImageResource(drawable);
    }

    /** A rounded bubble in the colour of the theme attribute. */
    protected void setBubbleBackground(View view, @AttrRes int colorAttr) {
        setRoundedBackground(view, ViewUtils.dpToPx(12), colorAttr);
    }

    protected void setRoundedBackground(View view, int radiusPx, @AttrRes int colorAttr) {
        view.setBackground(ThemeUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ThemeUtils.getColor(view.getContext(), colorAttr), radiusPx, 0, 0));
    }

    public void setActionListener(WidgetActionListener listener) {
        this.widgetActionListener = listener;
    }

    /**
     * Shows the message's time. With footer, a card that shows an image or an input (textOnly
     * false) puts it in primary, the line under the card's content, and a text-only card in
     * secondary beside its text; without a secondary view it is always primary. Without footer the
     * time stays in secondary and primary is hidden. The caller has sized the card already.
     */
    protected void bindFooter(Message message, boolean textOnly, ConstraintLayout card, TextView primary, @Nullable TextView secondary, boolean footer) {
        String time = message.getFormattedClientTime();
        // Without a secondary view the time goes in primary, whatever footer and textOnly say.
        boolean inPrimary = secondary == null || (footer && !textOnly);
        primary.setText(inPrimary ? time : null);
        primary.setVisibility(inPrimary ? View.VISIBLE : View.GONE);
        if (secondary != null) {
            secondary.setText(inPrimary ? null : time);
            secondary.setVisibility(inPrimary ? View.GONE : View.VISIBLE);
        }
    }

    /** Tells the visitor to pick at least min options before submitting. */
    protected void showMinimumSelectionError(int min) {
        Toast.makeText(itemView.getContext(), itemView.getResources().getQuantityString(R.plurals.minimum_selection_error, min, min), Toast.LENGTH_SHORT).show();
    }

    /**
     * The action of an attachment's button: a failed upload is sent again, a running one is stopped
     * (the message is then failed, to be sent again), a file on the device is opened, and one that
     * isn't is downloaded (a tap while it downloads does nothing). onResult gets whether the action
     * went and the message as it then is, on the main thread.
     */
    protected void handleAttachmentClick(SalesIQChat chat, Message message, ImageView actionIcon, CardActionListener listener,
                                         Function2<Boolean, Message, Unit> onResult) {
        // Only a message with an attachment has this button; for any other, nothing happens and
        // onResult is not called.
        if (message == null || message.getAttachment() == null) {
            return;
        }
        String chatId = message.getChatId();
        String messageId = message.getId();
        if (message.getStatus() == Message.Status.Failure) {
            actionIcon.setImageResource(R.drawable.transfer_stop);
            // The retry runs off the main thread, and the handler posts the result back so that
            // onResult runs on the main thread.
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                boolean sent = MessagesUtil.retrySendingMessage(chatId, messageId);
                Message updated = MessagesUtil.getMessage(chatId, messageId);
                // Falls back to the message as tapped when the stored one can't be read back.
                main.post(() -> onResult.invoke(sent, updated != null ? updated : message));
            }).start();
        } else if (message.getStatus() == Message.Status.Sending || message.getStatus() == Message.Status.Uploading) {
            // Upload jobs are keyed "chatId_messageId". Removing the entry also drops it from the
            // map, so the job can't be cancelled twice.
            Job upload = UploadManager.uploadJobs.remove(chatId + "_" + messageId);
            if (upload != null) {
                upload.cancel(null);
            }
            // Marked failed, so the next tap takes the retry branch.
            MessagesUtil.updateMessageStatus(chatId, messageId, Message.Status.Failure);
            actionIcon.setImageResource(R.drawable.retry);
            Message updated = MessagesUtil.getMessage(chatId, messageId);
            // The action counts as done only if the stored message can be read back after the
            // status change.
            onResult.invoke(updated != null, updated != null ? updated : message);
        } else {
            Message.Attachment attachment = message.getAttachment();
            Message.Extras extras = message.getExtras();
            File file = extras != null && extras.getLocalFilePath() != null ? new File(extras.getLocalFilePath()) : null;
            // A local file smaller than the attachment is a partial download, so it is fetched
            // again rather than opened.
            if (file != null && file.exists() && extras.getLocalFileSize() >= attachment.getSize()) {
                if (listener != null) {
                    listener.openFile(file);
                }
            } else if (!UploadManager.getInstance().isDownloading(messageId)) {
                UploadManager.getInstance().startDownload(chatId, messageId, getDownloadUrl(chat, attachment),
                        FileNameHelper.INSTANCE.getFileName(attachment.getFileName(), LiveChatUtil.getLong(messageId)), attachment.getSize());
                actionIcon.setImageResource(R.drawable.transfer_stop);
                onResult.invoke(true, message);
            }
        }
    }

    /** The download arrow in the colour of the audio row's side, and of whether it has a caption. */
    protected Drawable getDownloadDrawable(Context context, boolean isIncoming, boolean hasComment) {
        int colorAttr = isIncoming ? (hasComment ? R.attr.p : R.attr.t) : (hasComment ? R.attr.q : R.attr.u);
        return LiveChatUtil.changeDrawableColor(context, R.drawable.download, ThemeUtils.getColor(context, colorAttr));
    }

    /** Where the server gives the attachment of the chat's conversation; "" when it can't be told. */
    public static String getDownloadUrl(@Nullable SalesIQChat chat, Message.Attachment attachment) {
        // A null chat, url or file name throws and so yields "" as well. The url and name are
        // UTF-8 encoded so that spaces or & in them can't break the query.
        try {
            return ServerUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid())
                    + "?url=" + URLEncoder.encode(attachment.getUrl(), "UTF-8") + "&file_size=" + attachment.getSize()
                    + "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            LiveChatUtil.log(e);
            return "";
        }
    }
}
