/*
 * Renders a chat message card that asks for a name, with a text field and submit button shown
 * while the card is open. The constructor fixes the card at the widest content width and styles
 * the views once, and bindMessage fills them for each message. The input row shows only on the
 * last message of a chat whose status is 2, 5 or 6 and whose meta has an input card. Typed text is
 * kept as a draft in the adapter under the key "value": the TextWatcher rewrites it, bindMessage
 * restores it and focuses the field, and the submit click sends the trimmed text unless it is
 * blank, then clears it.
 */
package app.chat.ui;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.zoho.livechat.android.utils.LiveChatUtil;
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
public class InputNameHolder extends BaseMessageViewHolder implements TextWatcher {

    private TextView messageText;
    private EditText inputField;
    private LinearLayout inputContainer;
    private RelativeLayout submitLayout;
    private ImageView errorIcon;
    private TextView errorText;
    private TextView timeText;
    private TextView inlineTimeText;
    private ConstraintLayout rootLayout;
    private ImageView cardImage;
    private WidgetActionListener actionListener;
    private CardActionListener cardListener;
    /**
     * The adapter serves as the draft store, so the text the user typed is read back from it and
     * not from this holder.
     */
    private MessagesAdapter inputStore;

    public InputNameHolder(View itemView, boolean isIncoming, WidgetActionListener actionListener, MessagesAdapter inputStore, CardActionListener cardActionListener) {
        super(itemView, isIncoming);
        this.actionListener = actionListener;
        this.inputStore = inputStore;
        this.cardListener = cardActionListener;
        rootLayout = itemView.findViewById(R.id.V2);

        //set full width
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rootLayout.getLayoutParams();
        // The width is fixed once here. bindMessage only passes textOnly on to the footer and
        // never resizes this layout.
        layoutParams.width = getMaxContentWidth();
        // The changed params must be set back on the view for the new width to take effect.
        rootLayout.setLayoutParams(layoutParams);
        cardImage = itemView.findViewById(R.id.F1);

        messageText = itemView.findViewById(R.id.O5);
        messageText.setTypeface(ViewUtils.getRegularTypeface());

        setupMessageText(messageText);

        inputField = itemView.findViewById(R.id.Q1);
        inputField.setBackground(ThemeUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ThemeUtils.getColor(inputField.getContext(), R.attr.H), ViewUtils.dpToPx(4.0F), 0, 0));
        inputField.setTypeface(ViewUtils.getRegularTypeface());

        inputContainer = itemView.findViewById(R.id.R1);
        submitLayout = itemView.findViewById(R.id.a2);
        errorIcon = itemView.findViewById(R.id.b2);
        // The error icon is tinted once with the theme colour R.attr.f1, and binding never changes
        // it.
        errorIcon.setColorFilter(ThemeUtils.getColor(errorIcon.getContext(), R.attr.f1));
        errorText = itemView.findViewById(R.id.P1);
        errorText.setTypeface(ViewUtils.getRegularTypeface());

        timeText = itemView.findViewById(R.id.k5);
        timeText.setTypeface(ViewUtils.getRegularTypeface());

        inlineTimeText = itemView.findViewById(R.id.P5);
        inlineTimeText.setTypeface(ViewUtils.getRegularTypeface());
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
     * Replaces the whole draft with a fresh table holding the full current text, so typing "Ann"
     * leaves {value=Ann}. An emptied field stores an empty string, not null.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Hashtable<String, String> values = new Hashtable<>();
        values.put("value", s.toString());
        inputStore.setDraft(values);
    }

    /**
     * Any edit hides the error line, so a warning from an empty submit goes away as soon as the
     * user types.
     */
    @Override
    public void afterTextChanged(Editable s) {
        errorText.setVisibility(View.GONE);
    }

    /**
     * Each branch sets both the visible and the gone state and attaches fresh listeners, so
     * binding this holder to another message leaves nothing over from the last one. Unlike the
     * email card, no bubble background is set here.
     */
    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);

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

        // The card is text only unless it shows an image or an input field
        boolean textOnly = !hasImage;

        // When this check fails, the input row is hidden and textOnly depends only on whether an
        // image is shown.
        if (message.isLastMessage() && (chat.getStatus() == 2 ||
                chat.getStatus() == 6 ||
                chat.getStatus() == 5) &&
                message.getMeta() != null &&
                message.getMeta().getInputCard() != null) {

            inputContainer.setVisibility(View.VISIBLE);

            inputField.setHint(message.getMeta().getInputCard().getPlaceholder());
            // A name is never checked at bind time, so each bind starts with the error hidden;
            // only a blank submit shows it.
            errorText.setVisibility(View.GONE);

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
                inputField.setSelection(inputField.getText().toString().length());
            } else {
                if (message.getMeta().getInputCard().getValue() == null) {
                    inputField.setText(null);
                } else {
                    // Seeds the draft with the preset before filling the field, so a submit
                    // without any edit still finds the name where the click handler reads it.
                    Hashtable<String, String> values = new Hashtable<>();
                    values.put("value", message.getMeta().getInputCard().getValue());
                    inputStore.setDraft(values);
                    inputField.setText(message.getMeta().getInputCard().getValue());
                    inputField.setSelection(inputField.getText().toString().length());
                }
            }

            // Posting runs the focus request and keyboard call after the UI thread finishes its
            // current work, so they come after this bind. This repeats on every bind that opens
            // the input row.
            inputField.post(new Runnable() {
                @Override
                public void run() {
                    inputField.requestFocus();
                    LiveChatUtil.showKeyboard(inputField);
                }
            });

            setRoundedBackground(submitLayout, ViewUtils.dpToPx(3.0F), R.attr.a);

            submitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = null;
                    // The click reads the draft, not the field, so it submits whatever the watcher
                    // or the seeding step last stored.
                    Hashtable<String, String> valueHashtable = inputStore.getDraft();
                    if (valueHashtable != null) {
                        value = valueHashtable.get("value");
                    }
                    // Any non-blank text is accepted: " Ann " is sent as "Ann" in both the first
                    // and third argument, while null, "" or "   " shows the error instead.
                    if (value != null && value.trim().length() > 0) {
                        actionListener.onWidgetAction(value.trim(), Message.MessageType.WidgetInputName, value.trim(), null);
                        // Clearing the draft after sending means a later bind of this card starts
                        // again from the preset value.
                        inputStore.setDraft(null);
                    } else {
                        errorText.setVisibility(View.VISIBLE);

                        // The error text is the first entry of the input card's list, or
                        // R.string.m1 if that list is null or empty. String.valueOf turns a null
                        // entry into the text "null".
                        List<String> errors = message.getMeta().getInputCard().getError();
                        if (errors != null && errors.size() > 0) {
                            errorText.setText(String.valueOf(errors.get(0)));
                        } else {
                            errorText.setText(R.string.m1);
                        }
                    }
                }
            });
            textOnly = false;
        } else {
            inputContainer.setVisibility(View.GONE);
        }

        // The footer receives the final value of textOnly, after the input branch may have set it
        // to false.
        bindFooter(message, textOnly, rootLayout, timeText, inlineTimeText, true);
    }
}
