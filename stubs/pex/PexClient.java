package pex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.tls.Certificates;
import okhttp3.tls.HandshakeCertificates;
import params.PexConnectParams;

/**
 * Stand-in for the push client library, which no registry serves: one WebSocket (OkHttp) to the
 * URL it is given. Frames come in as JSON objects and go to the listener as Hashtables; packets go
 * out as JSON. A held connection is closed but keeps its session, and resumes with it. A server
 * certificate that the system doesn't trust can be trusted through the
 * "pex.trusted_certificate" setting (a PEM system property).
 */
public class PexClient {

    private static PexClient instance;

    private PexListener listener;
    private int pingInterval;
    private String url;
    private PexConnectParams params;
    private Map<String, String> headers;
    private WebSocket socket;
    private boolean onHold;
    private String sid;
    private String xa;

    public static synchronized PexClient getInstance() {
        if (instance == null) {
            instance = new PexClient();
        }
        return instance;
    }

    public void setListener(PexListener listener) {
        this.listener = listener;
    }

    /** Seconds between pings that keep the connection alive. */
    public void setPingInterval(int seconds) {
        this.pingInterval = seconds;
    }

    public synchronized void connect(String url, PexConnectParams params, Map<String, String> headers, String sid, String xa) {
        this.url = url;
        this.params = params;
        this.headers = headers;
        this.sid = sid;
        this.xa = xa;
        onHold = false;
        open();
    }

    /** Connects again, continuing the session of sid and xa. */
    public synchronized void reconnect(String sid, String xa) {
        this.sid = sid;
        this.xa = xa;
        open();
        listener.onReconnect();
    }

    public synchronized void disconnect() {
        onHold = false;
        close();
    }

    /** Closes the connection but keeps the session for resume(). */
    public synchronized void hold() {
        onHold = true;
        close();
    }

    public synchronized boolean isOnHold() {
        return onHold;
    }

    /** Opens a held connection again; an open one stays as it is. */
    public synchronized void resume() {
        if (onHold || socket == null) {
            onHold = false;
            open();
        }
    }

    public synchronized void send(PexPacket packet) {
        PexEventListener packetListener = packet.getListener();
        if (socket != null && socket.send(packet.toJson())) {
            if (packetListener != null) {
                packetListener.onPacketSent(packet);
            }
        } else if (packetListener != null) {
            packetListener.onPacketFailed(packet);
        }
    }

    private void close() {
        if (socket != null) {
            socket.close(1000, null);
            socket = null;
        }
    }

    private void open() {
        close();
        HttpUrl.Builder target = HttpUrl.get(url.replaceFirst("^wss://", "https://").replaceFirst("^ws://", "http://")).newBuilder();
        for (Map.Entry<String, String> entry : params.values().entrySet()) {
            if (entry.getValue() != null) {
                target.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        if (sid != null) {
            target.addQueryParameter("sid", sid);
        }
        if (xa != null) {
            target.addQueryParameter("xa", xa);
        }
        Request.Builder request = new Request.Builder().url(target.build());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) {
                request.header(header.getKey(), header.getValue());
            }
        }
        socket = client().newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                listener.onConnect();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                listener.onData((Hashtable) toObject(JsonParser.parseString(text)));
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
                disconnected(webSocket);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                disconnected(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                disconnected(webSocket);
            }
        });
    }

    /**
     * Tells the listener once the current socket is gone (not a socket that was replaced, nor one
     * closed to hold the session).
     */
    private void disconnected(WebSocket webSocket) {
        synchronized (this) {
            if (onHold || webSocket != socket && socket != null) {
                return;
            }
            socket = null;
        }
        listener.onDisconnect();
    }

    private OkHttpClient client() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().pingInterval(pingInterval, TimeUnit.SECONDS);
        String trusted = System.getProperty("pex.trusted_certificate");
        if (trusted != null) {
            HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                    .addTrustedCertificate(Certificates.decodeCertificatePem(trusted))
                    .addPlatformTrustedCertificates()
                    .build();
            builder.sslSocketFactory(certificates.sslSocketFactory(), certificates.trustManager());
        }
        return builder.build();
    }

    private static Object toObject(JsonElement element) {
        if (element.isJsonObject()) {
            Hashtable<String, Object> table = new Hashtable<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                if (!entry.getValue().isJsonNull()) {
                    table.put(entry.getKey(), toObject(entry.getValue()));
                }
            }
            return table;
        }
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) element) {
                list.add(toObject(item));
            }
            return list;
        }
        return element.getAsJsonPrimitive().isNumber() ? element.getAsNumber() : element.getAsString();
    }
}
