/*
 * Binds a chat message shown as a card: the formatted text, an optional rounded image from the
 * message meta's display card, an optional input card, and a footer. bindMessage stores the
 * message in currentMessage, and onClick later reads it, so clicks assume a bind has already
 * happened. Tapping the input card opens a TimeSlotFragment over the activity content and passes
 * it the message meta as JSON. A slot picked there returns through forwardSelection to the widget
 * action listener. Taps on the image go to the card action callback.
 */
package app.chat.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer;
import com.zoho.livechat.android.utils.ThemeUtils;

import app.timeslot.TimeSlotFragment;
import json.GsonProvider;
import display.ViewUtils;
import imaging.ImageLoader;
import listeners.CardActionListener;
import listeners.WidgetActionListener;

public class CardMessageViewHolder2 extends BaseMessageViewHolder implements View.OnClickListener {

    private ConstraintLayout contentLayout;
    private ConstraintLayout wrapperLayout;
    private ImageView cardImage;
    private TextView messageText;
    private LinearLayout inputCardLayout;
    private TextView inputLabel;
    private ImageView inputIcon;
    private TextView footerText;
    private WidgetActionListener listener;
    private CardActionListener callback;
    /**
     * Holds the message from the latest bind so that onClick can reach its meta.
     */
    private Message currentMessage;

    public CardMessageViewHolder2(View view, boolean isIncoming, WidgetActionListener actionListener, CardActionListener callback) {
        super(view, isIncoming);
        super.setActionListener(actionListener);
        this.listener = actionListener;
        this.callback = callback;
        contentLayout = view.findViewById(R.id.a3);
        wrapperLayout = view.findViewById(R.id.Y9);
        // The width is fixed once here from the base holder's card width, while bindMessage only
        // caps the maximum widths.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
        layoutParams.width = getCardWidth();
        contentLayout.setLayoutParams(layoutParams);
        cardImage = view.findViewById(R.id.F1);
        messageText = view.findViewById(R.id.X9);
        messageText.setTypeface(ViewUtils.getRegularTypeface());
        setupMessageText(messageText);
        inputCardLayout = view.findViewById(R.id.o1);
        // SRC_ATOP tints the background with the themed colour but keeps the background's own
        // shape and transparency.
        inputCardLayout.getBackground().setColorFilter(ThemeUtils.getColor(inputCardLayout.getContext(), R.attr.H), PorterDuff.Mode.SRC_ATOP);
        inputLabel = view.findViewById(R.id.q1);
        inputLabel.setTypeface(ViewUtils.getMediumTypeface());
        inputIcon = view.findViewById(R.id.p1);
        inputIcon.setColorFilter(ThemeUtils.getAccentColor(view.getContext()));
        footerText = view.findViewById(R.id.Z9);
        footerText.setTypeface(ViewUtils.getRegularTypeface());
    }

    /**
     * A selection without a display text, or with no listener set, is dropped.
     */
    private void forwardSelection(String displayText, Message.MessageType type, String value, String extra) {
        if (listener != null && displayText != null) {
            listener.onWidgetAction(displayText, type, value, extra);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only clicks on the input card are handled, and only when the bound message has meta to
        // hand to the picker.
        if (id == inputCardLayout.getId() && currentMessage.getMeta() !=null) {
            // This cast needs the view's context to be an AppCompatActivity. The fragment is added
            // over android.R.id.content and put on the back stack, so Back removes it.
            AppCompatActivity activity = (AppCompatActivity) inputCardLayout.getContext();
            FragmentManager fm = activity.getSupportFragmentManager();
            TimeSlotFragment timeslotSelectionFragment = new TimeSlotFragment();
            Bundle bundle = new Bundle();
            // The picker gets the whole meta serialised to JSON under the key "data" in its
            // arguments.
            bundle.putString("data", GsonProvider.getGson().toJson(currentMessage.getMeta()));
            timeslotSelectionFragment.setArguments(bundle);
            fm.beginTransaction().add(android.R.id.content,timeslotSelectionFragment).addToBackStack(TimeSlotFragment.class.getName()).commit();
            // A picked slot goes through forwardSelection, which drops it if it has no display
            // text.
            timeslotSelectionFragment.setOnSlotSelectedListener((displayText, type, value, extra) -> forwardSelection(displayText,type,value,extra));
        }
    }

    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);
        currentMessage = message;
        contentLayout.setMaxWidth(getMaxContentWidth());
        // The text is kept 28dp narrower than the content area.
        messageText.setMaxWidth(getMaxContentWidth() - ViewUtils.dpToPx(28));
        wrapperLayout.setMaxWidth(getMaxContentWidth());
        MessageTextRenderer.setFormattedText(messageText, message.getMessage(), isIncoming);
        // cardHidden is true when no image is shown. It goes to bindFooter, and it is set back to
        // false when the input card becomes clickable.
        boolean cardHidden = false;
        // The image shows only when the meta, its display card and that card's image are all
        // present. Otherwise the view is GONE, so it takes no space.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, message.getMeta().getDisplayCard().getImage(), 12.0f);
        } else {
            cardHidden = true;
            cardImage.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind, so a reused holder reports the message it shows
        // now.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onImageClick(message);
            }
        });
        // the input card is offered only on the last message and for these chat statuses
        if (message.isLastMessage() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            inputCardLayout.setVisibility(View.VISIBLE);
            // When the input card has no label, a string resource is used instead.
            String label = message.getMeta().getInputCard().getLabel();
            if (label == null) {
                inputLabel.setText(R.string.d2);
            } else {
                inputLabel.setText(label);
            }
            // Status 4 or 3 hides the card again and leaves it without a click listener.
            if (chat.getStatus() != 4 && chat.getStatus() != 3) {
                cardHidden = false;
                // The holder itself handles the click, and onClick picks out this view by its id.
                inputCardLayout.setOnClickListener(this);
            } else {
                inputCardLayout.setVisibility(View.GONE);
            }
        } else {
            inputCardLayout.setVisibility(View.GONE);
        }
        // The base class draws the footer, given the content layout and whether the card counts as
        // hidden.
        bindFooter(message, cardHidden, contentLayout, footerText, null, true);
    }

}
