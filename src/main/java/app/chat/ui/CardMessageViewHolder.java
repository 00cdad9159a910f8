/*
 * Binds a chat message that carries card data to a card layout with an image, a title, a timestamp
 * and a delivery status icon. The constructor looks up the views once and sizes the container.
 * bindMessage fills the views after the base class has bound the message. Tapping the image opens
 * a map link built from the message text and the card's coordinates.
 */
package app.chat.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import display.ViewUtils;
import imaging.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CardMessageViewHolder extends BaseMessageViewHolder {

    private ConstraintLayout cardContainer;
    private ConstraintLayout bubbleLayout;
    private ImageView cardImage;
    private TextView titleView;
    private TextView timeView;
    private ImageView statusIcon;
    /**
     * The container is fixed to the maximum content width with wrapped height, so every card has
     * the same width whatever its content.
     */
    public CardMessageViewHolder(View view,boolean isIncoming) {
        super(view,isIncoming);
        cardContainer = view.findViewById(R.id.layout);
        ConstraintLayout.LayoutParams cp = (ConstraintLayout.LayoutParams) cardContainer.getLayoutParams();
        cp.width = getMaxContentWidth();
        cp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        cardContainer.setLayoutParams(cp);
        bubbleLayout=view.findViewById(R.id.chat_card_bubble_layout_id);
        bubbleLayout.setBackgroundColor(ThemeUtils.getBackgroundColor(view.getContext()));
        cardImage=view.findViewById(R.id.chat_card_image_id);
        titleView=view.findViewById(R.id.chat_card_title_id);
        titleView.setTypeface(ViewUtils.getRegularTypeface());
        timeView=view.findViewById(R.id.chat_card_time_id);
        timeView.setTypeface(ViewUtils.getRegularTypeface());
        statusIcon=view.findViewById(R.id.chat_card_status_id);

    }

    // Opens the card's location in a maps app, if one can handle the link
    private void openMapLocation(Message message, Message.Meta.CardData.Value value, View view) {
        StringBuilder mUri = new StringBuilder();
        mUri.append("https://maps.google.com/maps?");
        mUri.append("q=");
        try {
            mUri.append(URLEncoder.encode(message.getMessage(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the query text is left out but the coordinates are still
            // appended.
            LiveChatUtil.log(e);
        }
        mUri.append("@").append(value.getLatitude()).append(",").append(value.getLongitude());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUri.toString()));
        // Checking for a handler first avoids the ActivityNotFoundException that startActivity
        // throws when no app can view the link.
        if (intent.resolveActivity(itemView.getContext().getPackageManager()) != null) {
            itemView.getContext().startActivity(intent);
        }
    }
    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);
        cardContainer.setMaxWidth(getMaxContentWidth());
        Message.Meta.CardData.Value value = null;
        // The card is bound only when the meta, its card data and that data's value are all
        // present; otherwise bindMessage does not touch the card views.
        if (message.getMeta() != null && message.getMeta().getCardData() != null && message.getMeta().getCardData().getValue() != null) {
            value = message.getMeta().getCardData().getValue();
        }
        if (value != null) {
            ImageLoader.loadRoundedImage(cardImage, value.getImage(), 12.0F);
            titleView.setText(message.getMessage());
            if(isIncoming)timeView.setTextColor(ThemeUtils.getColor(timeView.getContext(), R.attr.messageTime));
            else timeView.setTextColor(ThemeUtils.getColor(timeView.getContext(), R.attr.botMessageTime));
            // This copy is needed because value is assigned twice above, and a lambda can capture
            // only effectively final locals.
            Message.Meta.CardData.Value cardValue = value;
            cardImage.setOnClickListener(v -> openMapLocation(message,cardValue,v));

            timeView.setText(message.getFormattedClientTime());
            // Boolean.TRUE.equals treats a null read flag as unread.
            updateStatusIcon(statusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
        }
    }
}
