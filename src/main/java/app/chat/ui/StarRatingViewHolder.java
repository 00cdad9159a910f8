/*
 * Shows a chat message as a card with an optional image, formatted text, a row of tappable stars
 * and footer times. Ten star slots are looked up once. For the last message while the chat status
 * is 2, 5 or 6, bind shows, tags, resets and sizes the first level slots. A tap reads the rating
 * from the star's tag, colours stars 1 to rating as selected, and reports the rating to the widget
 * listener 100 ms later. Whether stars or an image are shown decides the maximum width of the card
 * and of the text.
 */
package app.chat.ui;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import display.ViewUtils;
import imaging.ImageLoader;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import listeners.CardActionListener;
import listeners.WidgetActionListener;

public class StarRatingViewHolder extends BaseMessageViewHolder implements View.OnClickListener {

    private ConstraintLayout container;
    private ImageView cardImage;
    private TextView messageText;

    private ConstraintLayout footer;
    private LinearLayout starsLayout;
    /**
     * Both arrays hold ten slots in star order: index i is star i + 1, which is the value its tag
     * carries.
     */
    private RelativeLayout[] starLayouts = new RelativeLayout[10];
    private ImageView[] starImages = new ImageView[10];

    private LinearLayout inlineTimeLayout;
    private TextView inlineTimeText;
    private TextView timeText;

    private WidgetActionListener listener;
    private CardActionListener cardListener;


    public StarRatingViewHolder(View itemView, boolean isIncoming, WidgetActionListener actionListener, CardActionListener cardActionListener) {
        super(itemView, isIncoming);
        setActionListener(actionListener);
        this.listener = actionListener;
        this.cardListener = cardActionListener;

        container = itemView.findViewById(R.id.g3);
        ConstraintLayout.LayoutParams parms = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        // Set once to the full content width; bindMessage later caps it with setMaxWidth.
        parms.width = getMaxContentWidth();
        container.setLayoutParams(parms);

        cardImage = itemView.findViewById(R.id.F1);
        messageText = itemView.findViewById(R.id.M2);
        messageText.setTypeface(ViewUtils.getRegularTypeface());

        setupMessageText(messageText);

        starsLayout = itemView.findViewById(R.id.K2);
        starLayouts[0] = itemView.findViewById(R.id.E8);
        starLayouts[1] = itemView.findViewById(R.id.G8);
        starLayouts[2] = itemView.findViewById(R.id.I8);
        starLayouts[3] = itemView.findViewById(R.id.K8);
        starLayouts[4] = itemView.findViewById(R.id.M8);
        starLayouts[5] = itemView.findViewById(R.id.O8);
        starLayouts[6] = itemView.findViewById(R.id.Q8);
        starLayouts[7] = itemView.findViewById(R.id.S8);
        starLayouts[8] = itemView.findViewById(R.id.U8);
        starLayouts[9] = itemView.findViewById(R.id.D8);

        starImages[0] = itemView.findViewById(R.id.B8);
        starImages[1] = itemView.findViewById(R.id.F8);
        starImages[2] = itemView.findViewById(R.id.H8);
        starImages[3] = itemView.findViewById(R.id.J8);
        starImages[4] = itemView.findViewById(R.id.L8);
        starImages[5] = itemView.findViewById(R.id.N8);
        starImages[6] = itemView.findViewById(R.id.P8);
        starImages[7] = itemView.findViewById(R.id.R8);
        starImages[8] = itemView.findViewById(R.id.T8);
        starImages[9] = itemView.findViewById(R.id.C8);

        inlineTimeLayout = itemView.findViewById(R.id.X8);
        inlineTimeText = itemView.findViewById(R.id.Y8);
        inlineTimeText.setTypeface(ViewUtils.getRegularTypeface());

        footer = itemView.findViewById(R.id.V8);
        timeText = itemView.findViewById(R.id.W8);
        timeText.setTypeface(ViewUtils.getRegularTypeface());

    }

