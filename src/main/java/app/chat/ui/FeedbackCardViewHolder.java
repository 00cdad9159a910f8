/*
 * Shows one chat message as a feedback card: the rating the visitor gave, a follow-up or thank-you
 * line, and a timestamp. The constructor looks up the views once, styles them, and wires the card
 * button to the supplied listener. bindMessage runs on each (re)bind and decides visibility, text,
 * icon and widths from the message's attachment. It stores the message and chat so the click
 * handlers use whatever was bound last. showIcon is called from bindMessage only for ratings with
 * a theme icon, and adds the outlined card background at that point.
 */
package app.chat.ui;

import helpers.BackgroundHelper;
import common.StringUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.MobilistenUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import display.ViewUtils;
import listeners.CardActionListener;

public class FeedbackCardViewHolder extends BaseMessageViewHolder {

    private final ImageView iconView;
    private final View feedbackButton;
    private final ConstraintLayout contentContainer;
    private final Group iconGroup;
    private TextView feedbackRequestView;
    private TextView timeText;
    private ConstraintLayout container;
    private TextView ratingText;
    private Message attachmentMessage;
    private SalesIQChat chat;

    /**
     * The card button's click handler reads attachmentMessage, which stays null until bindMessage
     * has shown a card, so clicks before then do nothing.
     */
    public FeedbackCardViewHolder(View view, boolean isIncoming, CardActionListener cardActionListener) {
        super(view, isIncoming);
        container = view.findViewById(R.id.card_container);
        ratingText = view.findViewById(R.id.rating_message);
        ratingText.setTypeface(ViewUtils.getRegularTypeface());
        feedbackButton = itemView.findViewById(R.id.feedback_button);
        iconGroup = itemView.findViewById(R.id.feedback_icon_group);
        iconView = itemView.findViewById(R.id.feedback_icon);
        contentContainer = itemView.findViewById(R.id.content);
        feedbackRequestView = view.findViewById(R.id.feedback_request);
        feedbackRequestView.setTypeface(ViewUtils.getMediumTypeface());
        float radius = ViewUtils.dpToPx(12f);
        // Corner radii come as x/y pairs per corner: the first two corners stay square and the
        // last two are rounded by 12dp.
        float[] radiusArray = new float[]{
                0f, 0f,
                0f, 0f,
                radius, radius,
                radius, radius,
        };
        BackgroundHelper.applyRoundedBackground(feedbackRequestView, ThemeUtils.getColor(feedbackRequestView.getContext(), R.attr.feedbackRequestBackground), radiusArray, true);
        timeText = itemView.findViewById(R.id.feedback_time);
        timeText.setTypeface(ViewUtils.getRegularTypeface());
        feedbackButton.setOnClickListener(v -> onFeedbackClicked(cardActionListener, v));
    }

