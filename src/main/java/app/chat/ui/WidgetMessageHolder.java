/*
 * Binds a widget message card that holds formatted text, an optional image or video thumbnail and,
 * for the last message of a chat whose status is 2, 5 or 6, a flow of tappable options. For
 * single-selection widgets, a tap on an option goes straight to the WidgetActionListener. For
 * other widgets, each tap toggles the option in a selection list, and the submit button sends the
 * list both as joined text and as JSON. Selection state lives in holder fields, and bindMessage
 * clears it before it rebuilds the option views, so a recycled holder starts with nothing
 * selected. Whether submit may send is stored in the alpha of submitText: 0.38 means below the
 * minimum and 1 means ready. onClick reads that alpha back.
 */
package app.chat.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer;
import com.zoho.livechat.android.ui.customviews.FlowLayout;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import display.ViewUtils;
import imaging.ImageLoader;
import json.JsonUtils;
import listeners.CardActionListener;
import listeners.WidgetActionListener;

public class WidgetMessageHolder extends BaseMessageViewHolder implements View.OnClickListener {

    private ConstraintLayout cardLayout;
    private ImageView cardImage;
    private TextView messageText;

    private FlowLayout optionsLayout;
    private final RelativeLayout videoContainer, imageContainer;
    private ImageView playIcon;
    private LinearLayout submitButton;
    private TextView submitText, footerText, timeText;

    /**
     * Holds the texts of chosen options when the options are plain strings.
     */
    private ArrayList<String> selectedTexts = new ArrayList<>();
    /**
     * Holds the chosen options as maps with "id" and "text" keys when the options are JSON
     * objects.
     */
    private ArrayList<Hashtable<String, String>> selectedItems = new ArrayList<>();
    /**
     * Set during bind when any option is a JSON object; it decides which of the two lists submit
     * sends.
     */
    private boolean useOptionIds = false;
    /**
     * Taken from the input card on bind; it is used only for the error shown when submit is
     * pressed while dimmed.
     */
    private int minSelection = 1;

    private WidgetActionListener actionListener;
    private CardActionListener cardActionListener;
    private Message.MessageType messageType;

    public WidgetMessageHolder(View itemView, boolean isIncoming, WidgetActionListener actionListener, Message.MessageType messageType, CardActionListener cardActionListener) {
        super(itemView, isIncoming);
        // The listener is stored both in the base holder and here, because option taps and submit
        // call it directly.
        super.setActionListener(actionListener);
        this.actionListener = actionListener;
        this.messageType = messageType;
        this.cardActionListener = cardActionListener;

        cardLayout = itemView.findViewById(R.id.salesiq_card);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) cardLayout.getLayoutParams();
        // The card width is fixed to the maximum content width once here; bindMessage also caps it
        // with setMaxWidth on every bind.
        layoutParams.width = getMaxContentWidth();
        cardLayout.setLayoutParams(layoutParams);
        cardLayout.setOnClickListener(null);

        cardImage = itemView.findViewById(R.id.salesiq_card_media);

        messageText = itemView.findViewById(R.id.salesiq_message_textview);
        messageText.setTypeface(ViewUtils.getRegularTypeface());
        setupMessageText(messageText);

        optionsLayout = itemView.findViewById(R.id.salesiq_options_layout);

        imageContainer = itemView.findViewById(R.id.image_container);
        videoContainer = itemView.findViewById(R.id.video_container);
        playIcon = itemView.findViewById(R.id.video_play_icon);

        submitButton = itemView.findViewById(R.id.salesiq_submit_layout);
        // Tints the existing background drawable with the theme submit color; SRC_ATOP keeps the
        // drawable's own shape and alpha.
        submitButton.getBackground().setColorFilter(ThemeUtils.getColor(submitButton.getContext(), R.attr.salesiq_submit_button_color), PorterDuff.Mode.SRC_ATOP);
        submitButton.setOnClickListener(this);
        submitText = itemView.findViewById(R.id.salesiq_card_submit);
        submitText.setTypeface(ViewUtils.getMediumTypeface());

