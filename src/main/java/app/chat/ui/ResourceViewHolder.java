/*
 * Binds one knowledge-base resource into a list row: a themed icon, the title, a view count line
 * and a click callback. The constructor finds and styles the views once. bindResource runs per
 * position and delegates the count text to bindStats. The click handler is set again on every bind
 * so it always passes the data of the current row.
 */
package app.chat.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import helpers.BackgroundHelper;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import kotlin.Unit;
import functions.ResourceClickHandler;

import display.ViewUtils;

public class ResourceViewHolder extends RecyclerView.ViewHolder {

    private ImageView iconView;
    private MobilistenTextView titleText;
    private MobilistenTextView statsText;
    private ConstraintLayout container;
    /**
     * May be null. onItemClicked then ignores clicks.
     */
    private ResourceClickHandler<SalesIQResource, Unit> onResourceClick;

    public ResourceViewHolder(View itemView, ResourceClickHandler<SalesIQResource, Unit> onResourceClick) {
        super(itemView);
        this.onResourceClick = onResourceClick;
        container = itemView.findViewById(R.id.resource_container);
        BackgroundHelper.applyBackgroundColor(container, ThemeUtils.getColor(container.getContext(), R.attr.resourceItemBackground));
        iconView = itemView.findViewById(R.id.resource_icon);
        titleText = itemView.findViewById(R.id.resource_title);
        titleText.setTypeface(ViewUtils.getRegularTypeface());
        statsText = itemView.findViewById(R.id.resource_stats);
        statsText.setTypeface(ViewUtils.getRegularTypeface());
    }

    private void onItemClicked(SalesIQResource.Data data, View v) {
        if (onResourceClick != null) {
            onResourceClick.invoke(data);
        }
    }

    public void bindResource(SalesIQResource.Data data, int pos) {
        // The icon is picked by comparing the theme name to "DARK" ignoring case. Any other name,
        // including null, gets the light icon.
        if ("DARK".equalsIgnoreCase(ThemeUtils.getThemeName(iconView.getContext()))) {
            iconView.setImageDrawable(ResourcesCompat.getDrawable(iconView.getContext().getResources(), R.drawable.resource_icon_dark, iconView.getContext().getTheme()));
        } else {
            iconView.setImageDrawable(ResourcesCompat.getDrawable(iconView.getContext().getResources(), R.drawable.resource_icon_light, iconView.getContext().getTheme()));
        }
        // The first row gets 16dp of top padding and later rows 12dp. The left, right and bottom
        // padding are kept as they are.
        int topPadding = pos == 0 ? ViewUtils.dpToPx(16f) : ViewUtils.dpToPx(12f);
        itemView.setPadding(itemView.getPaddingLeft(), topPadding, itemView.getPaddingRight(), itemView.getPaddingBottom());
        // The title is unescaped from HTML before it is shown.
        titleText.setText(LiveChatUtil.unescapeHtml(data.getTitle()));
        bindStats(data);
        itemView.setOnClickListener(v -> onItemClicked(data, v));
    }

    public void bindStats(SalesIQResource.Data data) {
        // When stats are null the text is cleared, so a recycled holder never keeps the previous
        // item's stats text.
        if (data.getStats() != null) {
            String statsString = statsText.getContext().getString(R.string.resourceViewsNone);
            // Example: 5 views uses the plural format with 5, 1 view uses the singular format, and
            // 0 or a negative count keeps the "none" string.
            if (data.getStats().getViewed() > 1) {
                statsString = String.format(statsText.getContext().getString(R.string.resourceViewsMultiple), data.getStats().getViewed());
            } else if (data.getStats().getViewed() == 1) {
                statsString = String.format(statsText.getContext().getString(R.string.resourceViewsSingle), data.getStats().getViewed());
            }
            statsText.setText(statsString);

        } else {
            statsText.setText(null);
        }

    }
}
