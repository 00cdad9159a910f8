/*
 * Binds one knowledge-base category row: its title, an article count, a subcategory count, a
 * separator between the counts and a theme-dependent icon. The row's background color is set once
 * when the holder is built. bind redoes all per-category state and reinstalls the click listener,
 * so a recycled row shows only the current category. A click passes the bound category to the
 * optional onCategoryClick callback.
 */
package app.chat.ui

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.ThemeUtils
import display.ViewUtils
import helpers.applyBackgroundColor
import extensions.hide
import extensions.show

class ResourceCategoryViewHolder(
    itemView: View,
    private val onCategoryClick: ((SalesIQResource.Category) -> Unit)?
) : RecyclerView.ViewHolder(itemView) {

    private val categoryParent = itemView.findViewById<ConstraintLayout>(R.id.article_category_parent).apply {
        applyBackgroundColor(ThemeUtils.getColor(context,R.attr.categoryBackgroundColor))
    }
    private val titleView: MobilistenTextView = itemView.findViewById(R.id.siq_category_title)
    private val articlesCountView: MobilistenTextView = itemView.findViewById(R.id.siq_articles_count)
    private val subCategoriesCountView: MobilistenTextView = itemView.findViewById(R.id.sub_categories_count)
    private val spacer: View = itemView.findViewById(R.id.sub_category_spacer)
    private val separator: View = itemView.findViewById(R.id.sub_category_separator)
    private val iconView: ImageView = itemView.findViewById(R.id.article_or_category_icon)

    init {
        val typeface = ViewUtils.getRegularTypeface()

        subCategoriesCountView.typeface = typeface
        titleView.typeface = typeface
        articlesCountView.typeface = typeface
    }

    /**
     * Invokes the holder's callback with the category; nothing happens when no callback was given.
     */
    private fun onCategoryClicked(holder: ResourceCategoryViewHolder, category: SalesIQResource.Category, view: View) {
        holder.onCategoryClick?.invoke(category)
    }

    private fun hideSeparator() {
        separator.hide()
        spacer.hide()
    }

    private fun showSeparator() {
        separator.show()
        spacer.show()
    }

    fun bind(category: SalesIQResource.Category, position: Int) {
        spacer.visibility = View.GONE
        // The theme name is compared ignoring case, so "dark" also picks the dark icon; any other
        // name gets the light one.
        if ("DARK".equals(ThemeUtils.getThemeName(iconView.context), true)) {
            iconView.setImageResource(R.drawable.category_icon_dark)
        } else {
            iconView.setImageResource(R.drawable.category_icon_light)
        }

        // The first row gets 16 dp of top padding and every later row 12 dp; the other padding
        // sides keep their current values.
        val paddingTop = if (position == 0) ViewUtils.dpToPx(16f) else ViewUtils.dpToPx(12f)
        itemView.setPadding(itemView.paddingLeft, paddingTop, itemView.paddingRight, itemView.paddingBottom)

        titleView.text = LiveChatUtil.unescapeHtml(category.title)

        // One article uses the single string, and more than one fills the count into the format
        // string, e.g. 5 into siq_articles_count_many; zero hides the count.
        if (category.articlesCount > 0) {
            val articlesCountString = if (category.articlesCount > 1) {
                String.format(itemView.resources.getString(R.string.siq_articles_count_many), category.articlesCount)
            } else {
                itemView.resources.getString(R.string.articles_count_single)
            }

            articlesCountView.text = articlesCountString
            articlesCountView.show()
            showSeparator()
        } else {
            articlesCountView.hide()
            hideSeparator()
        }

        // The separator stays only when both counts are above zero. With 3 articles and 0
        // subcategories, the article branch shows it and this branch's else hides it again.
        if (category.subCategoriesCount > 0) {
            val subCategoriesCountString = if (category.subCategoriesCount > 1)
                articlesCountView.context.getString(R.string.sub_categories_counts).run {
                    String.format(this, category.subCategoriesCount)
                }
            else
                articlesCountView.context.getString(R.string.sub_categories_count_one).run {
                    this
                }

            subCategoriesCountView.text = subCategoriesCountString
            subCategoriesCountView.visibility = View.VISIBLE
        } else {
            subCategoriesCountView.visibility = View.GONE
            hideSeparator()
        }

        // The listener is replaced on every bind so it captures this bind's category rather than
        // one from an earlier use of the row.
        itemView.setOnClickListener {
            this.onCategoryClicked(this, category, it)
        }
    }
}
