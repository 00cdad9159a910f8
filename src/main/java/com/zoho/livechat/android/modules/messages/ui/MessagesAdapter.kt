/*
 * Turns a chat's message list into RecyclerView rows. getItemViewType classifies each message by
 * testing its meta and type in a fixed order, and adds OUTGOING when the visitor sent it.
 * onCreateViewHolder splits that number back into a row kind and a side to pick the holder and
 * layout. onBindViewHolder then feeds the holder the chat and its message. Positions are shifted
 * by an optional load-more row at the top, and a status row sits after the messages. Each setter
 * replaces its state and rebinds every row.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.ActionButtonViewHolder
import app.chat.ui.AttachmentViewHolder
import app.chat.ui.AttachmentViewHolder2
import app.chat.ui.AudioAttachmentViewHolder
import app.chat.ui.BaseMessageViewHolder
import app.chat.ui.CardMessageViewHolder
import app.chat.ui.CardMessageViewHolder2
import app.chat.ui.CardViewHolder
import app.chat.ui.ChatStatusHolder
import app.chat.ui.DisplayCardHolder
import app.chat.ui.DisplayCardHolder2
import app.chat.ui.DisplayCardHolder3
import app.chat.ui.DisplayCardViewHolder
import app.chat.ui.DisplayCardViewHolder2
import app.chat.ui.EmailInputViewHolder
import app.chat.ui.FeedbackCardViewHolder
import app.chat.ui.InputCardViewHolder2
import app.chat.ui.InputEmailHolder
import app.chat.ui.InputNameHolder
import app.chat.ui.LoadMoreViewHolder
import app.chat.ui.MessageViewHolder
import app.chat.ui.OptionsCardViewHolder
import app.chat.ui.PlaceholderViewHolder
import app.chat.ui.ResourceMessageViewHolder
import app.chat.ui.StarRatingViewHolder
import app.chat.ui.TelephoneInputViewHolder
import app.chat.ui.TypingIndicatorHolder
import app.chat.ui.WidgetMessageHolder
import app.chat.ui.WidgetSeekBarHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.activities.ChatActivity
import listeners.CardActionListener
import listeners.WidgetActionListener
import java.util.Hashtable

/**
 * The rows of a chat: its messages in order, a load-more row first while older messages remain
 * on the server, and the chat's status row last while the chat is not ended. Each row kind has
 * its holder and layout; the side of a row (incoming or the visitor's own) is part of its view
 * type.
 */
