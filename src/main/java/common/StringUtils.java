package common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import json.JsonUtils;

public class StringUtils {

    /** The whole stream as UTF-8 text. */
    public static String readStream(InputStream stream) throws IOException {
        // The caller's stream is closed here, even when reading fails, so it cannot be read again
        // afterwards.
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A message's text as the server sends it, made ready to show: HTML line breaks become new
     * lines, the common HTML entities (&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;#39; &amp;nbsp;) their
     * characters, and surrounding white space is dropped. Null stays null.
     */
    public static String formatMessage(String message) {
        if (message == null) {
            return null;
        }
        // CRLF becomes "\n" first, so "<br>\r\n" gives exactly two new lines. "&amp;" is replaced
        // last, so "a&amp;lt;b" becomes "a&lt;b" and not "a<b".
        String text = message.replace("\r\n", "\n")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&#x27;", "'")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&");
        // Trimming after the replacements also drops a leading or trailing "<br>" or "&nbsp;".
        return text.trim();
    }

    /** The time of day of a time in milliseconds, e.g. "3:05 PM"; "" for null. */
    public static String formatTime(Long timeMillis) {
        if (timeMillis == null) {
            return "";
        }
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // output follows the device's locale and time zone.
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(timeMillis));
    }

    public static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    /** The text as a long ("12", or "12.0" cut to 12); defaultValue for null or anything else. */
    public static long toLongOrDefault(String text, long defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            // Trimming lets " 12 " parse as 12.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            try {
                // The cast truncates toward zero: "12.9" gives 12, "-1.5" gives -1 and "1e3" gives
                // 1000. "NaN" gives 0, and values beyond the long range clamp to Long.MAX_VALUE or
                // Long.MIN_VALUE.
                return (long) Double.parseDouble(text.trim());
            } catch (NumberFormatException notANumber) {
                return defaultValue;
            }
        }
    }

    /** Whether the value is there: not null, not blank and not the text "null". */
    public static boolean isValid(Object value) {
        if (value == null) {
            return false;
        }
        // Any object counts through its toString, so 0 is valid while " NULL " and "" are not.
        String text = value.toString().trim();
        return !text.isEmpty() && !"null".equalsIgnoreCase(text);
    }

    /**
     * The objects of a JSON array text as Hashtables (see {@link JsonUtils#parse}); items that are
     * not objects are left out. Null when the text is null, not JSON or not an array.
     */
    @SuppressWarnings("unchecked")
    public static List<Hashtable<String, Object>> parseList(String json) {
        if (json == null) {
            return null;
        }
        Object parsed;
        try {
            // Any RuntimeException from the parser is treated as text that is not JSON.
            parsed = JsonUtils.parse(json);
        } catch (RuntimeException e) {
            return null;
        }
        if (!(parsed instanceof List)) {
            return null;
        }
        // Order is kept, and "[]" gives an empty list, not null.
        List<Hashtable<String, Object>> list = new ArrayList<>();
        for (Object item : (List<Object>) parsed) {
            if (item instanceof Hashtable) {
                list.add((Hashtable<String, Object>) item);
            }
        }
        return list;
    }
}
