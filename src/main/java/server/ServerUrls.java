package server;

/**
 * Where the chat server is: the "livechat.server.url" setting (a system property, like the
 * library's other settings), without a trailing slash.
 */
public class ServerUrls {

    public static final String SERVER_URL_SETTING = "livechat.server.url";

    public static String getBaseUrl() {
        String url = System.getProperty(SERVER_URL_SETTING);
        // Only one trailing slash is removed, so a value ending in two slashes keeps one.
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * The address of a user's picture on the server (the photo is its file key or the user's id);
     * thumbnail asks for the small version.
     */
    public static String getImageUrl(String photo, boolean thumbnail) {
        // The photo is encoded as a single path segment; for example, "a b" becomes a%20b.
        return getBaseUrl() + "/images/" + android.net.Uri.encode(photo) + (thumbnail ? "?size=thumbnail" : "");
    }
}