class MessagesAdapter(
    private var chat: SalesIQChat?,
    private val visitorId: String?,
    private val listener: CardActionListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced as a whole by setMessages and never changed here; index 0 of this list is the row
     * right after the load-more row when that row is shown.
     */
    private var messages: List<Message> = emptyList()
    /** The chat screen takes the answers of the widget rows too. */
    private val widgetListener = listener as? WidgetActionListener
    /**
     * The load-more row shows only while messages is not empty, which lets onBindViewHolder take
     * messages.first() for that row without a check.
     */
    private var hasOlderMessages = false

    /** The value the visitor is typing into the active input row, kept while rows rebind. */
    private var draft: Hashtable<String, String>? = null

    /**
     * The input-row holders get this adapter as a constructor argument, so the draft kept here
     * outlives any single holder.
     */
    fun getDraft(): Hashtable<String, String>? = draft

    fun setDraft(draft: Hashtable<String, String>?) {
        this.draft = draft
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so the load-more and status rows that depend
     * on the list are refreshed too.
     */
    fun setMessages(messages: List<Message>) {
        this.messages = messages
        notifyDataSetChanged()
    }

    /**
     * The chat decides whether the status row exists and is passed to each bind, so all rows are
     * rebound.
     */
    fun setChat(chat: SalesIQChat?) {
        this.chat = chat
        notifyDataSetChanged()
    }

    fun setHasOlderMessages(hasOlderMessages: Boolean) {
        this.hasOlderMessages = hasOlderMessages
        notifyDataSetChanged()
    }

    /**
     * Example: with older messages and 10 loaded messages this is 1, so message index 0 sits at
     * position 1.
     */
    private val loadMoreOffset: Int
        get() = if (hasOlderMessages && messages.isNotEmpty()) 1 else 0

    /** An ended chat is no longer in progress, so it has no status row. */
    private val hasStatusRow: Boolean
        get() = chat != null && chat?.status != ChatActivity.STATUS_CLOSED

    /**
     * Example: 1 load-more row + 10 messages + 1 status row gives 12. Position 0 is load more, 1
     * to 10 are messages and 11 is status. With chat null or closed the count is 11.
     */
    override fun getItemCount(): Int = loadMoreOffset + messages.size + if (hasStatusRow) 1 else 0

    /**
     * getOrNull returns null for the load-more position (index -1) and the status position (index
     * messages.size) instead of throwing, which getItemViewType and onBindViewHolder rely on.
     */
    private fun messageAt(position: Int): Message? = messages.getOrNull(position - loadMoreOffset)

    /** Whether the operator or the bot sent the message, not the visitor. */
    private fun isIncoming(message: Message): Boolean = when (message.messageType) {
        // Questions and reopen questions count as the visitor's own, whatever their sender.
        Message.MessageType.Question, Message.MessageType.ReopenQuestion -> false
        // Info messages always take the incoming side. For other types, a null sender counts as
        // incoming, and so does any sender when visitorId is null.
        Message.MessageType.InfoMessage -> true
        else -> message.sender == null || message.sender != visitorId
    }

    /**
     * The first matching branch wins, so the order of the tests decides the layout. A message with
     * hideInput and an input card becomes ACTION_BUTTON, and one with both an input card and a
     * display card is tested against its input card first.
     */
    override fun getItemViewType(position: Int): Int {
        if (position < loadMoreOffset) return LOAD_MORE
        // Past the last message messageAt gives null, which can only be the status row. STATUS is
        // returned without the OUTGOING offset, so that row is always built as incoming.
        val message = messageAt(position) ?: return STATUS
        val kind = when {
            // Tested first, so a typing row never shows as the card or type it might carry.
            message.isTyping -> TYPING
            message.messageType == Message.MessageType.Feedback -> FEEDBACK
            message.meta?.hideInput == true -> ACTION_BUTTON
            message.meta?.resourceType != null -> RESOURCE
            message.meta?.inputCard != null && message.asks(Message.MessageType.WidgetInputName) -> INPUT_NAME
            // Checked before INPUT_EMAIL. A WidgetInputEmail message with an input card takes
            // EMAIL_INPUT; only another message whose input card asks for an email, such as a form
            // question, falls to INPUT_EMAIL.
            message.meta?.inputCard != null && message.messageType == Message.MessageType.WidgetInputEmail -> EMAIL_INPUT
            message.meta?.inputCard != null && message.asks(Message.MessageType.WidgetInputEmail) -> INPUT_EMAIL
            message.meta?.inputCard != null && message.asks(Message.MessageType.WidgetInputTelephone) -> TELEPHONE_INPUT
            message.meta?.inputCard != null && message.asks(Message.MessageType.WidgetStarRating) -> STAR_RATING
            message.meta?.inputCard != null && message.asks(Message.MessageType.WidgetSingleSelection) -> SINGLE_SELECTION
            message.meta?.inputCard != null && message.asks(Message.MessageType.WidgetMultiSelect) -> MULTI_SELECT
            message.meta?.inputCard != null && message.asks(Message.MessageType.WidgetSlider) -> SLIDER
            message.meta?.inputCard != null && message.asks(Message.MessageType.WidgetRangeSlider) -> RANGE_SLIDER
            // There are three timeslot cases. A WidgetTimeslots message with both cards is
            // TIME_SLOT_CARD. Otherwise an input card of type WidgetTimeslots, on any message
            // type, is TIME_SLOT_OPTIONS. A WidgetTimeslots message whose input card has another
            // type is INPUT_CARD.
            message.meta?.inputCard != null && message.messageType == Message.MessageType.WidgetTimeslots && message.meta.displayCard != null -> TIME_SLOT_CARD
            message.meta?.inputCard?.type == Message.MessageType.WidgetTimeslots -> TIME_SLOT_OPTIONS
            message.meta?.inputCard != null && message.messageType == Message.MessageType.WidgetTimeslots -> INPUT_CARD
            message.meta?.cardData?.value != null -> LOCATION_CARD
            // let also runs on a null type, and null then equals neither value, so a card without
            // a type moves on to the next tests.
            message.meta?.displayCard?.type.let { it == Message.MessageType.WidgetImage || it == Message.MessageType.Video } -> LINK_PREVIEW
            !message.meta?.displayCard?.articles.isNullOrEmpty() || message.meta?.displayCard?.description != null -> ARTICLES_CARD
            // One element with a non-empty actions list is enough for CAROUSEL; a non-empty
            // element list with no actions anywhere becomes PAGED_CAROUSEL.
            message.meta?.displayCard?.elements?.any { !it.actions.isNullOrEmpty() } == true -> CAROUSEL
            !message.meta?.displayCard?.elements.isNullOrEmpty() -> PAGED_CAROUSEL
            !message.meta?.displayCard?.phrases.isNullOrEmpty() -> SUGGESTIONS_CARD
            message.meta?.displayCard != null -> DISPLAY_CARD
            // Only reached when no card matched, so a widget-type message without its input card
            // shows as text.
            message.messageType in textTypes -> TEXT
            message.messageType == Message.MessageType.File -> FILE
            message.messageType == Message.MessageType.Image || message.messageType == Message.MessageType.Video -> MEDIA
            message.messageType == Message.MessageType.Audio -> AUDIO
            else -> PLACEHOLDER
        }
        // Example: a visitor's Text message is 1 + 100 = 101; an operator's is 1.
        return if (isIncoming(message)) kind else kind + OUTGOING
    }

    /**
     * Decodes the view type: a value below OUTGOING means incoming, and the remainder after
     * dividing by OUTGOING is the row kind. For example, 113 gives an outgoing SINGLE_SELECTION
     * row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val incoming = viewType < OUTGOING
        // attachToRoot is false because RecyclerView adds the row view itself; the parent still
        // supplies the layout parameters.
        fun inflate(layout: Int) = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return when (viewType % OUTGOING) {
            LOAD_MORE -> LoadMoreViewHolder(inflate(R.layout.row_load_more), listener)
            // The status row passes true as its side, matching STATUS never carrying the OUTGOING
            // offset.
            STATUS -> ChatStatusHolder(inflate(R.layout.row_card_action), true, listener)
            TYPING -> TypingIndicatorHolder(inflate(R.layout.row_typing), incoming)
            FEEDBACK -> FeedbackCardViewHolder(inflate(R.layout.row_feedback), incoming, listener)
            ACTION_BUTTON -> ActionButtonViewHolder(inflate(R.layout.row_card_action), incoming, listener)
            INPUT_NAME -> InputNameHolder(inflate(R.layout.row_input_name), incoming, widgetListener, this, listener)
            INPUT_EMAIL -> InputEmailHolder(inflate(R.layout.row_input_email), incoming, widgetListener, this, listener)
            EMAIL_INPUT -> EmailInputViewHolder(inflate(R.layout.row_email_input), incoming, widgetListener, this, listener)
            TELEPHONE_INPUT -> TelephoneInputViewHolder(inflate(R.layout.row_telephone_input), incoming, widgetListener, this, listener)
            STAR_RATING -> StarRatingViewHolder(inflate(R.layout.row_star_rating), incoming, widgetListener, listener)
            SINGLE_SELECTION -> WidgetMessageHolder(inflate(R.layout.row_options_widget), incoming, widgetListener, Message.MessageType.WidgetSingleSelection, listener)
            MULTI_SELECT -> WidgetMessageHolder(inflate(R.layout.row_options_widget), incoming, widgetListener, Message.MessageType.WidgetMultiSelect, listener)
            SLIDER -> WidgetSeekBarHolder(inflate(R.layout.row_slider), incoming, widgetListener, Message.MessageType.WidgetSlider, listener)
            RANGE_SLIDER -> WidgetSeekBarHolder(inflate(R.layout.row_slider), incoming, widgetListener, Message.MessageType.WidgetRangeSlider, listener)
            // These two holders receive the full view type, offset included, not the decoded kind.
            TIME_SLOT_OPTIONS -> OptionsCardViewHolder(inflate(R.layout.row_time_slot_options), incoming, widgetListener, viewType, listener)
            INPUT_CARD -> InputCardViewHolder2(inflate(R.layout.row_input_card), incoming, widgetListener, viewType, listener)
            TIME_SLOT_CARD -> CardMessageViewHolder2(inflate(R.layout.row_time_slot_card), incoming, widgetListener, listener)
            TEXT -> MessageViewHolder(inflate(if (incoming) R.layout.row_message_incoming else R.layout.row_message_outgoing), incoming, listener)
            RESOURCE -> ResourceMessageViewHolder(inflate(R.layout.row_resource_message), incoming, null, listener)
            FILE -> AttachmentViewHolder(inflate(if (incoming) R.layout.row_file_incoming else R.layout.row_file_outgoing), incoming, listener)
            MEDIA -> AttachmentViewHolder2(inflate(if (incoming) R.layout.row_media_incoming else R.layout.row_media_outgoing), incoming, listener)
            AUDIO -> AudioAttachmentViewHolder(inflate(if (incoming) R.layout.row_audio_incoming else R.layout.row_audio_outgoing), incoming, listener)
            LOCATION_CARD -> CardMessageViewHolder(inflate(R.layout.row_location_card), incoming)
            LINK_PREVIEW -> DisplayCardViewHolder2(inflate(R.layout.row_link_preview), incoming, listener)
            ARTICLES_CARD -> DisplayCardHolder3(inflate(R.layout.row_articles_card), incoming, listener)
            CAROUSEL -> DisplayCardHolder2(inflate(R.layout.row_carousel), incoming, listener)
            PAGED_CAROUSEL -> DisplayCardViewHolder(inflate(R.layout.row_paged_carousel), incoming, listener)
            SUGGESTIONS_CARD -> CardViewHolder(inflate(R.layout.row_suggestions_card), incoming, widgetListener, listener)
            DISPLAY_CARD -> DisplayCardHolder(inflate(R.layout.row_display_card), incoming, listener)
            else -> PlaceholderViewHolder(inflate(R.layout.row_placeholder))
        }
    }

    /**
     * The input-row branches come before the BaseMessageViewHolder branch because when takes the
     * first type that matches. They detach their text watchers while binding, so setting the
     * field's text is not taken as typing, then attach them again. messageAt is non-null for them
     * because their view types come only from messages.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // For the status row messageAt is null, so the holder binds the last message, or a built
        // info message whose chatId is the chat's chid when the list is empty.
        when (holder) {
            is LoadMoreViewHolder -> holder.setMessage(messages.first())
            // The input rows keep the typed draft here: their watchers stay off while binding sets the text.
            is InputNameHolder -> holder.run { unregisterWatcher(); bindMessage(chat, messageAt(position)!!); registerWatcher() }
            is InputEmailHolder -> holder.run { unregisterWatcher(); bindMessage(chat, messageAt(position)!!); registerWatcher() }
            is EmailInputViewHolder -> holder.run { removeInputWatcher(); bindMessage(chat, messageAt(position)!!); addInputWatcher() }
            is TelephoneInputViewHolder -> holder.run { removeInputWatcher(); bindMessage(chat, messageAt(position)!!); addInputWatcher() }
            is BaseMessageViewHolder -> holder.bindMessage(chat, messageAt(position) ?: messages.lastOrNull() ?: statusMessage())
        }
    }

    /** The status row of a chat with no messages yet. */
    private fun statusMessage() = Message(chatId = chat?.chid.orEmpty(), id = "status", messageType = Message.MessageType.InfoMessage, serverTime = 0)

    /**
     * Row kinds must be unique and below OUTGOING so that adding OUTGOING and taking the remainder
     * round-trips. RESOURCE at 20 and FILE to AUDIO at 30 to 32 sit apart from the run of other
     * numbers but stay below 100.
     */
    companion object {
        private const val TEXT = 1
        private const val TYPING = 2
        private const val LOAD_MORE = 3
        private const val STATUS = 4
        private const val ACTION_BUTTON = 5
        private const val FEEDBACK = 6
        private const val PLACEHOLDER = 7
        /** A shared help resource (an article): its meta names the resource type. */
        private const val RESOURCE = 20
        private const val INPUT_NAME = 8
        private const val INPUT_EMAIL = 9
        private const val EMAIL_INPUT = 10
        private const val TELEPHONE_INPUT = 11
        private const val STAR_RATING = 12
        private const val SINGLE_SELECTION = 13
        private const val MULTI_SELECT = 14
        private const val SLIDER = 15
        private const val RANGE_SLIDER = 16
        private const val TIME_SLOT_OPTIONS = 17
        private const val INPUT_CARD = 18
        private const val TIME_SLOT_CARD = 19
        private const val FILE = 30
        private const val MEDIA = 31
        private const val AUDIO = 32
        /** A location: its meta has card data with the place's picture and coordinates. */
        private const val LOCATION_CARD = 21
        /** An image or video link preview: the display card's type is an image widget or a video. */
        private const val LINK_PREVIEW = 22
        /** A display card with a description or related articles. */
        private const val ARTICLES_CARD = 23
        /** A carousel whose elements have their own action buttons. */
        private const val CAROUSEL = 24
        /** A paged carousel of element images with the card's action buttons. */
        private const val PAGED_CAROUSEL = 25
        /** A display card with suggested replies. */
        private const val SUGGESTIONS_CARD = 26
        /** Any other display card: image, text, links and action buttons. */
        private const val DISPLAY_CARD = 27
        // Added to the kind for the visitor's own rows; a kind of 100 or more would break the
        // decoding in onCreateViewHolder.
        private const val OUTGOING = 100

        /** Texts, and the visitor's answers to widgets, which carry no card of their own. */
        private val textTypes = setOf(
            Message.MessageType.Text,
            Message.MessageType.Question,
            Message.MessageType.ReopenQuestion,
            Message.MessageType.InfoMessage,
            Message.MessageType.InlineForm,
            Message.MessageType.WidgetTimeslots,
            Message.MessageType.WidgetSingleSelection,
            Message.MessageType.WidgetMultiSelect,
            Message.MessageType.WidgetSlider,
            Message.MessageType.WidgetRangeSlider,
            Message.MessageType.WidgetStarRating,
            Message.MessageType.WidgetInputEmail,
            Message.MessageType.WidgetInputName,
            Message.MessageType.WidgetInputTelephone,
            Message.MessageType.WidgetInputDropdown,
        )

        /** Whether the message asks for this widget: a widget message of the type, or a form question whose input card is of it. */
        private fun Message.asks(type: Message.MessageType) = messageType == type || meta?.inputCard?.type == type
    }
}
