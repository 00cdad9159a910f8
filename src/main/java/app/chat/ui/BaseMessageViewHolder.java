package app.chat.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.IconResources;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.i0_2;

import display.ViewUtils;
import listeners.WidgetActionListener;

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
        return ViewUtils.displayWidth() * 3 / 4;
    }

    /** The narrower width of a card that shows an image, an input or an attachment. */
    protected int getCardWidth() {
        return Math.min(getMaxContentWidth(), ViewUtils.dpToPx(260));
    }

    /** The delivery status of the visitor's message: sending, sent, read or failed. */
    public void updateStatusIcon(ImageView icon, Message.Status status, Boolean isRead) {
        int drawable;
        switch (status) {
            case Sending:
            case Uploading:
                drawable = IconResources.statusSending;
                break;
            case Failure:
                drawable = IconResources.statusFailure;
                break;
            default:
                drawable = Boolean.TRUE.equals(isRead) ? IconResources.statusRead : IconResources.statusSent;
        }
        icon.setImageResource(drawable);
    }

    /** A rounded bubble in the colour of the theme attribute. */
    protected void setBubbleBackground(View view, @AttrRes int colorAttr) {
        setRoundedBackground(view, ViewUtils.dpToPx(12), colorAttr);
    }

    protected void setRoundedBackground(View view, int radiusPx, @AttrRes int colorAttr) {
        view.setBackground(i0_2.d(0, i0_2.e(view.getContext(), colorAttr), radiusPx, 0, 0));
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
}