        footerText = itemView.findViewById(R.id.salesiq_footer_text);
        footerText.setTypeface(ViewUtils.getRegularTypeface());
        timeText = itemView.findViewById(R.id.salesiq_message_time_textview);
        timeText.setTypeface(ViewUtils.getRegularTypeface());
    }

    /**
     * Builds the option as a container holding a CardView with 16 dp corners, then a clickable
     * LinearLayout, then the TextView, and returns the container. Colors depend on whether the
     * widget is single-selection. The click handler captures min and max from the input card; a
     * max of 0 means there is no upper limit.
     */
    private View createOptionView(final String optionText, final String optionIdValue, final int min, final int max) {

        final RelativeLayout optionContainerLayout = new RelativeLayout(optionsLayout.getContext());
        optionContainerLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final CardView optionCardView = new CardView(optionsLayout.getContext());
        optionCardView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        optionCardView.setRadius(ViewUtils.dpToPx(16));
        optionCardView.setCardElevation(0);
        optionCardView.setCardBackgroundColor(Color.TRANSPARENT);

        final LinearLayout optionLayout = new LinearLayout(optionsLayout.getContext());
        optionLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LiveChatUtil.applySelectableItemBackground(optionLayout);
        optionLayout.setMinimumWidth(ViewUtils.dpToPx(42));
        optionLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        optionLayout.setBackgroundColor(messageType == Message.MessageType.WidgetSingleSelection ? ThemeUtils.getColor(optionLayout.getContext(), R.attr.salesiq_single_selection_option_background) : ThemeUtils.getColor(optionLayout.getContext(), R.attr.salesiq_option_background));
        optionLayout.setClickable(true);

        final TextView optionTextview = new TextView(optionsLayout.getContext());
        optionTextview.setTypeface(ViewUtils.getRegularTypeface());
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewLayoutParams.setMargins(ViewUtils.dpToPx(12), ViewUtils.dpToPx(8), ViewUtils.dpToPx(12), ViewUtils.dpToPx(8));
        optionTextview.setLayoutParams(textViewLayoutParams);
        optionTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

        optionTextview.setTextColor(messageType == Message.MessageType.WidgetSingleSelection ? ThemeUtils.getColor(optionTextview.getContext(), R.attr.salesiq_single_selection_option_text_color) : ThemeUtils.getColor(optionTextview.getContext(), R.attr.salesiq_option_text_color));
        optionTextview.setText(optionText);
        optionTextview.setTypeface(ViewUtils.getRegularTypeface());

        optionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View optionView) {
                if (messageType == Message.MessageType.WidgetSingleSelection) {
                    if (actionListener != null) {
                        // A single-selection tap is sent at once, with the option text as the
                        // message and the id as the last argument (null for plain options);
                        // nothing is stored in the selection lists.
                        actionListener.onWidgetAction(optionText, Message.MessageType.WidgetSingleSelection, optionText, optionIdValue);
                    }
                } else {
                    // Options with ids are tracked as id/text pairs, plain options by their text
                    if (optionIdValue != null) {

                        boolean removed = false;
                        // Searches by id, so a tap on an option that is already selected removes
                        // it and restores the unselected colors.
                        for (int i = 0; i < selectedItems.size(); i++) {
                            Hashtable<String, String> eachItem = selectedItems.get(i);
                            // Matches a selected entry by its id, so options with like texts
                            // toggle their own entries.
                            if (eachItem != null && optionIdValue.equals(eachItem.get("id"))) {
                                selectedItems.remove(i);
                                removed = true;
                                optionLayout.setBackgroundColor(ThemeUtils.getColor(optionLayout.getContext(), R.attr.salesiq_option_background));
                                optionTextview.setTextColor(ThemeUtils.getColor(optionTextview.getContext(), R.attr.salesiq_option_text_color));
                                break;
                            }
                        }

                        if (!removed) {
                            // The limit is checked only when adding. For example, with max 2 and
                            // options A and B chosen, tapping C shows the limit toast and adds
                            // nothing, while tapping A removes it.
                            if (max != 0 && selectedItems.size() == max) {
                                Toast.makeText(optionCardView.getContext(), R.string.salesiq_selection_limit_reached, Toast.LENGTH_SHORT).show();
                            } else {
                                final Hashtable<String, String> item = new Hashtable<String, String>();
                                item.put("id", optionIdValue);
                                item.put("text", optionText);
                                selectedItems.add(item);
                                optionLayout.setBackgroundColor(ThemeUtils.getColor(optionLayout.getContext(), R.attr.salesiq_selected_option_background));
                                optionTextview.setTextColor(ThemeUtils.getColor(optionTextview.getContext(), R.attr.salesiq_selected_option_text_color));
                            }
                        }

                        // The submit state is recomputed after every tap. For example, with min 2
                        // and one option chosen, the alpha becomes 0.38 and submit shows the
                        // minimum-selection error instead of sending.
                        if (selectedItems.size() < min) {
                            submitText.setAlpha(0.38f);
                        } else {
                            submitText.setAlpha(1f);
                        }
                    } else {
                        // Plain options are matched by text equality, so the list holds at most
                        // one entry for each text.
                        if (selectedTexts.contains(optionText)) {
                            selectedTexts.remove(optionText);
                            optionLayout.setBackgroundColor(ThemeUtils.getColor(optionLayout.getContext(), R.attr.salesiq_option_background));
                            optionTextview.setTextColor(ThemeUtils.getColor(optionTextview.getContext(), R.attr.salesiq_option_text_color));
                        } else {
                            if (max != 0 && selectedTexts.size() == max) {
                                Toast.makeText(optionCardView.getContext(), R.string.salesiq_selection_limit_reached, Toast.LENGTH_SHORT).show();
                            } else {
                                selectedTexts.add(optionText);
                                optionLayout.setBackgroundColor(ThemeUtils.getColor(optionLayout.getContext(), R.attr.salesiq_selected_option_background));
                                optionTextview.setTextColor(ThemeUtils.getColor(optionTextview.getContext(), R.attr.salesiq_selected_option_text_color));
                            }
                        }
                        if (selectedTexts.size() < min) {
                            submitText.setAlpha(0.38f);
                        } else {
                            submitText.setAlpha(1f);
                        }
                    }
                }
            }
        });

        // Nests the views in the order the returned container expects: text in layout, layout in
        // card, card in container.
        optionLayout.addView(optionTextview);
        optionCardView.addView(optionLayout);
        optionContainerLayout.addView(optionCardView);

        return optionContainerLayout;

    }

    /**
     * Opens the card's link only when cardActionListener is set and every step from meta to the
     * link URL is non-null; otherwise the tap does nothing.
     */
    private void openLink(Message message, View v) {
        if (cardActionListener != null && message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getLinkInfo() != null && message.getMeta().getDisplayCard().getLinkInfo().getUrl() != null) {
            LiveChatUtil.openUrl(LiveChatUtil.getString(message.getMeta().getDisplayCard().getLinkInfo().getUrl()));
        }
    }

    private void setTimeMargin(int margin) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) timeText.getLayoutParams();
        // The margin is given in dp and converted to pixels; bindMessage passes 4 when the submit
        // button shows and 10 otherwise.
        layoutParams.bottomMargin = ViewUtils.dpToPx(margin);
        timeText.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        // Only the submit button uses this listener; option views and the media views have their
        // own listeners.
        if (view.getId() == submitButton.getId()) {
            // A dimmed submit button means the minimum selection is not reached yet
            if (submitText.getAlpha() == 1f) {
                // For example, with selected items {id "7", text "Red"} and {id "9", text "Blue"},
                // the display text is "Red, Blue" and the value is the JSON of both maps.
                if (useOptionIds) {
                    if (!selectedItems.isEmpty() && actionListener != null) {
                        ArrayList<String> textList = new ArrayList<>();
                        for (int i = 0; i < selectedItems.size(); i++) {
                            textList.add(selectedItems.get(i).get("text"));
                        }
                        actionListener.onWidgetAction(TextUtils.join(", ", textList), Message.MessageType.WidgetMultiSelect, JsonUtils.toJson(selectedItems), null);
                    }
                } else if (!selectedTexts.isEmpty() && actionListener != null) {
                    // Plain options are sent as the joined texts plus a JSON array of the same
                    // strings; with an empty list, nothing is sent.
                    actionListener.onWidgetAction(TextUtils.join(", ", selectedTexts), Message.MessageType.WidgetMultiSelect, JsonUtils.toJson(selectedTexts), null);
                }
            } else {
                showMinimumSelectionError(minSelection);
            }
        }
    }

    @Override
    public void bindMessage(final SalesIQChat chat, final Message message) {
        super.bindMessage(chat, message);
        // The widths are recomputed on every bind; the text is kept 28 dp narrower than the card,
        // leaving room for its padding.
        cardLayout.setMaxWidth(getMaxContentWidth());
        messageText.setMaxWidth(cardLayout.getMaxWidth() - ViewUtils.dpToPx(28));
        // Clearing the lists here keeps selections from a message this holder showed before out of
        // the new one.
        selectedTexts.clear();
        selectedItems.clear();
        useOptionIds = false;
        MessageTextRenderer.setFormattedText(messageText, message.getMessage(), isIncoming);

        // The image container is hidden by default and shown again only for video cards.
        imageContainer.setVisibility(View.GONE);
        boolean isHideImage = false;
        // Media is shown when the display card has an image, or a link with a thumbnail URL. For a
        // video card, the link thumbnail replaces the image URL, a play icon is shown and a tap on
        // the video container opens the link.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && (message.getMeta().getDisplayCard().getImage() != null || (message.getMeta().getDisplayCard().getLinkInfo() != null && message.getMeta().getDisplayCard().getLinkInfo().getThumbnailUrl() != null))) {
            String imgUrl = message.getMeta().getDisplayCard().getImage();
            if (message.getMeta().getDisplayCard().getType() == Message.MessageType.WidgetVideo) {
                if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getLinkInfo() != null) {
                    imgUrl = LiveChatUtil.getString(message.getMeta().getDisplayCard().getLinkInfo().getThumbnailUrl());
                }
                imageContainer.setVisibility(View.VISIBLE);
                playIcon.setImageResource(R.drawable.salesiq_ic_play_video);
                playIcon.setPadding(0, 0, 0, 0);
                videoContainer.setOnClickListener(v -> openLink(message, v));
            }
            cardImage.setVisibility(View.VISIBLE);
            // The image is drawn with corners rounded by 12.
            ImageLoader.loadRoundedImage(cardImage, imgUrl, 12);
        } else {
            // isHideImage is passed to bindFooter; it goes back to false below when options are
            // shown.
            isHideImage = true;
            cardImage.setVisibility(View.GONE);
        }
        // The image click listener is set on every bind, even when the image is hidden.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardActionListener.onImageClick(message);
            }
        });

        // The options and submit button start hidden and are shown only when the block below finds
        // at least one option.
        optionsLayout.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);

        optionsLayout.setPadding(0, 0, 0, 0);
        // Options are offered only on the last message, with meta and an input card present, and
        // only for chat status 2, 5 or 6.
        if (message.getMeta() != null && message.isLastMessage() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta().getInputCard() != null) {
            minSelection = message.getMeta().getInputCard().getMinimumSelection();
            // Removes the views from a previous bind before new options are added, so a recycled
            // holder does not add options on top of old ones.
            optionsLayout.removeAllViews();
            JsonArray options = null;
            if (message.getMeta().getInputCard().getOptions() != null) {
                options = message.getMeta().getInputCard().getOptions().getAsJsonArray();
            }
            if (options != null && options.size() > 0) {
                optionsLayout.setPadding(0, 0, 0, ViewUtils.dpToPx(10));
                optionsLayout.setVisibility(View.VISIBLE);
                if (messageType == Message.MessageType.WidgetMultiSelect) {
                    submitButton.setVisibility(View.VISIBLE);
                    // selectedTexts was just cleared, so its size is 0 here: with a minimum of 1,
                    // 0 < 1 dims submit, and with a minimum of 0 submit starts ready.
                    if (selectedTexts.size() < message.getMeta().getInputCard().getMinimumSelection()) {
                        submitText.setAlpha(0.38f);
                    } else {
                        submitText.setAlpha(1f);
                    }
                }
                for (int i = 0; i < options.size(); i++) {
                    JsonElement eachElement = options.get(i);
                    if (eachElement != null && !eachElement.isJsonNull()) {
                        View eachChild = null;
                        // Object options are read for their "text" and "id" members; plain options
                        // pass a null id, which selects text-based tracking in the click handler.
                        if (eachElement.isJsonObject()) {
                            // One object option is enough to switch submit to selectedItems for
                            // the whole message.
                            useOptionIds = true;

                            String eachOptionText = eachElement.getAsJsonObject().get("text").getAsString();
                            String eachOptionId = eachElement.getAsJsonObject().get("id").getAsString();
                            eachChild = createOptionView(eachOptionText, eachOptionId, message.getMeta().getInputCard().getMinimumSelection(), message.getMeta().getInputCard().getMaximumSelection());
                        } else {
                            if (!eachElement.isJsonNull()) {
                                eachChild = createOptionView(eachElement.getAsString(), null, message.getMeta().getInputCard().getMinimumSelection(), message.getMeta().getInputCard().getMaximumSelection());
                            }
                        }
                        if (eachChild != null) {
                            optionsLayout.addView(eachChild);
                        }
                    }
                }
                // When options are shown, the footer is bound as if an image were present, even if
                // no image was found.
                isHideImage = false;
            }
        }


        // The footer color follows the message direction: the left color for incoming messages and
        // the right color for outgoing ones.
        footerText.setTextColor(isIncoming ? ThemeUtils.getColor(footerText.getContext(), R.attr.salesiq_footer_text_color_left) : ThemeUtils.getColor(footerText.getContext(), R.attr.salesiq_footer_text_color_right));
        bindFooter(message, isHideImage, cardLayout, footerText, timeText, true);
        // Uses a tighter 4 dp bottom margin under a visible submit button and 10 dp otherwise.
        setTimeMargin(submitButton.getVisibility() == View.VISIBLE ? 4 : 10);
    }
}
