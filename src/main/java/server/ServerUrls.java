package server;

/**
 * Where the chat server is: the "livechat.server.url" setting (a system property, like the
 * library's other settings), without a trailing slash.
 */
public class ServerUrls {

    public static final String SERVER_URL_SETTING = "livechat.server.url";

    public static String getBaseUrl() {
        String url = System.getProperty(SERVER_URL_SETTING);
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
