package chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The live-connection side of the chat server stand-in: a TLS WebSocket endpoint at /pconnect
 * (on its own localhost port), one socket per connected visitor. A connection opens a session
 * (mtype 0); the server then pushes what happens in the visitor's conversations as
 * {"mtype": n, "msg": {...}}. Packets the client sends go to the packet handler.
 */
class PushServer {

    private final MockWebServer server = new MockWebServer();
    private final HeldCertificate certificate;
    private final Map<String, WebSocket> sockets = new LinkedHashMap<>();
    private final Gson gson = new Gson();

    /**
     * session: the connection's query parameters → the session's message, or null to refuse;
     * packets: (visitor, packet) for each packet a visitor sends.
     */
    PushServer(Function<Map<String, String>, Map<String, Object>> session, BiConsumer<String, JsonObject> packets) throws IOException {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Map<String, String> query = new LinkedHashMap<>();
                for (String name : request.getRequestUrl().queryParameterNames()) {
                    query.put(name, request.getRequestUrl().queryParameter(name));
                }
                Map<String, Object> opened = "/pconnect".equals(request.getRequestUrl().encodedPath()) ? session.apply(query) : null;
                if (opened == null) {
                    return new MockResponse().setResponseCode(401);
                }
                String visitor = (String) opened.get("zuid");
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        synchronized (sockets) {
                            sockets.put(visitor, webSocket);
                        }
                        push(visitor, 0, opened);
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        packets.accept(visitor, JsonParser.parseString(text).getAsJsonObject());
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        forget(visitor, webSocket);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        webSocket.close(code, null);
                        forget(visitor, webSocket);
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        forget(visitor, webSocket);
                    }
                });
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    /** host:port, as the library stores it under "wms_server_url". */
    String getAddress() {
        return InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort();
    }

    /** The server's certificate, for clients to trust. */
    String getCertificatePem() {
        return certificate.certificatePem();
    }

    boolean isConnected(String visitor) {
        synchronized (sockets) {
            return sockets.containsKey(visitor);
        }
    }

    /** Sends {"mtype", "msg"} to the visitor if connected; false otherwise. */
    boolean push(String visitor, int mtype, Object message) {
        WebSocket socket;
        synchronized (sockets) {
            socket = sockets.get(visitor);
        }
        JsonObject frame = new JsonObject();
        frame.addProperty("mtype", mtype);
        frame.add("msg", gson.toJsonTree(message));
        return socket != null && socket.send(frame.toString());
    }

    /** Drops the visitor's connection, as a network loss would. */
    void drop(String visitor) {
        WebSocket socket;
        synchronized (sockets) {
            socket = sockets.remove(visitor);
        }
        if (socket != null) {
            socket.close(1001, "dropped");
        }
    }

    void stop() throws IOException {
        server.shutdown();
    }

    private void forget(String visitor, WebSocket webSocket) {
        synchronized (sockets) {
            sockets.remove(visitor, webSocket);
        }
    }
}
