/*
 * Binds a message that points to a knowledge-base resource into a card. The card shows a type
 * label, the resource title, the name and avatar of the last modifier or else the creator, and the
 * message's client time. The constructor sizes the card and applies themed colours and typefaces
 * once. bindMessage fills the views only when the meta has a resource type, but it sets the card's
 * click handler on every bind. A tap opens the resource by its id as an article, and a failed open
 * shows a toast. bindIcon first shows a placeholder that depends on the theme, then loads the
 * user's image over it.
 */
package app.chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.knowledgebase.ui.listeners.OpenResourceListener;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.MobilistenUtil;
import com.zoho.livechat.android.utils.ThemeUtils;
import com.zoho.salesiqembed.ZohoSalesIQ;

import display.ViewUtils;
import resources.ResourceCompat;
import imaging.ImageLoader;
import listeners.CardActionListener;
import listeners.WidgetActionListener;
import server.ServerUrls;

public class ResourceMessageViewHolder extends BaseMessageViewHolder implements View.OnClickListener {

    private LinearLayout cardLayout;
    private LinearLayout labelLayout;
    private TextView typeLabel;
    private TextView titleText;
    private ImageView iconImage;
    private TextView nameText;
    private TextView timeText;

    public ResourceMessageViewHolder(View view, boolean isIncoming, WidgetActionListener actionListener, CardActionListener callback) {
        super(view, isIncoming);
        super.setActionListener(actionListener);
        cardLayout = view.findViewById(R.id.r);
        // The card takes the base holder's card width and wraps its content in height, both set
        // once at construction.
        ConstraintLayout.LayoutParams cardLayoutParams = (ConstraintLayout.LayoutParams) cardLayout.getLayoutParams();
        cardLayoutParams.width = getCardWidth();
        cardLayoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        cardLayout.setLayoutParams(cardLayoutParams);
        labelLayout = view.findViewById(R.id.q);
        // The type label sits on a rounded rectangle with 12dp corners, filled with a themed
        // colour.
        labelLayout.setBackground(ThemeUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ThemeUtils.getColor(labelLayout.getContext(), R.attr.j), ViewUtils.dpToPx(12), 0, Color.WHITE));
        typeLabel = view.findViewById(R.id.p);
        typeLabel.setTextColor(ThemeUtils.getColor(typeLabel.getContext(), R.attr.a));
        typeLabel.setTypeface(ViewUtils.getMediumTypeface());
        titleText = view.findViewById(R.id.o);
        titleText.setTextColor(ThemeUtils.getColor(titleText.getContext(), android.R.attr.textColorPrimary));
        titleText.setTypeface(ViewUtils.getMediumTypeface());
        iconImage = view.findViewById(R.id.e);
        nameText = view.findViewById(R.id.d);
        nameText.setTextColor(ThemeUtils.getColor(nameText.getContext(), android.R.attr.textColorSecondary));
        nameText.setTypeface(ViewUtils.getRegularTypeface());
        timeText = view.findViewById(R.id.Z7);
        timeText.setTextColor(ThemeUtils.getColor(timeText.getContext(), R.attr.l1));
        timeText.setTypeface(ViewUtils.getRegularTypeface());
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);
        // When the meta or its resource type is missing, none of the text or icon views are set
        // here.
        if (message.getMeta() != null && message.getMeta().getResourceType() != null) {
            Message.User user = null;
            // The last modifier takes priority over the creator. If there is neither, the name and
            // icon are left as they are.
            if (message.getMeta().getLastModifier() != null) {
                user = message.getMeta().getLastModifier();
                nameText.setText(user.getName());
                // bindIcon starts a network load only when this id string is non-null.
                bindIcon(LiveChatUtil.getString(user.getId()));
            } else if (message.getMeta().getCreator() != null) {
                user = message.getMeta().getCreator();
                nameText.setText(user.getName());
                bindIcon(LiveChatUtil.getString(user.getId()));
            }
            String resourceType = message.getMeta().getResourceType();
            // Only "article", matched without regard to case, sets the label text; any other type
            // leaves the label unchanged.
            if (resourceType != null && resourceType.equalsIgnoreCase("article")) {
                typeLabel.setText(typeLabel.getContext().getResources().getString(R.string.p));
            }
            titleText.setText(message.getMeta().getResourceTitle());
            timeText.setText(message.getFormattedClientTime());
        }
        // The lambda captures the message from this bind, so a reused holder opens the resource it
        // now shows.
        cardLayout.setOnClickListener(v -> openResource(message, v));

    }


    private void openResource(Message message, View view) {
        // Without meta or a resource id, a tap does nothing.
        if (message.getMeta() != null && message.getMeta().getResourceId() != null) {
                // The open call always passes the Articles type. Only failure gets a response: a
                // toast whose text comes from the item view's context.
                ZohoSalesIQ.KnowledgeBase.open(ZohoSalesIQ.ResourceType.Articles, message.getMeta().getResourceId(), new OpenResourceListener() {
                    @Override
                    public void onSuccess() {

                    }
                    @Override
                    public void onFailure(int resultCode, String message) {
                        MobilistenUtil.showToast(itemView.getContext().getString(R.string.t2));
                    }
                });
        }

    }
        /**
         * The placeholder goes in before any load, so the icon has an image straight away and
         * keeps it when userId is null.
         */
        private void bindIcon(String userId){

                // Tints the icon's background with the same themed colour used behind the type
                // label.
                iconImage.getBackground().setColorFilter(ThemeUtils.getColor(iconImage.getContext(), R.attr.j), PorterDuff.Mode.SRC_ATOP);
                Drawable placeholder;
                // A theme named DARK, matched without regard to case, gets one placeholder
                // drawable, and every other theme gets the other.
                if ("DARK".equalsIgnoreCase(ThemeUtils.getThemeName(iconImage.getContext()))) {
                    placeholder = ResourceCompat.getDrawable(iconImage.getContext(), R.drawable.K1);
                } else {
                    placeholder = ResourceCompat.getDrawable(iconImage.getContext(), R.drawable.L1);
                }
                iconImage.setImageDrawable(placeholder);
                if (userId !=null) {
                    // The image URL is built from the user id, and the placeholder and id are also
                    // passed to the loader.
                    ImageLoader.load(iconImage, ServerUrls.getImageUrl(userId, false), null, true, true, new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            iconImage.setImageDrawable(placeholder);
                            return true;
                        }
                    }, placeholder, userId);
                }
    }
}
