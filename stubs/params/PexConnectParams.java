package params;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the push client library's connect parameters (no registry serves the library):
 * who connects, sent as query parameters of the WebSocket URL.
 */
public class PexConnectParams {

    private final Map<String, String> values = new LinkedHashMap<>();

    public PexConnectParams(String accessKey) {
        values.put("accesskey", accessKey);
    }

    public void setPackageName(String packageName) {
        values.put("packagename", packageName);
    }

    public void setClientInfo(String clientInfo) {
        values.put("clientinfo", clientInfo);
    }

    public void setAnonId(String anonId) {
        values.put("anonid", anonId);
    }

    public void setVisitorName(String visitorName) {
        values.put("visitorname", visitorName);
    }

    public Map<String, String> values() {
        return values;
    }
}
