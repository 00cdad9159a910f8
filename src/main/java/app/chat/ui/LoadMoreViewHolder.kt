/*
 * Shows a load-more row: two themed lines around a tappable text, with a spinner that takes the
 * text's place. The line gradients and the text's rounded, accent-colored background are built
 * once in init. setMessage stores the message the row stands for and puts the row back in its text
 * state. A tap on the text switches to the spinner and hands that message to the listener's
 * onLoadMoreClicked.
 */
package app.chat.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ProgressBar
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ThemeUtils
import display.ViewUtils
import helpers.applyRoundedBackground
import listeners.CardActionListener

class LoadMoreViewHolder(
    private val rootView: View,
    listener: CardActionListener?
) : RecyclerView.ViewHolder(
    rootView
) {
    /**
     * Null until setMessage runs, so a tap before that shows the spinner but notifies no one.
     */
    private var message: Message? = null
    private val leftLine = rootView.findViewById<View>(R.id.left_line)
    private val rightLine = rootView.findViewById<View>(R.id.right_line)
    private val loadMoreBackground = rootView.findViewById<View>(R.id.load_more_background)
    private val loadMoreText = rootView.findViewById<View>(R.id.text_load_more)
    private val loader: ProgressBar = rootView.findViewById(R.id.loader)

    init {
        val lineColor = ThemeUtils.getColor(rootView.context, R.attr.loadMoreLineColor)
        // Both lines fade out towards the outer edges
        leftLine.background =
            GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(ColorUtils.setAlphaComponent(lineColor, 0), lineColor)
            )
        rightLine.background =
            GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(lineColor, ColorUtils.setAlphaComponent(lineColor, 0))
            )

        loadMoreBackground.applyRoundedBackground(
            ViewUtils.dpToPx(8f),
            0,
            ViewUtils.dpToPx(1.5f),
            ThemeUtils.getColor(rootView.context, R.attr.accentColor),
            false
        )

        loadMoreText.setOnClickListener {
            // A holder that is no longer bound to an adapter position ignores the tap.
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                showLoader()
                message?.let {
                    listener?.onLoadMoreClicked(it)
                }
            }
        }
    }

    fun setMessage(message: Message) {
        this.message = message
        // A recycled row may still be showing the spinner from an earlier tap, so every bind
        // returns it to the text.
        hideLoader()
    }

    fun hideLoader() {
        // A transparent tint hides the spinner while the text is shown
        loader.indeterminateTintList = ColorStateList.valueOf(Color.TRANSPARENT)
        loadMoreText.visibility = View.VISIBLE
    }

    /**
     * The spinner is recolored with the accent color, and the text is made INVISIBLE rather than
     * GONE so it keeps its space.
     */
    fun showLoader() {
        loader.indeterminateTintList =
            ColorStateList.valueOf(ThemeUtils.getColor(rootView.context, R.attr.accentColor))
        loadMoreText.visibility = View.INVISIBLE
    }
}