    // More stars get smaller icons and margins
    private void sizeStarImages(int level) {

        // Each star takes its size plus a margin on both sides. Level 5 gives 27 + 2 × 9 = 45 dp
        // per star, 225 dp for the row; level 8 gives 22 + 2 × 6 = 34 dp, 272 dp. Levels 9 and 10
        // share 16 dp stars with 3 dp margins, 22 dp each, so ten stars take 220 dp. Below level 3
        // nothing is resized.
        if (level >= 3 && level <= 5) {
            // Only the first level images get new params; the rest keep whatever an earlier bind
            // gave them, but they sit in hidden slots.
            for (int i = 0; i < level; i++) {
                ImageView starImage = starImages[i];
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(27), ViewUtils.dpToPx(27));
                layoutParams.setMargins(ViewUtils.dpToPx(9), ViewUtils.dpToPx(9), ViewUtils.dpToPx(9), ViewUtils.dpToPx(9));
                starImage.setLayoutParams(layoutParams);
            }
        } else if (level == 6) {
            for (int i = 0; i < level; i++) {
                ImageView starImage = starImages[i];
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(25), ViewUtils.dpToPx(25));
                layoutParams.setMargins(ViewUtils.dpToPx(8), ViewUtils.dpToPx(8), ViewUtils.dpToPx(8), ViewUtils.dpToPx(8));
                starImage.setLayoutParams(layoutParams);
            }
        } else if (level == 7) {
            for (int i = 0; i < level; i++) {
                ImageView starImage = starImages[i];
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(23), ViewUtils.dpToPx(23));
                layoutParams.setMargins(ViewUtils.dpToPx(6), ViewUtils.dpToPx(6), ViewUtils.dpToPx(6), ViewUtils.dpToPx(6));
                starImage.setLayoutParams(layoutParams);
            }

        } else if (level == 8) {
            for (int i = 0; i < level; i++) {
                ImageView starImage = starImages[i];
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(22), ViewUtils.dpToPx(22));
                layoutParams.setMargins(ViewUtils.dpToPx(6), ViewUtils.dpToPx(6), ViewUtils.dpToPx(6), ViewUtils.dpToPx(6));
                starImage.setLayoutParams(layoutParams);
            }

        } else if (level >= 9) {
            for (int i = 0; i < level; i++) {
                ImageView starImage = starImages[i];
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(16), ViewUtils.dpToPx(16));
                layoutParams.setMargins(ViewUtils.dpToPx(3), ViewUtils.dpToPx(3), ViewUtils.dpToPx(3), ViewUtils.dpToPx(3));
                starImage.setLayoutParams(layoutParams);
            }
        }
    }

    private void showStarLayouts(int level) {

        // Every call first hides all ten slots and tags slot i with i + 1, so a recycled holder
        // starts with no stars left from an earlier level.
        for (int i = 0, len = starLayouts.length; i < len; i++) {
            RelativeLayout starLayout = starLayouts[i];
            starLayout.setTag(i + 1);
            starLayout.setVisibility(View.GONE);
        }
        // Falls through so that the first `level` stars become visible
        switch (level) {
            case 10:
                starLayouts[9].setVisibility(View.VISIBLE);
            case 9:
                starLayouts[8].setVisibility(View.VISIBLE);
            case 8:
                starLayouts[7].setVisibility(View.VISIBLE);
            case 7:
                starLayouts[6].setVisibility(View.VISIBLE);
            case 6:
                starLayouts[5].setVisibility(View.VISIBLE);
            case 5:
                starLayouts[4].setVisibility(View.VISIBLE);
            case 4:
                starLayouts[3].setVisibility(View.VISIBLE);
            // There are no case labels for 1 or 2, so any level below 3 or above 10 leaves every
            // slot hidden.
            case 3:
                starLayouts[2].setVisibility(View.VISIBLE);
                starLayouts[1].setVisibility(View.VISIBLE);
                starLayouts[0].setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Only star slots carry tags, set in showStarLayouts; a view without a tag is ignored.
        if (view.getTag() == null) return;
        // The tag is the 1-based rating, so a tap on the third slot gives 3.
        int rating = LiveChatUtil.getInteger(view.getTag());
        // Stars 1 to rating get the R.attr.Q colour and the rest get R.attr.R. For example, rating 4 of
        // 5 fills indices 0 to 3 and resets index 4; it also recolours indices 5 to 9, which are
        // hidden.
        for (int j = 0; j < rating; j++) {
            starImages[j].setImageDrawable(LiveChatUtil.changeDrawableColor(itemView.getContext(), R.drawable.star, ThemeUtils.getColor(itemView.getContext(), R.attr.Q)));
        }
        // At rating 10 every star is already coloured as selected and no index is left to reset.
        if (rating != 10) {
            for (int j = rating; j < 10; j++) {
                starImages[j].setImageDrawable(LiveChatUtil.changeDrawableColor(itemView.getContext(), R.drawable.star, ThemeUtils.getColor(itemView.getContext(), R.attr.R)));
            }
        }

        if (this.listener != null) {
            // The listener runs about 100 ms later on this thread's looper, after the recolouring
            // above has been applied. The rating string is both the display text and the value;
            // rating 4 sends "4" for each.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onWidgetAction(String.valueOf(rating), Message.MessageType.WidgetStarRating, String.valueOf(rating), null);
                }
            }, 100);
        }
    }

    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);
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

        // Replaced on every bind so that a tap reports the message bound now.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardListener.onImageClick(message);
            }
        });
        // Only the latest message in these chat states accepts input
        if (message.isLastMessage()
                && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            starsLayout.setVisibility(View.VISIBLE);
            // The level read from the input card sets how many stars show; no default is applied
            // here.
            int level = message.getMeta().getInputCard().getLevel();

            // Visibility has to be set first, because the listener loop below attaches only to
            // visible slots.
            showStarLayouts(level);
            for (int i = 0; i < level; i++) {
                // Every visible star is reset to the R.attr.R colour on bind, so a recycled holder
                // shows no earlier selection.
                starImages[i].setImageDrawable(LiveChatUtil.changeDrawableColor(itemView.getContext(), R.drawable.star, ThemeUtils.getColor(itemView.getContext(), R.attr.R)));
            }
            // Sizing runs after the colour reset; both change only the first level images.
            sizeStarImages(level);
            // Hidden slots are skipped. A listener left from an earlier bind stays on them, but
            // GONE views receive no taps.
            for (RelativeLayout starLayout : starLayouts) {
                if (starLayout.getVisibility() == View.VISIBLE)
                    starLayout.setOnClickListener(this);
            }
            // Shown stars count as card content, so the card width is used even without an image.
            hideCard = false;

        } else {
            // The whole stars row is hidden, which also hides any slots and listeners left from an
            // earlier bind.
            starsLayout.setVisibility(View.GONE);
        }

        // The text gets 28 dp less than the container. For example, a 300 px container at density
        // 2 leaves 300 − 56 = 244 px for the text.
        if(hideCard) {
            container.setMaxWidth(getMaxContentWidth());
            messageText.setMaxWidth(getMaxContentWidth() - ViewUtils.dpToPx(28));
        }else {
            container.setMaxWidth(getCardWidth());
            messageText.setMaxWidth(getCardWidth() - ViewUtils.dpToPx(28));
        }

        // hideCard goes to bindFooter as well, after the widths have been set.
        bindFooter(message, hideCard, container, timeText, inlineTimeText, true);
    }
}
