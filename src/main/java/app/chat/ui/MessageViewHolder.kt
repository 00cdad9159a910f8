/*
 * Binds one chat text-message bubble, styled by the message's direction. bindMessage first lets
 * the base holder bind, then caps the bubble width and applies the incoming or outgoing text style
 * and time color. For outgoing messages it also shows a status icon that retries a failed send on
 * tap. It then picks the text, taking it from a string resource when the message has one, and
 * renders it. Incoming messages with a content-moderation meta also get an indicator icon, a
 * narrower width and muted text. The visibility, padding and widths changed for moderation are
 * reset at the start of each bind, so recycled rows start clean.
 */
package app.chat.ui

import android.graphics.PorterDuff
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessageTextRenderer
import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.ThemeUtils
import display.ViewUtils
import common.StringUtils
import listeners.CardActionListener
import app.providers.MessagesUtil

class MessageViewHolder(itemView: View, isIncoming: Boolean, private val listener: CardActionListener?) :
    BaseMessageViewHolder(itemView, isIncoming) {
    private val messageLayout: MobilistenFlexboxLayout = itemView.findViewById(R.id.siq_message_layout)
    private val messageTextLayout: ConstraintLayout = itemView.findViewById(R.id.siq_msg_text_layout)
    private val messageText: TextView = itemView.findViewById(R.id.siq_msg_text)
    private val generatedIndicationIcon: ImageView = itemView.findViewById(R.id.generated_indication_icon)
    private var statusIcon: ImageView = itemView.findViewById(R.id.siq_message_status_icon)
    private val timeText: TextView
    private val statusLayout: ConstraintLayout

    init {
        setupMessageText(messageText)
        timeText = itemView.findViewById(R.id.siq_message_timetextview)
        statusLayout = itemView.findViewById(R.id.message_status_layout)
        timeText.typeface = ViewUtils.getRegularTypeface()
    }

    override fun bindMessage(mChat: SalesIQChat?, message: Message) {
        super.bindMessage(mChat, message)
        // Widths are recomputed from getMaxContentWidth on every bind, so the moderation branch
        // can subtract from them without shrinking a recycled row further each time. For example,
        // 800 px minus 28 dp (56 px at 2x density) gives 744 px.
        messageLayout.maxWidth = getMaxContentWidth() - ViewUtils.dpToPx(28f)
        messageText.maxWidth = getMaxContentWidth() - ViewUtils.dpToPx(28f)
        var messageStr = message.message
        messageText.visibility = View.VISIBLE
        generatedIndicationIcon.visibility = View.GONE
        messageText.setPadding(0, 0, 0, 0)
        messageStr = StringUtils.formatMessage(messageStr)
        if (isIncoming) {
            if (SDK_INT >= Build.VERSION_CODES.M) {
                messageText.setTextAppearance(R.style.VisitorMessageText)
            } else {
                messageText.setTextAppearance(messageText.context, R.style.VisitorMessageText)
            }
            timeText.setTextColor(ThemeUtils.getColor(timeText.context,R.attr.visitorMessageTimeColor))
            // An incoming operator or bot message carries no delivery status, so the icon is hidden.
            statusIcon.visibility = View.GONE
        } else {
            if (SDK_INT >= Build.VERSION_CODES.M) {
                messageText.setTextAppearance(R.style.OperatorMessageText)
            } else {
                messageText.setTextAppearance(messageText.context, R.style.OperatorMessageText)
            }
            timeText.setTextColor(ThemeUtils.getColor(timeText.context,R.attr.operatorMessageTimeColor))
            statusIcon.visibility = View.VISIBLE
            // Comparing with TRUE counts a null isRead as unread.
            updateStatusIcon(
                statusIcon,
                message.status,
                java.lang.Boolean.TRUE == message.isRead
            )
            // A failed message goes again on a tap of its failure icon, as a failed file does.
            statusIcon.setOnClickListener {
                // Only a Failure status triggers a retry, and the status is read when the icon is
                // tapped. The retry runs on a new background thread, and each bind replaces the
                // previous listener.
                if (message.status == Message.Status.Failure) Thread { MessagesUtil.retrySendingMessage(message.chatId, message.id) }.start()
            }
        }
        // The 12 dp gap goes on the end side of the status layout: the right side in right-to-left
        // layouts, the left side otherwise.
        if (MobilistenUtil.isRtl()) {
            statusLayout.setPadding(0, 0, ViewUtils.dpToPx(12f), 0)
        } else {
            statusLayout.setPadding(ViewUtils.dpToPx(12f), 0, 0, 0)
        }

        messageText.typeface = ViewUtils.getRegularTypeface()
        // Every bind sets the text, so a recycled row never shows another message's; the text of an
        // operator's event names the operator.
        run {
            // A string resource on the message replaces its raw text
            val messageStringResourceId = message.messageStringResourceId
            if (messageStringResourceId != null) {
                // If the lookup throws, runCatching yields null and the formatted raw text is
                // kept. The operator's name, which may be null, is passed as the format argument.
                val string: String? = runCatching { itemView.resources.getString(messageStringResourceId, message.infoMessage?.operationUser?.name) }.getOrNull()
                if (string != null) {
                    messageStr = string
                }
            }
            MessageTextRenderer.setFormattedText(messageText, messageStr, isIncoming)
            if (isIncoming) {
            // Only incoming operator or bot messages are checked for moderation metadata.
            message.meta?.let {
                // All three moderation meta types get the same treatment.
                if (it.metaType == Message.Meta.MetaType.ContentModerationWaring
                    || it.metaType == Message.Meta.MetaType.ContentModerationClose
                    || it.metaType == Message.Meta.MetaType.ContentModerationBlock
                ) {
                    // Moderated messages show an indicator icon and muted text
                    generatedIndicationIcon.visibility = View.VISIBLE
                    val addedWidth = ViewUtils.dpToPx(24f)
                    // This subtracts from the width set earlier in this bind. For example, 744 px
                    // minus 24 dp (48 px at 2x) leaves 696 px for both the layout and the text.
                    messageLayout.maxWidth -= addedWidth
                    messageText.maxWidth = messageLayout.maxWidth
                    messageText.setPadding(
                        ViewUtils.dpToPx(6f),
                        messageLayout.paddingTop,
                        messageLayout.paddingRight,
                        messageLayout.paddingBottom
                    )
                    statusLayout.setPadding(ViewUtils.dpToPx(12f), 0, 0, 0)
                    messageText.setTextColor(ThemeUtils.getColor(messageText.context,android.R.attr.textColorSecondary))
                    generatedIndicationIcon.setColorFilter(
                        ThemeUtils.getColor(generatedIndicationIcon.context,R.attr.moderationIconColor),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
            }
            // Returning true consumes the long press once the listener, if there is one, has been
            // told.
            messageText.setOnLongClickListener {
                listener?.onMessageLongClicked(message)
                true
            }
            timeText.text = message.formattedClientTime
        }
    }

    /**
     * Returns the same status icon view that bindMessage shows, hides and updates.
     */
    fun getStatusIcon(): ImageView {
        return statusIcon
    }
}
