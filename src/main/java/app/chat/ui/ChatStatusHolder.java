/*
 * Shows a chat-status card in the message list: a medium-weight title, a time label, and an action
 * row with rounded bottom corners. The constructor looks up and styles the views once. Each
 * bindMessage sets the text and time, and shows the action row only for a matching chat status. A
 * tap on that row goes to the CardActionListener.
 */
package app.chat.ui;

import helpers.BackgroundHelper;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.ThemeUtils;

import display.ViewUtils;
import listeners.CardActionListener;

public class ChatStatusHolder extends BaseMessageViewHolder {

    private ConstraintLayout cardLayout;
    private TextView titleText;
    private TextView actionView;
    private TextView timeText;
    private CardActionListener listener;

    public ChatStatusHolder(View view, boolean isIncoming, CardActionListener listener) {
        super(view, isIncoming);
        // The listener may be null; the click handler checks it at tap time.
        this.listener = listener;
        cardLayout = view.findViewById(R.id.X6);
        // This cast holds only while the card's parent in the inflated layout is a
        // ConstraintLayout.
        ConstraintLayout.LayoutParams layoutParams =  (ConstraintLayout.LayoutParams)cardLayout.getLayoutParams();
        layoutParams.width = getMaxContentWidth();
        cardLayout.setLayoutParams(layoutParams);
        titleText = view.findViewById(R.id.z6);
        titleText.setTypeface(ViewUtils.getMediumTypeface());
        actionView = view.findViewById(R.id.y6);
        // The 12 dp radius is used for the four values of the bottom corner pairs only.
        float radius = ViewUtils.dpToPx(12);
        // Only the bottom corners are rounded
        BackgroundHelper.applyRoundedBackground(actionView, ThemeUtils.getColor(actionView.getContext(), R.attr.b1), new float[]{0, 0, 0, 0, radius, radius, radius, radius});
        actionView.setTypeface(ViewUtils.getRegularTypeface());
        timeText = view.findViewById(R.id.A6);
        timeText.setTypeface(ViewUtils.getMediumTypeface());
    }

    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat,message);
        // The max width is applied again on every bind, on top of the width fixed in the
        // constructor.
        cardLayout.setMaxWidth(getMaxContentWidth());
        titleText.setText(R.string.L1);
        // The action row appears only when the chat is non-null and its status is exactly 2. A
        // null chat or any other status hides it.
        if(chat!=null && chat.getStatus() == 2){
            actionView.setVisibility(View.VISIBLE);
            // A new click listener on each bind replaces the one left from an earlier message.
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onStatusClick();
                    }
                }
            });
        }else {
            actionView.setVisibility(View.GONE);
        }
        timeText.setText(message.getFormattedClientTime());
    }
}
