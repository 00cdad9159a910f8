/*
 * Renders a chat message that asks for a phone number, with an optional image, a country-code
 * label with a picker dialog, an input field, a submit button and an error line. The draft held by
 * the adapter is the shared state. The holder's TextWatcher stores the field text under "value"
 * and the current label under "ccode", the picker stores "ccode", and bindMessage restores both
 * from the draft. Submit joins the stored code and number, checks them against the phone pattern
 * and passes the result to the WidgetActionListener. CountryAdapter lists countries for the picker
 * and reports a tapped row through CountrySelectListener.
 */
package app.chat.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import imaging.ImageLoader;
import display.ViewUtils;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.CountryCodes;
import com.zoho.livechat.android.utils.ThemeUtils;
import countries.Country;
import dialogs.DialogHelper;
import listeners.CardActionListener;
import listeners.WidgetActionListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

public class TelephoneInputViewHolder extends BaseMessageViewHolder implements TextWatcher {
    private WidgetActionListener actionListener;
    private MessagesAdapter inputStore;
    private CardActionListener cardListener;
    private ImageView displayImage;
    private TextView messageText;
    private TextView countryCodeText;
    private LinearLayout countryPicker;
    private EditText inputField;
    private LinearLayout inputContainer;
    private RelativeLayout submitButton;
    private ImageView dropdownIcon;
    private TextView errorText;
    private TextView inlineTimeText;
    private TextView timeText;
    private androidx.constraintlayout.widget.ConstraintLayout root;
    public TelephoneInputViewHolder(View itemView, boolean isIncoming, WidgetActionListener listener, MessagesAdapter store, CardActionListener cardListener) {
        super(itemView, isIncoming);
        this.actionListener = listener;
        this.inputStore = store;
        this.cardListener = cardListener;
        root = itemView.findViewById(R.id.X2);
        androidx.constraintlayout.widget.ConstraintLayout.LayoutParams layoutParams = (androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) root.getLayoutParams();
        layoutParams.width = getMaxContentWidth();
        root.setLayoutParams(layoutParams);
        displayImage = itemView.findViewById(R.id.F1);
        messageText = itemView.findViewById(R.id.T5);
        messageText.setTypeface(ViewUtils.getRegularTypeface());
        setupMessageText(messageText);
        countryPicker = itemView.findViewById(R.id.K1);
        countryCodeText = itemView.findViewById(R.id.M1);
        countryCodeText.setTypeface(ViewUtils.getRegularTypeface());
        dropdownIcon = itemView.findViewById(R.id.L1);
        inputField = itemView.findViewById(R.id.Y1);
        inputField.setBackground(ThemeUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ThemeUtils.getColor(inputField.getContext(), R.attr.H), ViewUtils.dpToPx(4f), 0, 0));
        inputField.setTypeface(ViewUtils.getRegularTypeface());
        inputContainer = itemView.findViewById(R.id.Z1);
        submitButton = itemView.findViewById(R.id.a2);
        errorText = itemView.findViewById(R.id.P1);
        errorText.setTypeface(ViewUtils.getRegularTypeface());
        timeText = itemView.findViewById(R.id.m5);
        timeText.setTypeface(ViewUtils.getRegularTypeface());
        inlineTimeText = itemView.findViewById(R.id.U5);
        inlineTimeText.setTypeface(ViewUtils.getRegularTypeface());
    }
    /**
     * When error is true but meta has no input card, the error line becomes visible and keeps its
     * previous text. Otherwise it shows the first entry of the card's error list, or the p1 string
     * when that list is null or empty.
     */
    private void showError(boolean error, Message.Meta meta) {
        if(error) {
            errorText.setVisibility(View.VISIBLE);
            if(meta.getInputCard() != null) {
                List<String> errorList = meta.getInputCard().getError();
                if(errorList != null && errorList.size() > 0) {
                    errorText.setText(String.valueOf(errorList.get(0)));
                } else {
                    errorText.setText(R.string.p1);
                }
            }
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * Tries the network country first and falls back to the locale's country only when that is
     * null. An empty string from the network is not replaced by the locale. Any exception is
     * logged and the result so far, which may be null, is still passed to
     * CountryCodes.getDialingCode.
     */
    private String detectCountryCode() {
        String detectedCode = null;
        try {
            TelephonyManager tm = null;
            tm = (TelephonyManager) inputField.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                detectedCode = tm.getNetworkCountryIso();
            }

            if (detectedCode == null) {
                detectedCode = inputField.getContext().getResources().getConfiguration().locale.getCountry();
            }
        } catch (Exception ex) {
            LiveChatUtil.log(ex);
        }
        // The detected ISO country is mapped by CountryCodes.getDialingCode. bindMessage puts the
        // result on the label, where a null result shows as empty. In the card-value branch, a
        // null result also keeps "ccode" out of the draft.
        return CountryCodes.getDialingCode(detectedCode);
    }


    /**
     * Detaching the watcher lets setText change the field without touching the draft;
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
        // Unlike the email card, the existing draft is updated in place, so keys it already holds
        // survive. The label's current code is saved with every keystroke. An empty label is
        // stored as an empty string, which submit then joins to the number unchanged.
        Hashtable<String, String> cardContent = inputStore.getDraft();
        if(cardContent == null) {
            cardContent = new Hashtable<>();
        }
        cardContent.put("value", s.toString());
        cardContent.put("ccode", countryCodeText.getText().toString());
        inputStore.setDraft(cardContent);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides the error line until the next check.
        errorText.setVisibility(View.GONE);
    }

    @Override
    public void bindMessage(final SalesIQChat chat, final Message message) {
        super.bindMessage(chat, message);
        root.setMaxWidth(getMaxContentWidth());
        MessageTextRenderer.setFormattedText(messageText, message.getMessage(), isIncoming);
        // The dropdown arrow is tinted from theme attribute R1 on each bind.
        dropdownIcon.setColorFilter(ThemeUtils.getColor(dropdownIcon.getContext(), R.attr.R1));
        boolean textOnly = true;
        // The image shows only when meta, its display card and the card's image are all present,
        // and it is loaded with a corner radius of 12.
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
        // meta has an input card. Otherwise the container is hidden.
        if(message.isLastMessage() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta() != null && message.getMeta().getInputCard() != null) {
            inputContainer.setVisibility(View.VISIBLE);
            inputField.setHint(message.getMeta().getInputCard().getPlaceholder());
            Hashtable<String, String> cardContent = inputStore.getDraft();
            String typedContent = null;
            String typedCountryCode = null;
            if(cardContent != null) {
                typedContent = cardContent.get("value");
                typedCountryCode = cardContent.get("ccode");
            }
            final ArrayList<Country> countries = CountryCodes.getCountries();
            // Restore order. Text already typed in the store wins. Next come the value and country
            // code carried by the card; a code the card lacks is detected and stored with them.
            // When neither exists, the field is cleared and the code is detected.
            if(typedContent != null && typedContent.length() > 0) {
                inputField.setText(typedContent);
                inputField.setSelection(inputField.getText().toString().length());
                // The label is restored from the draft as well. If the draft has a value but no
                // "ccode", setText(null) leaves the label empty.
                countryCodeText.setText(typedCountryCode);
            } else if(message.getMeta() != null && message.getMeta().getInputCard() != null && (message.getMeta().getInputCard().getValue() != null || message.getMeta().getInputCard().getCountryCode() != null)) {
                Hashtable<String, String> hashtable = new Hashtable<>();
                if(message.getMeta().getInputCard().getValue() != null) {
                    hashtable.put("value", message.getMeta().getInputCard().getValue());
                }
                // The card's code is used when present. Otherwise the detected code is stored only
                // if detection returned non-null, and the label shows the same code, which may be
                // null and so empty.
                String code = null;
                if(message.getMeta().getInputCard().getCountryCode() != null) {
                    code = message.getMeta().getInputCard().getCountryCode();
                    hashtable.put("ccode", code);
                } else if((code = detectCountryCode()) != null) hashtable.put("ccode", code);
                inputStore.setDraft(hashtable);
                // A card that carries only a code passes a null value here, which clears the
                // field.
                inputField.setText(message.getMeta().getInputCard().getValue());
                inputField.setSelection(inputField.getText().toString().length());
                countryCodeText.setText(code);
            } else {
                // In this branch the detected code appears on the label but is not written to the
                // draft. It reaches "ccode" only when the user types, because onTextChanged copies
                // the label.
                inputField.setText(null);
                countryCodeText.setText(detectCountryCode());
            }
            inputField.post(new Runnable() {
                @Override
                public void run() {
                    inputField.requestFocus();
                    LiveChatUtil.showKeyboard(inputField);
                }
            });
            // At bind time only the field text is checked, without the country code, whereas
            // submit checks the code joined to the number.
            String input = inputField.getText().toString().trim();
            // An empty field shows no error; a non-empty one must look like a phone number
            // (optional dialing prefix, then a grouped number or 8-11 plain digits)
            showError(!(input.length() <= 0 || Pattern.compile("((?:\\+?\\d{1,3}[-. ]*)?(?:[(]?\\d{3}[-. )]*\\d{3}[-. ]*\\d{4,5}(?: *x\\d+)?|\\d{8,11}))").matcher(input).matches()), message.getMeta());

            setRoundedBackground(submitButton, ViewUtils.dpToPx(3f), R.attr.a);
            setRoundedBackground(inputField, ViewUtils.dpToPx(3f), R.attr.H);
            setRoundedBackground(countryPicker, ViewUtils.dpToPx(3f), R.attr.H);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Submit reads the number and the code from the draft and needs both to be
                    // present. Example: code "+1" and number "5551234567" give "+15551234567",
                    // which matches as prefix "+1" followed by the groups 555, 123 and 4567. That
                    // joined string is sent as both text and value, and then the draft is cleared.
                    String typedContent = null, typedCode = null;
                    Hashtable<String, String> cardContent = inputStore.getDraft();
                    if(cardContent != null) {
                        typedContent = cardContent.get("value");
                        typedCode = cardContent.get("ccode");
                    }
                    if(typedContent != null && typedContent.trim().length() > 0 && typedCode != null && Pattern.compile("((?:\\+?\\d{1,3}[-. ]*)?(?:[(]?\\d{3}[-. )]*\\d{3}[-. ]*\\d{4,5}(?: *x\\d+)?|\\d{8,11}))").matcher(typedCode.trim() + typedContent.trim()).matches()) {
                        actionListener.onWidgetAction(typedCode.trim() + typedContent.trim(), Message.MessageType.WidgetInputTelephone, typedCode.trim() + typedContent.trim(), null);
                        inputStore.setDraft(null);
                    } else {
                        // A missing number, as when a country was picked but nothing was typed, or
                        // a missing code also ends here.
                        showError(true, message.getMeta());
                    }
                }
            });
            countryPicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view's context must be an AppCompatActivity; otherwise the casts throw
                    // ClassCastException.
                    AlertDialog.Builder builder = DialogHelper.createDialogBuilder((AppCompatActivity) v.getContext());
                    LayoutInflater inflater = ((AppCompatActivity) v.getContext()).getLayoutInflater();
                    View view = inflater.inflate(R.layout.country_picker, null);
                    builder.setView(view);
                    EditText searchCountry = view.findViewById(R.id.X1);
                    searchCountry.setTypeface(ViewUtils.getRegularTypeface());
                    searchCountry.requestFocus();
                    RecyclerView countriesRecyclerView = view.findViewById(R.id.W1);
                    // The dialog is created before the adapter so that the selection callback can
                    // capture it and dismiss it.
                    final AlertDialog dialog = builder.create();
                    // The adapter starts with the country list fetched when the card was bound.
                    CountryAdapter adapter = new CountryAdapter(countries, new CountrySelectListener() {
                        @Override
                        public void onCountrySelected(Country selectedCountry) {
                            // Picking a country updates the label and merges only "ccode" into the
                            // draft, keeping any number already typed.
                            countryCodeText.setText(selectedCountry.getCode());
                            Hashtable<String, String> cardContent = inputStore.getDraft();
                            if(cardContent == null) {
                                cardContent = new Hashtable<>();
                            }
                            cardContent.put("ccode", selectedCountry.getCode());
                            inputStore.setDraft(cardContent);
                            dialog.dismiss();
                        }
                    });
                    countriesRecyclerView.setAdapter(adapter);
                    countriesRecyclerView.setHasFixedSize(true);
                    countriesRecyclerView.setLayoutManager(new LinearLayoutManager(v.getContext()));
                    searchCountry.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                            // Blank or whitespace-only search shows the full list again; otherwise
                            // CountryCodes.searchCountries filters by the trimmed text.
                            if (s.toString().trim().length() > 0) {
                                adapter.setCountries(CountryCodes.searchCountries(s.toString().trim()));
                            } else {
                                adapter.setCountries(CountryCodes.getCountries());
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                        }
                    });
                    // The window attributes are changed after create and before show, so the
                    // dialog opens at the top of the screen.
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    params.gravity = Gravity.TOP;
                    dialog.getWindow().setAttributes(params);
                    dialog.show();
                    InputMethodManager imm = (InputMethodManager) countryCodeText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // After show, the soft keyboard is toggled with SHOW_FORCED for the search
                    // field that requested focus above.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });
            // When the input container is shown, the textOnly flag passed to the footer is
            // false, whatever the image branch set.
            textOnly = false;
        } else {
            inputContainer.setVisibility(View.GONE);
        }
        bindFooter(message, textOnly, root, timeText, inlineTimeText, true);
    }

    /**
     * Callback from a tapped country row back to the picker dialog built in bindMessage.
     */
    interface CountrySelectListener {
        void onCountrySelected(Country selectedCountry);
    }
    /**
     * Shows a list of countries that can be replaced. setCountries swaps the list reference and
     * redraws every row, and a row tap reports its Country to the listener.
     */
    class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {

        ArrayList<Country> countries;
        CountrySelectListener listener;

        CountryAdapter(ArrayList<Country> countries, CountrySelectListener listener) {
            this.countries = countries;
            this.listener = listener;
        }

        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_row, parent, false);
            return new CountryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CountryViewHolder holder, int position) {
            final Country country = countries.get(position);
            // Each row shows the country name, a space, then its code in parentheses.
            holder.nameText.setText(country.getName() + " (" + country.getCode() + ")");
            // The click listener is set again on each bind, so a recycled row reports the country
            // now at its position.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCountrySelected(country);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows instead of throwing.
            return countries == null ? 0 : countries.size();
        }

        public void setCountries(ArrayList<Country> filteredList) {
            this.countries = filteredList;
            // The whole list is redrawn because no per-item changes are worked out.
            notifyDataSetChanged();
        }

        /**
         * Holds the clickable row layout and its label. The label is styled once per created row
         * with the regular typeface and theme attribute b2.
         */
        public class CountryViewHolder extends RecyclerView.ViewHolder {

            LinearLayout itemLayout;
            TextView nameText;

            public CountryViewHolder(final View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.U3);
                nameText = itemView.findViewById(R.id.T3);
                nameText.setTypeface(ViewUtils.getRegularTypeface());
                nameText.setTextColor(ThemeUtils.getColor(nameText.getContext(), R.attr.b2));
            }
        }

    }
}
