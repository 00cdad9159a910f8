package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.util.Linkify
import android.widget.TextView
import com.zoho.livechat.android.utils.ThemeUtils
import java.util.regex.Pattern

/**
 * Puts a chat message's text into a TextView with its simple markup drawn: `*bold*`, `_italic_`,
 * `~strikethrough~`, and web addresses and e-mail addresses as tappable links.
 */
object MessageTextRenderer {

    /**
     * span is a factory because one span object can be set on only one range of a text; each match
     * needs its own.
     */
    private class Markup(val pattern: Pattern, val span: () -> Any)

    // A marker opens after a line start, space or punctuation and closes before one, so
    // snake_case words and 2*3*4 stay as they are.
    private val markups = listOf(
        Markup(marked("\\*")) { StyleSpan(Typeface.BOLD) },
        Markup(marked("_")) { StyleSpan(Typeface.ITALIC) },
        Markup(marked("~")) { StrikethroughSpan() }
    )

    /**
     * For "_" this gives (?<![\w_])_(?!\s)([^_\n]+?)(?<!\s)_(?![\w_]): "say _hi_ now" matches
     * "_hi_", while "snake_case_name" and "_ hi _" do not. A marked part never spans a line break.
     * The marker sits both bare and inside character classes, so it must be escaped for both, as
     * "\\*" is.
     */
    private fun marked(marker: String): Pattern =
        Pattern.compile("(?<![\\w$marker])$marker(?!\\s)([^$marker\\n]+?)(?<!\\s)$marker(?![\\w$marker])")

    /**
     * Sets the formatted [text] (null shows nothing). [isIncoming] is the row's side: true for a
     * message from the operator or bot, whose links take the theme's accent colour; false for the
     * visitor's own message, whose links take the text colour of its bubble.
     */
    @JvmStatic
    fun setFormattedText(tv: TextView, text: String?, isIncoming: Boolean) {
        // A null text shows as empty.
        val formatted = format(text ?: "")
        // Links are found after the markers are removed, so their spans fit the final text.
        val hasLinks = Linkify.addLinks(formatted, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
        tv.setLinkTextColor(if (isIncoming) ThemeUtils.getAccentColor(tv.context) else tv.currentTextColor)
        tv.text = formatted
        // Only text with links takes touches, so a plain message leaves clicks to its row.
        tv.movementMethod = if (hasLinks) LinkMovementMethod.getInstance() else null
    }

    /** The text without its markers, each marked part carrying its style. */
    private fun format(text: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder(text)
        for (markup in markups) {
            // Each markup runs on the text the previous one left, so "*_x_*" loses its bold
            // markers first and then its italic ones, keeping both styles on "x".
            val matcher = markup.pattern.matcher(builder.toString())
            val ranges = ArrayList<IntArray>()
            while (matcher.find()) {
                ranges.add(intArrayOf(matcher.start(), matcher.end()))
            }
            // From the last match back, so removing markers keeps earlier positions valid.
            for (range in ranges.asReversed()) {
                val start = range[0]
                val end = range[1]
                // The closing marker goes first so start still points at the opening one. For "a
                // *b* c" the match is 2..5: delete 4, delete 2, then bold over 2..3, which is "b".
                builder.delete(end - 1, end)
                builder.delete(start, start + 1)
                builder.setSpan(markup.span(), start, end - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return builder
    }
}
