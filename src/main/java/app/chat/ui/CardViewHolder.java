/*
 * Renders a card-style chat message with formatted text, an optional rounded image, a time footer,
 * and a row of tappable suggestion chips. bindMessage sizes the card by whether an image is
 * present. It rebuilds the chips from the message's display-card phrases only for chat status
 * values 2, 5 and 6. A chip tap sends its text to the WidgetActionListener, and an image tap
 * passes the message to the CardActionListener.
 */
package app.chat.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import display.ViewUtils;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer;
import com.zoho.livechat.android.ui.customviews.FlowLayout;
import com.zoho.livechat.android.utils.ThemeUtils;

import java.util.List;

import imaging.ImageLoader;
import listeners.CardActionListener;
import listeners.WidgetActionListener;

public class CardViewHolder extends BaseMessageViewHolder implements View.OnClickListener {

    private ImageView cardImage;
    private ConstraintLayout cardLayout;
    private TextView cardTitle;
    private TextView footerText;

    private WidgetActionListener listener;
    private CardActionListener actionListener;
    private FlowLayout phraseLayout;

    /**
     * The widget listener is also given to the base class through setActionListener. This class
     * keeps its own reference so chip taps can reach it.
     */
    public CardViewHolder(View itemView, boolean isIncoming, WidgetActionListener listener, CardActionListener actionListener) {
        super(itemView, isIncoming);
        super.setActionListener(listener);
        this.listener = listener;
        this.actionListener = actionListener;
        cardImage = itemView.findViewById(R.id.F1);
        cardLayout = itemView.findViewById(R.id.d3);
        cardTitle = itemView.findViewById(R.id.M2);
        cardTitle.setTypeface(ViewUtils.getRegularTypeface());
        setupMessageText(cardTitle);
        phraseLayout = itemView.findViewById(R.id.t7);
        footerText = itemView.findViewById(R.id.w0);
        footerText.setTypeface(ViewUtils.getRegularTypeface());
    }

    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);
        MessageTextRenderer.setFormattedText(cardTitle, message.getMessage(), isIncoming);

        // Stays true unless the display card has an image. With an image, the card takes the
        // maximum content width; without one, it wraps its content.
        boolean shouldResize = true;
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, message.getMeta().getDisplayCard().getImage(), 12.0F);
            shouldResize = false;
        } else {
            cardImage.setVisibility(View.GONE);
        }
        // Set again on every bind so the listener captures the current message. It is attached
        // even when the image is hidden, but a GONE view receives no taps.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onImageClick(message);
            }
        });

        // Chips start hidden. They are rebuilt only for chat status 2, 5 or 6 with a display card,
        // and removeAllViews runs first so a recycled row does not keep the previous message's
        // chips. For other statuses any old chips stay in the layout but remain hidden.
        phraseLayout.setVisibility(View.GONE);
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            phraseLayout.removeAllViews();
            List<Message.Meta.DisplayCard.Phrase> phrases = message.getMeta().getDisplayCard().getPhrases();
            if (phrases != null && phrases.size() > 0) {
                phraseLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < phrases.size(); i++) {
                    Message.Meta.DisplayCard.Phrase phrase = phrases.get(i);
                    // Null or empty phrase texts are skipped, so the layout can be visible with no
                    // chips when every phrase is empty.
                    if (phrase.getText() == null || phrase.getText().isEmpty()) {
                        continue;
                    }
                    phraseLayout.addView(createPhraseView(phrase.getText()));
                }
            }
        }

        // Height always wraps; only the width depends on whether an image was loaded.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) cardLayout.getLayoutParams();
        if (shouldResize) {
            params.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        } else {
            params.width = getMaxContentWidth();
        }
        params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        cardLayout.setLayoutParams(params);
        footerText.setText(message.getFormattedClientTime());
    }

    private View createPhraseView(String text) {
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        // Inflated without a parent, so the chip container's wrap-content params are set by hand
        // below.
        View phraseView = inflater.inflate(R.layout.suggestion_chip, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout phraseTitleLayout = phraseView.findViewById(R.id.e9);
        phraseTitleLayout.setLayoutParams(lp);
        // The chip gets a rounded rectangle with a 20dp radius and a 1.5dp stroke, using two theme
        // colors for fill and stroke.
        phraseTitleLayout.setBackground(ThemeUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ThemeUtils.getColor(phraseTitleLayout.getContext(), R.attr.Z), ViewUtils.dpToPx(20.0f), ViewUtils.dpToPx(1.5f), ThemeUtils.getColor(phraseTitleLayout.getContext(), R.attr.a0)));
        RelativeLayout phraseLayout = phraseView.findViewById(R.id.g9);
        TextView phraseTitleTextView = phraseView.findViewById(R.id.f9);
        phraseTitleTextView.setTypeface(ViewUtils.getRegularTypeface());
        phraseTitleTextView.setText(text);
        phraseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phrase text is sent both as the message and as the value, with the
                // WidgetInputDropdown type.
                listener.onWidgetAction(text, Message.MessageType.WidgetInputDropdown, text, null);
            }
        });
        return phraseView;
    }

    @Override
    public void onClick(View v) {

    }
}
