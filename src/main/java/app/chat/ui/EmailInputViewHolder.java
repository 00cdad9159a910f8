/*
 * Renders a chat message that asks the user for an email address, with an optional image, an input
 * field, a submit button and an error line. The holder is also a TextWatcher. While it is attached
 * through addInputWatcher, each edit writes the text into the adapter's draft under the key
 * "value" and hides the error. bindMessage shows the input only for a qualifying last message and
 * restores the field from the draft or from the card's preset value. The submit click checks the
 * draft, not the field, before passing the trimmed address to the WidgetActionListener and
 * clearing the draft.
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

import imaging.ImageLoader;
import display.ViewUtils;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import java.util.Hashtable;
import java.util.List;

import listeners.CardActionListener;
import listeners.WidgetActionListener;

public class EmailInputViewHolder extends BaseMessageViewHolder implements TextWatcher {
    private WidgetActionListener actionListener;
    private MessagesAdapter inputStore;
    private CardActionListener cardListener;
    private ImageView displayImage;
    private TextView messageText;
    private EditText inputField;
    private LinearLayout inputContainer;
    private RelativeLayout submitButton;
    private TextView errorText;
    private TextView footerTimeText;
    private TextView timeText;
    private androidx.constraintlayout.widget.ConstraintLayout root;
    public EmailInputViewHolder(View itemView, boolean isIncoming, WidgetActionListener listener, MessagesAdapter store, CardActionListener cardListener) {
        super(itemView, isIncoming);
        this.actionListener = listener;
        this.inputStore = store;
        this.cardListener = cardListener;
        root = itemView.findViewById(R.id.Y2);
        androidx.constraintlayout.widget.ConstraintLayout.LayoutParams layoutParams = (androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) root.getLayoutParams();
        layoutParams.width = getMaxContentWidth();
        root.setLayoutParams(layoutParams);
        displayImage = itemView.findViewById(R.id.F1);
        messageText = itemView.findViewById(R.id.V5);
        messageText.setTypeface(ViewUtils.getRegularTypeface());
        setupMessageText(messageText);
        inputField = itemView.findViewById(R.id.c2);
        inputField.setBackground(ThemeUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ThemeUtils.getColor(inputField.getContext(), R.attr.H), ViewUtils.dpToPx(4f), 0, 0));
        inputField.setTypeface(ViewUtils.getRegularTypeface());
        inputContainer = itemView.findViewById(R.id.d2);
        submitButton = itemView.findViewById(R.id.a2);
        errorText = itemView.findViewById(R.id.P1);
        errorText.setTypeface(ViewUtils.getRegularTypeface());
        footerTimeText = itemView.findViewById(R.id.n5);
        footerTimeText.setTypeface(ViewUtils.getRegularTypeface());
        timeText = itemView.findViewById(R.id.W5);
        timeText.setTypeface(ViewUtils.getRegularTypeface());
    }
    /**
     * When error is true but meta has no input card, the error line becomes visible and keeps
     * whatever text it last showed. Otherwise it shows the first entry of the card's error list,
     * or the Z1 string when that list is null or empty.
     */
    private void showError(boolean error, Message.Meta meta) {
        if(error) {
            errorText.setVisibility(View.VISIBLE);
            if(meta.getInputCard() != null) {
                List<String> errorList = meta.getInputCard().getError();
                if(errorList != null && errorList.size() > 0) {
                    errorText.setText(String.valueOf(errorList.get(0)));
                } else {
                    errorText.setText(R.string.Z1);
                }
            }
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * Detaching the watcher lets setText change the field without rewriting the draft;
     * addInputWatcher attaches it again.
     */
    public void removeInputWatcher() {
        this.inputField.removeTextChangedListener(this);
    }

    public void addInputWatcher() {
        this.inputField.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke replaces the whole draft with a new table holding only the current text,
        // so any other keys in the previous draft are dropped.
        Hashtable<String, String> content = new Hashtable<>();
        content.put("value", s.toString());
        inputStore.setDraft(content);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides the error, so a shown error lasts only until the user types again.
        errorText.setVisibility(View.GONE);
    }

    @Override
    public void bindMessage(SalesIQChat chat, final Message message) {
        super.bindMessage(chat, message);
        root.setMaxWidth(getMaxContentWidth());
        MessageTextRenderer.setFormattedText(messageText, message.getMessage(), isIncoming);
        boolean textOnly = true;
        // The image shows only when meta, its display card and the card's image are all present.
        // It is loaded with a corner radius of 12.
        if(message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            textOnly = false;
            displayImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(displayImage, message.getMeta().getDisplayCard().getImage(), 12);
        } else {
            textOnly = true;
            displayImage.setVisibility(View.GONE);
        }
        // The image click listener is attached on every bind, even when the image is hidden.
        displayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardListener.onImageClick(message);
            }
        });
        // The input appears only when this is the last message, the chat status is 2, 5 or 6, and
        // meta carries an input card. Otherwise the input container is hidden.
        if(message.isLastMessage() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta() != null && message.getMeta().getInputCard() != null) {
            inputContainer.setVisibility(View.VISIBLE);
            inputField.setHint(message.getMeta().getInputCard().getPlaceholder());
            Hashtable<String, String> cardContent = inputStore.getDraft();
            String typedContent = null;
            if(cardContent != null) {
                typedContent = cardContent.get("value");
            }
            // A non-empty draft wins over the card's preset value, so text typed before a rebind
            // is kept. A card value is copied into the draft first, so that submit, which reads
            // the draft, sees it even if the user never types. When both are missing, the field is
            // cleared and the draft is left as it is.
            if(typedContent != null && typedContent.length() > 0) {
                inputField.setText(typedContent);
                inputField.setSelection(inputField.getText().toString().length());
            } else if(message.getMeta().getInputCard().getValue() != null) {
                Hashtable<String, String> hashtable = new Hashtable<>();
                hashtable.put("value", message.getMeta().getInputCard().getValue());
                inputStore.setDraft(hashtable);
                inputField.setText(message.getMeta().getInputCard().getValue());
                inputField.setSelection(inputField.getText().toString().length());
            } else {
                inputField.setText(null);
            }
            // Focus and the keyboard are requested in a posted runnable, so they run after this
            // bind has returned rather than during it.
            inputField.post(new Runnable() {
                @Override
                public void run() {
                    inputField.requestFocus();
                    LiveChatUtil.showKeyboard(inputField);
                }
            });
            String input = inputField.getText().toString().trim();
            // An empty field shows no error; a non-empty one must match the pattern
            showError(!(input.length() <= 0 || android.util.Patterns.EMAIL_ADDRESS.matcher(input).matches()), message.getMeta());

            setRoundedBackground(submitButton, ViewUtils.dpToPx(3f), R.attr.a);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Submit checks the draft rather than the field's text, and the draft only
                    // follows the field while the watcher is attached.
                    String typedContent = null;
                    Hashtable<String, String> cardContent = inputStore.getDraft();
                    if(cardContent != null) {
                        typedContent = cardContent.get("value");
                    }
                    if(typedContent != null && typedContent.trim().length() > 0 && android.util.Patterns.EMAIL_ADDRESS.matcher(typedContent.trim()).matches()) {
                        actionListener.onWidgetAction(typedContent.trim(), Message.MessageType.WidgetInputEmail, typedContent.trim(), null);
                        inputStore.setDraft(null);
                    } else {
                        showError(true, message.getMeta());
                    }
                }
            });
            // While the input is shown, the footer is told the card is not text only, whatever the
            // image branch set.
            textOnly = false;
        } else {
            inputContainer.setVisibility(View.GONE);
        }
        timeText.setText(message.getFormattedClientTime());
        bindFooter(message, textOnly, root, footerTimeText, timeText, true);
    }
}
