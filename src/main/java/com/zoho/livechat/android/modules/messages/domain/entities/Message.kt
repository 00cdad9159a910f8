/*
 * Defines the immutable chat message the screens render and every value it nests: attachment,
 * local file extras, sender, info details and meta with its cards. Changes are made by copying:
 * the Java-callable companion helpers return a new Message or Meta with one field replaced. Stored
 * strings map back to types through MessageType.from. formattedClientTime formats clientTime, and
 * uses serverTime whenever clientTime is still -1.
 */
package com.zoho.livechat.android.modules.messages.domain.entities

import com.google.gson.JsonElement
import uploads.UploadFileType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A chat message as the screens show it.
 */
data class Message(
    val acknowledgementKey: String? = null,
    val conversationId: String? = null,
    val chatId: String,
    val id: String,
    val messageType: MessageType,
    val status: Status = Status.Sent,
    /** The text. */
    val message: String? = null,
    /** The caption of an attachment. */
    val comment: String? = null,
    val sender: String? = null,
    val displayName: String? = null,
    val attachment: Attachment? = null,
    val extras: Extras? = null,
    val meta: Meta? = null,
    val respondedMessage: RespondedMessage? = null,
    val infoMessage: InfoMessage? = null,
    val isRead: Boolean? = null,
    val isBot: Boolean = false,
    /** A row that shows the operator or bot typing. */
    val isTyping: Boolean = false,
    val serverTime: Long,
    val clientTime: Long = -1L,
    val isLastMessage: Boolean = false,
    /** A string resource shown instead of the text. */
    val messageStringResourceId: Int? = null,
) {
    /** The time of the message as the chat shows it, e.g. "9:05 AM". */
    val formattedClientTime: String
        get() = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(if (clientTime != -1L) clientTime else serverTime))

    companion object {
        @JvmStatic
        fun setBotAttender(message: Message, isBot: Boolean): Message = message.copy(isBot = isBot)

        @JvmStatic
        fun addMeta(message: Message, meta: Meta): Message = message.copy(meta = meta)
    }

    /**
     * Each constant's stringValue is the text stored and sent for it; from maps back by an exact,
     * case-sensitive match.
     */
    enum class MessageType(val stringValue: String) {
        Question("question"),
        ReopenQuestion("reopen_question"),
        InfoMessage("info_message"),
        Text("text"),
        Video("video"),
        Audio("audio"),
        File("file"),
        Image("image"),
        Feedback("feedback"),
        InlineForm("inline_form"),
        WidgetImage("widget_image"),
        WidgetVideo("widget_video"),
        WidgetTimeslots("widget_timeslots"),
        WidgetSingleSelection("widget_single_selection"),
        WidgetMultiSelect("widget_multi_select"),
        WidgetSlider("widget_slider"),
        WidgetRangeSlider("widget_range_slider"),
        WidgetStarRating("widget_star_rating"),
        WidgetInputEmail("widget_input_email"),
        WidgetInputName("widget_input_name"),
        WidgetInputTelephone("widget_input_telephone"),
        WidgetInputDropdown("widget_input_dropdown");

        /**
         * Example: from("widget_slider") gives WidgetSlider, while from(null), from("Text") or any
         * unlisted value gives Text, so an unknown type is treated as a text message instead of
         * failing.
         */
        companion object {
            /** The type stored under the string, or Text for an unknown one. */
            @JvmStatic
            fun from(stringValue: String?): MessageType = values().firstOrNull { it.stringValue == stringValue } ?: Text
        }
    }

    /** The delivery status; its ordinal is what a row stores. */
    enum class Status { Sending, Sent, Uploading, Failure }

    enum class Order { Top }

    /**
     * The messages adapter tests hideInput, resourceType, inputCard, cardData and displayCard in
     * that order to choose a row's layout, so a message with several of them shows as the first
     * one that is set.
     */
    data class Meta(
        val cardData: CardData? = null,
        val creator: User? = null,
        val displayCard: DisplayCard? = null,
        val hideInput: Boolean? = null,
        val inputCard: InputCard? = null,
        val lastModifier: User? = null,
        val metaType: MetaType? = null,
        val resourceId: String? = null,
        val resourceTitle: String? = null,
        val resourceType: String? = null,
        val showFeedbackAfterSkip: Boolean? = null,
        /** Seconds the bot shows typing before the message. */
        val typingDelay: Long? = null,
        /** A question of the chat form; its answer goes back through the form flow. */
        val isForm: Boolean? = null,
    ) {
        companion object {
            @JvmStatic
            fun setAsForm(meta: Meta, isForm: Boolean): Meta = meta.copy(isForm = isForm)
        }

        enum class MetaType { ContentModerationWaring, ContentModerationClose, ContentModerationBlock }

        /**
         * The adapter tells card layouts apart by which of these are filled. It checks, in order,
         * for an image-widget or video type, then articles or a description, then elements with or
         * without their own actions, then phrases; anything else is a plain display card.
         */
        data class DisplayCard(
            val actions: List<Action>? = null,
            val articles: List<Any>? = null,
            val description: String? = null,
            val elements: List<Element>? = null,
            val image: String? = null,
            val imagePosition: ImagePosition? = null,
            val linkInfo: LinkInfo? = null,
            val links: List<Link>? = null,
            val phrases: List<Phrase>? = null,
            val subTitle: String? = null,
            val title: String? = null,
            val type: MessageType? = null,
            val url: String? = null,
            val isHideLabel: Boolean? = null,
        ) {
            /** How the card's image fills its frame. */
            enum class ImagePosition { Fit, Fill }

            data class Action(
                val clientActionName: String? = null,
                val label: String? = null,
                val link: String? = null,
                val name: String? = null,
                /** "url" or "client_action". */
                val type: String? = null,
            )

            /**
             * One element with a non-empty actions list makes the whole card a carousel row in the
             * adapter; elements without actions give a paged carousel.
             */
            data class Element(
                val actions: List<Action>? = null,
                val id: String? = null,
                val image: String? = null,
                val subTitle: String? = null,
                val title: String? = null,
            )

            data class Link(val text: String? = null, val url: String? = null, val icon: String? = null)

            data class LinkInfo(
                val thumbnailUrl: String? = null,
                val providerUrl: String? = null,
                val providerName: String? = null,
                val title: String? = null,
                val favIconLink: String? = null,
                val url: String? = null,
            )

            data class Phrase(val text: String? = null)
        }

        /**
         * type names the widget a form question asks for, and the adapter's asks() checks it
         * alongside the message's own type. options and timeSlots stay as raw Gson JsonElement
         * trees instead of typed fields.
         */
        data class InputCard(
            val countryCode: String? = null,
            val error: List<String>? = null,
            val label: String? = null,
            val level: Int = 0,
            val maximumSelection: Int = 0,
            val minimumSelection: Int = 0,
            val options: JsonElement? = null,
            val placeholder: String? = null,
            val timeSlots: JsonElement? = null,
            val type: MessageType? = null,
            val value: String? = null,
            val values: List<Any>? = null,
            val isTimeZone: Boolean? = null,
        )

        /**
         * A non-null value makes the adapter show the message as a location card.
         */
        data class CardData(val value: Value? = null) {
            data class Value(val image: String? = null, val latitude: Double? = null, val longitude: Double? = null)
        }
    }

    /**
     * Holds both file fields and feedback fields (rating, ratingMessage, feedbackTime,
     * isFeedbackCardExpired); size defaults to 0 and every other field to null.
     */
    data class Attachment(
        val blurImage: String? = null,
        val feedbackTime: Long? = null,
        val fileName: String? = null,
        val isFeedbackCardExpired: Boolean? = null,
        val rating: Int? = null,
        val ratingMessage: String? = null,
        val size: Long = 0L,
        /** The MIME type. */
        val type: String? = null,
        val url: String? = null,
    )

    /** The local file of an attachment. */
    data class Extras(
        val localFilePath: String? = null,
        val localFileSize: Long = 0L,
        val mediaDuration: Long? = null,
        val mediaDurationText: String? = null,
        val uploadFileType: UploadFileType? = null,
    )

    /** The message a reply answers. */
    class RespondedMessage

    /**
     * Used for a message's creator and last modifier in Meta and for the operation user of an info
     * message.
     */
    data class User(val id: String? = null, val name: String? = null, val imageFileKey: String? = null)

    /**
     * mode is a plain string; Mode supplies the known value "chat_monitor_join" to compare it
     * against.
     */
    data class InfoMessage(val mode: String? = null, val operationUser: User? = null) {
        enum class Mode(val value: String) { ChatMonitorJoin("chat_monitor_join") }
    }
}
