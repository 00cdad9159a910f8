/*
 * Renders a chat message card that asks for an email address and lets the user type and submit one
 * while the card is open. The constructor looks up and styles the views once, and bindMessage
 * fills them for each message. The input row shows only on the last message of a chat whose status
 * is 2, 5 or 6 and whose meta has an input card. Typed text is kept as a draft in the adapter
 * under the key "value": the TextWatcher callbacks rewrite it, bindMessage restores it, and the
 * submit click reads it, validates it and clears it.
 */
package app.chat.ui;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.utils.ThemeUtils;

import java.util.Hashtable;
import java.util.List;

import imaging.ImageLoader;
import listeners.CardActionListener;
import listeners.WidgetActionListener;
import display.ViewUtils;

/**
 * The holder is its own TextWatcher, so registerWatcher and unregisterWatcher attach and detach
 * this same object on the input field.
 */
public class InputEmailHolder extends BaseMessageViewHolder implements TextWatcher {

    private TextView messageText;
    private EditText inputField;
    private LinearLayout inputContainer;
    private RelativeLayout submitLayout;
    private ImageView cardImage;
    private TextView errorText;
    private TextView timeText;
    private TextView inlineTimeText;
    private ConstraintLayout rootLayout;
    private WidgetActionListener actionListener;
    private CardActionListener cardListener;
    /**
     * The adapter serves as the draft store, so the text the user typed is read back from it and
     * not from this holder.
     */
    private MessagesAdapter inputStore;

    public InputEmailHolder(View itemView, boolean isIncoming, WidgetActionListener actionListener, MessagesAdapter inputStore, CardActionListener cardListener) {
        super(itemView, isIncoming);
        this.actionListener = actionListener;
        this.inputStore = inputStore;
        this.cardListener = cardListener;

        rootLayout = itemView.findViewById(R.id.U2);
        cardImage = itemView.findViewById(R.id.F1);

        messageText = itemView.findViewById(R.id.i5);
        messageText.setTypeface(ViewUtils.getRegularTypeface());

        setupMessageText(messageText);

        inputField = itemView.findViewById(R.id.N1);
        // The field background is built once here from the theme colour R.attr.H, so each bind
        // reuses it.
        inputField.setBackground(ThemeUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ThemeUtils.getColor(inputField.getContext(), R.attr.H), ViewUtils.dpToPx(4.0F), 0, 0));
        inputField.setTypeface(ViewUtils.getRegularTypeface());

        inputContainer = itemView.findViewById(R.id.O1);
        submitLayout = itemView.findViewById(R.id.a2);
        errorText = itemView.findViewById(R.id.P1);
        errorText.setTypeface(ViewUtils.getRegularTypeface());

        timeText = itemView.findViewById(R.id.j5);
        timeText.setTypeface(ViewUtils.getRegularTypeface());

