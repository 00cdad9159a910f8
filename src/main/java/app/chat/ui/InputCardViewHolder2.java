/*
 * Shows a chat message as a card with an optional image, formatted text, footer times and an
 * action button that opens an ActionFragment. The constructor looks up the views once and fixes
 * their fonts, tints and the container width. bindMessage fills the views for each message and
 * stores that message for the click handler. The button appears only on the last message while the
 * chat status is 2, 5 or 6; a tap on it opens the fragment 200 ms later with the message meta as
 * JSON. Values the fragment returns go through notifyListener to the widget action listener.
 */
package app.chat.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import json.GsonProvider;
import imaging.ImageLoader;
import app.timeslot.ActionFragment;
import display.ViewUtils;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer;
import com.zoho.livechat.android.utils.ThemeUtils;

import listeners.CardActionListener;
import listeners.WidgetActionListener;

public class InputCardViewHolder2 extends BaseMessageViewHolder implements View.OnClickListener {

    private ConstraintLayout container;
    private ImageView cardImage;
    private TextView messageText;
    private LinearLayout actionLayout;
    private TextView actionLabel;
    private ImageView statusIcon;
    private TextView footerTimeText;
    private TextView timeText;

    private WidgetActionListener listener;
    private CardActionListener cardListener;

    private Message message;

    public InputCardViewHolder2(View itemView, boolean isIncoming, WidgetActionListener actionListener, int viewType, CardActionListener cardActionListener) {
        super(itemView, isIncoming);
        setActionListener(actionListener);
        this.listener = actionListener;
        this.cardListener = cardActionListener;

        container = itemView.findViewById(R.id.Q2);
        // The container width is set to the card width once here; bindMessage also sets its
        // minimum and maximum width on every bind.
        ConstraintLayout.LayoutParams parms = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        parms.width = getCardWidth();
        container.setLayoutParams(parms);

        cardImage = itemView.findViewById(R.id.F1);
        messageText = itemView.findViewById(R.id.b1);
        messageText.setTypeface(ViewUtils.getRegularTypeface());

        actionLayout = itemView.findViewById(R.id.o1);
        // SRC_ATOP paints the theme colour only over the drawable's opaque pixels, so the
        // background keeps its shape and takes the new colour.
        actionLayout.getBackground().setColorFilter(ThemeUtils.getColor(actionLayout.getContext(), R.attr.H), PorterDuff.Mode.SRC_ATOP);

        actionLabel = itemView.findViewById(R.id.q1);
        actionLabel.setTypeface(ViewUtils.getMediumTypeface());

        statusIcon = itemView.findViewById(R.id.p1);
        statusIcon.setColorFilter(ThemeUtils.getColor(itemView.getContext(), R.attr.I));

        setupMessageText(messageText);

        footerTimeText = itemView.findViewById(R.id.g5);
        footerTimeText.setTypeface(ViewUtils.getRegularTypeface());


        timeText = itemView.findViewById(R.id.R0);
        timeText.setTypeface(ViewUtils.getRegularTypeface());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == actionLayout.getId()) {

            // The fragment opens 200 ms after the tap instead of at once. The runnable reads the
            // message taken at the tap, so a rebind inside that window does not change the meta.
            final Message tapped = message;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The cast needs the item view to have been inflated with an AppCompatActivity
                    // as its context; any other context throws ClassCastException here.
                    AppCompatActivity activity = (AppCompatActivity) actionLayout.getContext();
                    FragmentManager manager = activity.getSupportFragmentManager();
                    ActionFragment targetFragment = new ActionFragment();
                    // Each value the fragment reports is passed unchanged to notifyListener.
                    targetFragment.setActionCallback((displayText, type, value, extra) -> {
                        notifyListener(displayText, type, value, extra);
                    });
                    Bundle args = new Bundle();
                    // The meta reaches the fragment only as a JSON string under the key data,
                    // serialised with the shared Gson instance.
                    args.putString("data", GsonProvider.getGson().toJson(tapped.getMeta()));
                    targetFragment.setArguments(args);

                    // The fragment is added over the activity's root content view and pushed on
                    // the back stack, so pressing back removes it.
                    manager.beginTransaction().add(android.R.id.content, targetFragment).addToBackStack(null).commit();
                }
            }, 200);

        }
    }

    /**
     * Does nothing when the constructor received no widget listener, and fragment results are then
     * dropped.
     */
    private void notifyListener(String displayText, Message.MessageType type, String value, String extra) {
        if (this.listener != null) {
            listener.onWidgetAction(displayText, type, value, extra);
        }
    }

    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);
        // The widths are applied again on each bind because the holder is reused for other
        // messages.
        container.setMaxWidth(getMaxContentWidth());
        container.setMinWidth(getCardWidth());
        // Kept for onClick, which copies it at the moment of the tap.
        this.message = message;
        MessageTextRenderer.setFormattedText(messageText, message.getMessage(), isIncoming);
        // True when there is no display card image; bindFooter receives this value.
        boolean hideCard;
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            hideCard = false;
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, message.getMeta().getDisplayCard().getImage(), 12.0f);
        } else {
            hideCard = true;
            cardImage.setVisibility(View.GONE);
        }

        // Replaced on every bind so that a tap reports the message bound now, not one from an
        // earlier use of this holder.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardListener.onImageClick(message);
            }
        });

        // Only the latest message in these chat states accepts input
        if (message.isLastMessage()
                && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            // A null label falls back to the default string resource, so a missing label still
            // shows text.
            String label = message.getMeta().getInputCard().getLabel();
            if (label == null) {
                actionLabel.setText(R.string.R1);
            } else {
                actionLabel.setText(label);
            }
            actionLayout.setVisibility(View.VISIBLE);
            // The click listener is attached only while the button is visible; in the other branch
            // the button is GONE and takes no taps.
            actionLayout.setOnClickListener(this);
        } else {
            actionLayout.setVisibility(View.GONE);
        }
        bindFooter(message, hideCard, container, footerTimeText, timeText, false);
    }
}
