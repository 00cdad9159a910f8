/*
 * Shows a chat message as a card with an optional image, formatted text, a time and an action
 * button that opens a TimeSlotFragment. bindMessage fills the views and keeps the message in a
 * field. The button appears only on the last message while the chat status is 2, 5 or 6; a tap on
 * it opens the fragment 200 ms later with the message meta as JSON. Slot choices from the fragment
 * reach the widget action listener. The container wraps its content when there is neither an image
 * nor a button; otherwise it takes the card width.
 */
package app.chat.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import json.GsonProvider;
import imaging.ImageLoader;
import app.timeslot.TimeSlotFragment;
import display.ViewUtils;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer;
import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout;
import com.zoho.livechat.android.utils.ThemeUtils;

import listeners.ActionCallback;
import listeners.CardActionListener;
import listeners.WidgetActionListener;

public class OptionsCardViewHolder extends BaseMessageViewHolder implements View.OnClickListener {

    private ConstraintLayout container;
    private ImageView cardImage;
    private TextView messageText;
    private View actionView;
    private TextView actionLabel;
    MobilistenFlexboxLayout optionsLayout;
    private TextView timeText;


    private WidgetActionListener listener;
    private CardActionListener cardListener;
    private Message message;

    public OptionsCardViewHolder(View itemView, boolean isIncoming, WidgetActionListener actionListener, int viewType, CardActionListener cardActionListener) {
        super(itemView, isIncoming);
        setActionListener(actionListener);
        this.listener = actionListener;
        this.cardListener = cardActionListener;

        container = itemView.findViewById(R.id.k3);
        optionsLayout = itemView.findViewById(R.id.s9);

        cardImage = itemView.findViewById(R.id.F1);
        messageText = itemView.findViewById(R.id.M2);
        messageText.setTypeface(ViewUtils.getRegularTypeface());

        setupMessageText(messageText);

        actionView = itemView.findViewById(R.id.r9);
        // SRC_ATOP keeps the background's shape and replaces its colour with the theme colour.
        actionView.getBackground().setColorFilter(ThemeUtils.getColor(actionView.getContext(), R.attr.H), PorterDuff.Mode.SRC_ATOP);

        actionLabel = itemView.findViewById(R.id.q1);
        actionLabel.setTypeface(ViewUtils.getMediumTypeface());

        timeText = itemView.findViewById(R.id.t9);
        timeText.setTypeface(ViewUtils.getRegularTypeface());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == actionView.getId()) {
            // The runnable reads the message field when it runs, not at the tap, so it sends the
            // meta of whichever message is bound 200 ms after the tap.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Needs an AppCompatActivity context; any other context throws
                    // ClassCastException.
                    AppCompatActivity activity = (AppCompatActivity) actionView.getContext();
                    FragmentManager manager = activity.getSupportFragmentManager();
                    TimeSlotFragment targetFragment = new TimeSlotFragment();
                    targetFragment.setOnSlotSelectedListener(new ActionCallback() {
                        @Override
                        public void onAction(String displayText, Message.MessageType type, String value, String extra) {
                            // The listener is checked when a slot is picked, so a holder built
                            // without one drops the choice.
                            if (OptionsCardViewHolder.this.listener != null) {
                                listener.onWidgetAction(displayText, type, value, extra);
                            }
                        }
                    });
                    Bundle args = new Bundle();
                    args.putString("data", GsonProvider.getGson().toJson(message.getMeta()));
                    targetFragment.setArguments(args);

                    // Added over the activity's root content view and pushed on the back stack, so
                    // pressing back removes the fragment.
                    manager.beginTransaction().add(android.R.id.content, targetFragment).addToBackStack(null).commit();
                }
            }, 200);

        }
    }

    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);
        // Only the maximum width is applied here; the actual width is chosen at the end of this
        // method.
        container.setMaxWidth(getMaxContentWidth());
        this.message = message;
        MessageTextRenderer.setFormattedText( messageText, message.getMessage(), isIncoming);
        boolean hideCard;
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            hideCard = false;
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, message.getMeta().getDisplayCard().getImage(), 12.0f);
        } else {
            hideCard = true;
            cardImage.setVisibility(View.GONE);
        }

        // Replaced on each bind so that a tap reports the message bound now.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardListener.onImageClick(message);
            }
        });
        // Only the latest message in these chat states accepts input
        if (message.isLastMessage()
                && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            actionView.setVisibility(View.VISIBLE);
            // A null label falls back to a string resource.
            String label = message.getMeta().getInputCard().getLabel();
            if (label == null) {
                actionLabel.setText(R.string.m2);
            } else {
                actionLabel.setText(label);
            }
            actionView.setOnClickListener(this);
            // A visible button forces the card width even when there is no image.
            hideCard = false;
        } else {
            actionView.setVisibility(View.GONE);
        }

        String timeStamp = message.getFormattedClientTime();
        ConstraintLayout.LayoutParams parms = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        // Worked case: no image and not the last message gives hideCard true and WRAP_CONTENT; the
        // last message in status 5 with no image gives false and the card width.
        parms.width = hideCard ? ConstraintLayout.LayoutParams.WRAP_CONTENT : getCardWidth();
        // The time is shown on every bind, using the client time string that the message formats.
        timeText.setVisibility(View.VISIBLE);
        timeText.setText(timeStamp);
        container.setLayoutParams(parms);
    }
}