        inlineTimeText = itemView.findViewById(R.id.N5);
        inlineTimeText.setTypeface(ViewUtils.getRegularTypeface());
    }

    /**
     * When shown, the line holds the first entry of the input card's error list, or R.string.j1 if
     * that list is null or empty. If the meta has no input card, the line becomes visible and
     * keeps its earlier text.
     */
    private void showError(boolean show, Message.Meta meta) {
        if (show) {
            errorText.setVisibility(View.VISIBLE);
            if (meta.getInputCard() != null) {
                List<String> errors = meta.getInputCard().getError();
                if (errors != null && errors.size() > 0) {
                    errorText.setText(errors.get(0));
                } else {
                    errorText.setText(R.string.j1);
                }
            }
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    public void unregisterWatcher() {
        inputField.removeTextChangedListener(this);
    }

    public void registerWatcher() {
        inputField.addTextChangedListener(this);
    }

    /**
     * Nothing happens before a change; the draft is only rewritten once the new text is known.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Replaces the whole draft with a fresh table holding the full current text, so typing "ab"
     * leaves {value=ab}. An emptied field stores an empty string, not null.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Hashtable<String, String> values = new Hashtable<>();
        values.put("value", s.toString());
        inputStore.setDraft(values);
    }

    /**
     * Any edit hides the error line, so a warning from a failed submit goes away as soon as the
     * user starts correcting the address.
     */
    @Override
    public void afterTextChanged(Editable s) {
        errorText.setVisibility(View.GONE);
    }

    /**
     * Each branch sets both the visible and the gone state and attaches fresh listeners, so
     * binding this holder to another message leaves nothing over from the last one.
     */
    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);

        setBubbleBackground(rootLayout, R.attr.c1);

        MessageTextRenderer.setFormattedText(messageText, message.getMessage(), isIncoming);

        boolean hasImage = message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null;
        if (hasImage) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, message.getMeta().getDisplayCard().getImage(), 12f);
        } else {
            cardImage.setVisibility(View.GONE);
        }

        // The listener is attached even when the image is gone, but a gone view receives no taps,
        // so it only fires while an image is shown.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardListener.onImageClick(message);
            }
        });

        // The card is narrowed when it shows an image or an input field
        boolean cardFullWidth = !hasImage;

        // When this check fails, the input row is hidden and the width depends only on whether an
        // image is shown.
        if (message.isLastMessage() && (chat.getStatus() == 2 ||
                chat.getStatus() == 6 ||
                chat.getStatus() == 5) &&
                message.getMeta() != null &&
                message.getMeta().getInputCard() != null) {
            inputContainer.setVisibility(View.VISIBLE);
            inputField.setHint(message.getMeta().getInputCard().getPlaceholder());

            String val = null;
            // A non-empty draft wins over the card's preset value, so text the user already typed
            // comes back on rebind. An empty-string draft counts as no draft and falls through to
            // the preset.
            Hashtable<String, String> inputValues = inputStore.getDraft();
            if (inputValues != null) {
                val = inputValues.get("value");
            }
            if (val != null && val.length() > 0) {
                inputField.setText(val);
                // Moves the cursor after the last character so that further typing appends.
                inputField.setSelection(inputField.getText().toString().length());
            } else {
                if (message.getMeta().getInputCard().getValue() == null) {
                    inputField.setText(null);
                } else {
                    // Seeds the draft with the preset before filling the field, so a submit
                    // without any edit still finds the address where the click handler reads it.
                    Hashtable<String, String> values = new Hashtable<String, String>();
                    values.put("value", message.getMeta().getInputCard().getValue());
                    inputStore.setDraft(values);
                    inputField.setText(message.getMeta().getInputCard().getValue());
                    inputField.setSelection(inputField.getText().toString().length());
                }
            }

            // Checks the trimmed text now shown against the platform email pattern. An empty field
            // is not flagged, while "name@" is. Because this runs after setText, an
            // afterTextChanged call made during setText, if the watcher is registered, cannot hide
            // the error it decides on.
            String emailAddress = inputField.getText().toString().trim();
            boolean showError = emailAddress.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
            showError(showError, message.getMeta());
            setRoundedBackground(submitLayout, ViewUtils.dpToPx(3.0F), R.attr.a);

            // The click reads the draft, not the field, so it submits whatever the watcher or the
            // seeding step last stored.
            submitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = null;
                    Hashtable<String, String> valueHashtable = inputStore.getDraft();
                    if (valueHashtable != null) {
                        value = valueHashtable.get("value");
                    }
                    if (value == null || value.trim().length() <= 0 || !Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches()) {
                        showError(true, message.getMeta());
                    } else {
                        actionListener.onWidgetAction(value.trim(), Message.MessageType.WidgetInputEmail, value.trim(), null);
                        // Clearing the draft after sending means a later bind of this card starts
                        // again from the preset value.
                        inputStore.setDraft(null);
                    }
                }
            });
            cardFullWidth = false;
        } else {
            inputContainer.setVisibility(View.GONE);
        }

        // A full-width card takes the widest content width, and otherwise the card width. Either
        // way the message text is kept 28dp narrower than the card.
        if (cardFullWidth) {
            rootLayout.setMaxWidth(getMaxContentWidth());
            messageText.setMaxWidth(getMaxContentWidth() - ViewUtils.dpToPx(28.0F));
        } else {
            rootLayout.setMaxWidth(getCardWidth());
            messageText.setMaxWidth(getCardWidth() - ViewUtils.dpToPx(28.0F));
        }

        // The footer receives the final value of cardFullWidth, after the input branch may have
        // set it to false.
        bindFooter(message, cardFullWidth, rootLayout, timeText, inlineTimeText, true);
    }
}
