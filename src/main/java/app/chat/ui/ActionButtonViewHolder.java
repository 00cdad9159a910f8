/*
 * Renders a chat message bubble with its text, a timestamp and an optional action button whose
 * clicks go to a CardActionListener. The constructor finds and styles the views once. bindMessage,
 * called for each message, fills in the text and decides whether the button is shown and wired to
 * onActionClick, which forwards the click to the listener.
 */
package app.chat.ui;

import helpers.BackgroundHelper;

import android.view.View;
import android.widget.TextView;

import display.ViewUtils;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.ThemeUtils;
import listeners.CardActionListener;

public class ActionButtonViewHolder extends BaseMessageViewHolder {
    private CardActionListener listener;
    private TextView actionButton;
    private TextView messageText;
    private TextView timeText;
    private androidx.constraintlayout.widget.ConstraintLayout root;
    public ActionButtonViewHolder(View itemView, boolean isIncoming, final CardActionListener listener) {
        super(itemView, isIncoming);
        this.listener = listener;
        root = itemView.findViewById(R.id.X6);
        androidx.constraintlayout.widget.ConstraintLayout.LayoutParams layoutParams = (androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) root.getLayoutParams();
        // The root's width is set once here to the base holder's maximum content width, and
        // bindMessage never changes it.
        layoutParams.width = getMaxContentWidth();
        root.setLayoutParams(layoutParams);
        messageText = itemView.findViewById(R.id.z6);
        actionButton = itemView.findViewById(R.id.y6);

        messageText.setTypeface(ViewUtils.getRegularTypeface());
        actionButton.setTypeface(ViewUtils.getMediumTypeface());
        float bottomRadius = ViewUtils.dpToPx(12);
        // Of the eight radius values, the first four are zero and the last four take the 12 dp
        // radius converted to pixels by dpToPx. The fill colour comes from theme attribute b1 of
        // the button's context.
        BackgroundHelper.applyRoundedBackground(actionButton, ThemeUtils.getColor(actionButton.getContext(), R.attr.b1), new float[]{0, 0, 0, 0, bottomRadius, bottomRadius, bottomRadius, bottomRadius});
        timeText = itemView.findViewById(R.id.A6);
        timeText.setTypeface(ViewUtils.getRegularTypeface());
    }

    private void onActionClick(View v) {
        // A null listener turns the click into a no-op.
        if(this.listener != null) {
            this.listener.onActionButtonClick();
        }
    }

    @Override
    public void bindMessage(SalesIQChat chat, final Message message) {
        super.bindMessage(chat, message);
        messageText.setText(message.getMessage());
        actionButton.setText(R.string.c1);
        // The button shows only when all of these hold: this is the last message, meta is present,
        // hideInput is exactly TRUE (a null counts as false through Boolean.TRUE.equals), and the
        // chat status is 1, 5, 6 or 7. In every other case the button is hidden.
        if(message.isLastMessage() && message.getMeta() != null && Boolean.TRUE.equals(message.getMeta().getHideInput()) && (chat.getStatus() == 1 || chat.getStatus() == 7 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            actionButton.setVisibility(View.VISIBLE);
            // The click listener is attached only on the visible path. A recycled holder keeps its
            // old listener, but a GONE button receives no clicks.
            actionButton.setOnClickListener(this::onActionClick);
        } else {
            actionButton.setVisibility(View.GONE);
        }
        timeText.setText(message.getFormattedClientTime());
    }
}