    /**
     * Builds a new drawable on each call with all four corners rounded by 20dp, the card fill
     * colour, and a thin stroke in the card stroke colour, all taken from the theme.
     */
    private GradientDrawable createCardBackground(Context context) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        float radius = ViewUtils.dpToPx(20f);
        float[] radiusArray = new float[8];
        java.util.Arrays.fill(radiusArray, radius);
        gradientDrawable.setCornerRadii(radiusArray);
        gradientDrawable.setColor(ThemeUtils.getColor(context, R.attr.feedbackCardBackground));
        int strokeWidth = ViewUtils.dpToPx(0.67f);
        gradientDrawable.setStroke(strokeWidth, ThemeUtils.getColor(context, R.attr.feedbackCardStroke));
        return gradientDrawable;
    }

    private void onFeedbackClicked(CardActionListener cardActionListener, View v) {
        // Handle feedback button click
        if (attachmentMessage != null && attachmentMessage.getAttachment() != null) {
            cardActionListener.onFeedbackClick(attachmentMessage);
        }
    }

    /**
     * Opens the feedback dialog for the chat captured when bindMessage set this handler.
     */
    private void onFeedbackRequestClicked(SalesIQChat chat, View v) {
        LiveChatUtil.showFeedbackDialog(feedbackRequestView.getContext(), chat);
    }

    /**
     * Shifts the icon and the button 18dp toward the start side: left in LTR, right in RTL
     * (positive translation), so both move the same way in either direction.
     */
    void showIcon(Drawable drawable) {
        iconGroup.setVisibility(View.VISIBLE);
        if (MobilistenUtil.isRtl()) {
            iconView.setTranslationX(ViewUtils.dpToPx(18f));
            feedbackButton.setTranslationX(ViewUtils.dpToPx(18f));
        } else {
            iconView.setTranslationX(-ViewUtils.dpToPx(18f));
            feedbackButton.setTranslationX(-ViewUtils.dpToPx(18f));
        }
        iconView.setImageDrawable(drawable);
        iconView.setVisibility(View.VISIBLE);
        ViewCompat.setBackground(feedbackButton, createCardBackground(feedbackButton.getContext()));
    }

    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        // The card is shown when there is no attachment, the card has expired, or a rating exists.
        // Any other message hides the whole card and returns before anything else is bound.
        if (message.getAttachment() == null || message.getAttachment().isFeedbackCardExpired() == Boolean.TRUE || message.getAttachment().getRating() != null) {
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
            return;
        }
        super.bindMessage(chat, message);
        attachmentMessage = message;
        this.chat = chat;
        // Hidden on each bind so a recycled holder never keeps an earlier icon; showIcon shows it
        // again only when this rating has one.
        iconGroup.setVisibility(View.GONE);
        // Example: with a max content width of 600px and 2px per dp, the container may reach
        // 640px, the content 600px and the rating text 544px.
        container.setMaxWidth(getMaxContentWidth() + ViewUtils.dpToPx(20f));
        contentContainer.setMaxWidth(getMaxContentWidth());
        ratingText.setMaxWidth(getMaxContentWidth() - ViewUtils.dpToPx(28f));
        int rating = 0;
        String ratingMessage = null;
        if (message.getAttachment() != null) {
            // A missing rating counts as 0, which selects one of the two text-only branches below.
            rating = message.getAttachment().getRating() != null ? message.getAttachment().getRating() : 0;
            ratingMessage = message.getAttachment().getRatingMessage();
        }
        feedbackRequestView.setOnClickListener(v -> onFeedbackRequestClicked(chat, v));
        int drawableResourceId = 0;
        // Only ratings 1 to 3 map to theme icons. Any other nonzero rating still gets rating text
        // but keeps id 0, so the drawable lookup below is skipped.
        switch (rating) {
            case 1:
                drawableResourceId = ThemeUtils.getThemeResourceId(itemView.getContext(), R.attr.ratingOneIcon);
                break;
            case 2:
                drawableResourceId = ThemeUtils.getThemeResourceId(itemView.getContext(), R.attr.ratingTwoIcon);
                break;
            case 3:
                drawableResourceId = ThemeUtils.getThemeResourceId(itemView.getContext(), R.attr.ratingThreeIcon);
                break;
        }

        // Example: rating 2 shows the rating response with the ratingTwoIcon drawable and hides
        // the request. Rating 0 with a non-empty rating message shows the feedback response.
        // Rating 0 with no message shows the thanking response and the feedback request.
        if (rating != 0) {
            ratingText.setText(LiveChatUtil.getRatingResponse(feedbackRequestView.getContext(), rating));
            if (drawableResourceId > 0) {
                Drawable drawable = ResourcesCompat.getDrawable(itemView.getResources(), drawableResourceId, itemView.getContext().getTheme());
                if (drawable != null) {
                    showIcon(drawable);
                }
            }
            feedbackRequestView.setVisibility(View.GONE);
        } else if (ratingMessage != null && ratingMessage.length() > 0) {
            ratingText.setText(LiveChatUtil.getFeedbackResponse(chat, ratingText.getContext()));
            feedbackRequestView.setVisibility(View.GONE);
        } else {
            ratingText.setText(LiveChatUtil.getThankingResponse(chat, ratingText.getContext()));
            feedbackRequestView.setVisibility(View.VISIBLE);
        }
        // The feedback time is preferred when present; otherwise the message's client time is
        // shown.
        if (message.getAttachment() != null && message.getAttachment().getFeedbackTime() != null) {
            timeText.setText(StringUtils.formatTime(message.getAttachment().getFeedbackTime()));
        } else {
            timeText.setText(message.getFormattedClientTime());
        }
    }
}
