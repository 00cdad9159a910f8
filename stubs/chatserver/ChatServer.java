package chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the chat server, which can't be had here: a small HTTP server on a free localhost
 * port that keeps its state in memory (visitors, conversations, their messages, joins, error
 * logs, help articles and categories with their view counts, each visitor's recently viewed
 * articles, the files sent in messages) and answers each call of the library from that state. Its
 * operator side lets tests and tries play the operator. Start it, then point the library's
 * "livechat.server.url" setting at
 * {@link #getUrl()}.
 */
public class ChatServer {

    /** The error code of a call that misses a parameter. */
    public static final int MISSING_PARAMETER = 1001;
    /** The error code of a call on a conversation the server doesn't know. */
    public static final int UNKNOWN_CONVERSATION = 1005;
    /** The error code of a closed conversation: it has to be started again. */
    public static final int CONVERSATION_CLOSED = 1104;
    /** The error code of a call on an article the server doesn't know. */
    public static final int UNKNOWN_ARTICLE = 1006;

    /** A stored message. */
    public static class StoredMessage {
        public final String id;
        public final String type;
        /** The text; the operator may change it. */
        public String text;
        public final String senderId;
        public final String senderName;
        public final long serverTime;
        public boolean read;
        /** A bot widget's meta (its input card and display card), or null. */
        public JsonObject meta;
        /** The file of the message, or null. */
        public Attachment attachment;
        /** What an info message tells of ("joinsupport", "transchat", "endchat", …), or null. */
        public String module;

        StoredMessage(String id, String type, String text, String senderId, String senderName, long serverTime) {
            this.id = id;
            this.type = type;
            this.text = text;
            this.senderId = senderId;
            this.senderName = senderName;
            this.serverTime = serverTime;
        }
    }

    /**
     * A file of a message, as the library reads it; url is the key it is downloaded by. An image
     * has a blurred preview: a tiny copy (Base64 PNG) that the chat shows until it is downloaded.
     */
    public static class Attachment {
        public final String blurImage;
        public final String fileName;
        public final long size;
        /** The MIME type. */
        public final String type;
        public final String url;

        Attachment(String blurImage, String fileName, long size, String type, String url) {
            this.blurImage = blurImage;
            this.fileName = fileName;
            this.size = size;
            this.type = type;
            this.url = url;
        }
    }

    /** A conversation as the server keeps it. */
    public static class Conversation {
        public final String acknowledgementKey;
        public final String id;
        public final String chatId;
        public final String wmsChatId;
        public final String visitorWmsId;
        /** "waiting", "open" (an operator picked it up), "missed" or "closed". */
        public String status = "waiting";
        public int queuePosition;
        public final List<String> joinedSessions = new ArrayList<>();
        public final List<StoredMessage> messages = new ArrayList<>();
        /** The messages the visitor left while no operator was there. */
        public final List<String> leftMessages = new ArrayList<>();
        /** The department the conversation is in, or null. */
        public String departmentId;
        /** The visitor's rating of the chat (0: none) and its comment. */
        public int rating;
        public String feedback;

        Conversation(String acknowledgementKey, String id, String chatId, String wmsChatId, String visitorWmsId) {
            this.acknowledgementKey = acknowledgementKey;
            this.id = id;
            this.chatId = chatId;
            this.wmsChatId = wmsChatId;
            this.visitorWmsId = visitorWmsId;
        }
    }

    /** A help article; categoryId is null for one at the top level. */
    public static class StoredArticle {
        public final String id;
        public final String title;
        public final String content;
        public final String categoryId;
        public int viewed;

        StoredArticle(String id, String title, String content, String categoryId, int viewed) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.categoryId = categoryId;
            this.viewed = viewed;
        }
    }

    /** A category of help articles; parentId is null for one at the top level. */
    public static class StoredCategory {
        public final String id;
        public final String title;
        public final String parentId;

        StoredCategory(String id, String title, String parentId) {
            this.id = id;
            this.title = title;
            this.parentId = parentId;
        }
    }

    private final String screenName;
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final AtomicInteger ids = new AtomicInteger();
    private long lastTime;
    private final Map<String, Map<String, String>> visitors = new LinkedHashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final List<Map<String, String>> errorLogs = new ArrayList<>();
    private final Map<String, Object> appSettings = new LinkedHashMap<>();
    private final PushServer push;
    private final List<Map<String, Object>> departments = new ArrayList<>();
    private final List<Map<String, Object>> formFields = new ArrayList<>();
    private String formType = "prechat";
    private final Map<String, Integer> formProgress = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> formAnswers = new LinkedHashMap<>();
    /** The meta of the visitor's form answers (a widget's value), by visitor and question key. */
    private final Map<String, Map<String, JsonObject>> formMeta = new LinkedHashMap<>();
    private final Map<String, byte[]> photos = new LinkedHashMap<>();
    private final Map<String, StoredCategory> categories = new LinkedHashMap<>();
    private final Map<String, StoredArticle> articles = new LinkedHashMap<>();
    /** The articles each visitor viewed, by visitor id, the latest first. */
    private final Map<String, List<String>> recentlyViewed = new LinkedHashMap<>();
    /** The files of the messages, by their url. */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private boolean unavailable;

    public ChatServer(String screenName) throws IOException {
        this.screenName = screenName;
        appSettings.put("read_receipt_enabled", true);
        addSampleArticles();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, error(500, e.toString()));
            }
        });
        server.start();
        push = new PushServer(this::openSession, this::onPacket);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() throws IOException {
        server.stop(0);
        push.stop();
    }

    /** The certificate of the live-connection endpoint, which clients are to trust. */
    public String getPushCertificatePem() {
        return push.getCertificatePem();
    }

    /** Whether the visitor has a live connection. */
    public boolean isConnected(String visitorWmsId) {
        return push.isConnected(visitorWmsId);
    }

    /** The operator's side of the network: drops the visitor's live connection. */
    public void dropConnection(String visitorWmsId) {
        push.drop(visitorWmsId);
    }

    /** The settings that registration gives each visitor, e.g. "read_receipt_enabled". */
    public synchronized Map<String, Object> getAppSettings() {
        return appSettings;
    }

    public synchronized Conversation getConversation(String acknowledgementKey) {
        return conversations.get(acknowledgementKey);
    }

    /** The acknowledgement keys of the conversations, oldest first. */
    public synchronized List<String> getConversationKeys() {
        return new ArrayList<>(conversations.keySet());
    }

    public synchronized List<Map<String, String>> getErrorLogs() {
        return new ArrayList<>(errorLogs);
    }

    /** The operator's side: adds a department, online ("available") or not. */
    public synchronized void addDepartment(String id, String name, boolean online) {
        Map<String, Object> department = new LinkedHashMap<>();
        department.put("id", id);
        department.put("name", name);
        department.put("status", online ? "available" : "offline");
        departments.add(department);
    }

    /**
     * The operator's side: the questions of the chat form, each {"key", "message", "type"} with
     * type "name", "email", "phone", "department" or "text".
     */
    public synchronized void setFormFields(List<Map<String, Object>> fields) {
        formFields.clear();
        formFields.addAll(fields);
    }

    /** The operator's side: "conversation" when the form's last question opens the conversation. */
    public synchronized void setFormType(String type) {
        formType = type;
    }

    /** The operator's side: a department's operators go online ("available") or offline. */
    public synchronized void setDepartmentOnline(String id, boolean online) {
        for (Map<String, Object> department : departments) {
            if (id.equals(department.get("id"))) {
                department.put("status", online ? "available" : "offline");
            }
        }
    }

    /** The visitor's answers to the chat form, by question key. */
    public synchronized Map<String, String> getFormAnswers(String visitorWmsId) {
        return formAnswers.getOrDefault(visitorWmsId, Collections.emptyMap());
    }

    /** The meta of the visitor's answers to the chat form (a widget's "value" and "extra"), by question key. */
    public synchronized Map<String, JsonObject> getFormMeta(String visitorWmsId) {
        return formMeta.getOrDefault(visitorWmsId, Collections.emptyMap());
    }

    /** The operator's side: closes a conversation, which then has to be started again. */
    public synchronized void closeConversation(String acknowledgementKey) {
        conversations.get(acknowledgementKey).status = "closed";
    }

    /** The operator's side: posts an operator message into the conversation of the chat. */
    public synchronized StoredMessage postOperatorMessage(String chatId, String operatorId, String operatorName, String text) {
        return post(chatId, operatorId, operatorName, "text", text, 2);
    }

    /** Stores the operator's message of the type and pushes it as the push type. */
    private StoredMessage post(String chatId, String operatorId, String operatorName, String type, String text, int mtype) {
        Conversation conversation = byChatId(chatId);
        StoredMessage message = new StoredMessage("op-" + ids.incrementAndGet(), type, text, operatorId, operatorName, now());
        conversation.messages.add(message);
        push.push(conversation.visitorWmsId, mtype, messageTable(conversation, message));
        return message;
    }

    /**
     * The operator's side: the operator picks up the waiting chat: joins it (push type 20,
     * "joinsupport") and the chat is in progress (its status 2, push type 11).
     */
    public synchronized void acceptChat(String chatId, String operatorId, String operatorName) {
        Conversation conversation = byChatId(chatId);
        conversation.status = "open";
        postChatEvent(chatId, "joinsupport", operatorId, operatorName);
        Map<String, Object> update = new LinkedHashMap<>();
        update.put("chid", chatId);
        update.put("status", 2);
        push.push(conversation.visitorWmsId, 11, update);
    }

    /**
     * The operator's side: transfers the chat to another operator (push type 20, "transchat"),
     * who writes the text that comes with the transfer (push type 16).
     */
    public synchronized StoredMessage transferChat(String chatId, String operatorId, String operatorName, String text) {
        postChatEvent(chatId, "transchat", operatorId, operatorName);
        return post(chatId, operatorId, operatorName, "text", text, 16);
    }

    /** The operator's side: asks the visitor to rate the chat (a feedback message, push type 2). */
    public synchronized StoredMessage requestFeedback(String chatId, String operatorId, String operatorName) {
        return post(chatId, operatorId, operatorName, "feedback", null, 2);
    }

    /** The operator's side: changes the text of a sent message (push type 21). */
    public synchronized void editMessage(String chatId, String messageId, String text) {
        Conversation conversation = byChatId(chatId);
        for (StoredMessage message : conversation.messages) {
            if (message.id.equals(messageId)) {
                message.text = text;
                push.push(conversation.visitorWmsId, 21, messageTable(conversation, message));
            }
        }
    }

    /** The bot's side: a bot message that shows after typingDelay seconds of typing (push type 110). */
    public synchronized StoredMessage postBotMessage(String chatId, String botId, String text, int typingDelay) {
        Conversation conversation = byChatId(chatId);
        StoredMessage message = new StoredMessage("bot-" + ids.incrementAndGet(), "text", text, botId, "Bot", now());
        conversation.messages.add(message);
        Map<String, Object> table = messageTable(conversation, message);
        table.put("isbot", true);
        table.put("meta", Collections.singletonMap("typingDelay", typingDelay));
        push.push(conversation.visitorWmsId, 110, table);
        return message;
    }

    /** The operator's side: the operator reads the visitor's messages (push type 104, one per message). */
    public synchronized void readVisitorMessages(String chatId) {
        Conversation conversation = byChatId(chatId);
        for (StoredMessage message : conversation.messages) {
            if (message.senderId != null && message.senderId.equals(conversation.visitorWmsId) && !message.read) {
                message.read = true;
                Map<String, Object> read = new LinkedHashMap<>();
                read.put("chid", conversation.chatId);
                read.put("msguid", message.id);
                push.push(conversation.visitorWmsId, 104, Collections.singletonMap("msg", read));
            }
        }
    }

    /**
     * The operator's side: an event of the conversation (push type 20), by its module: "missed",
     * "joinsupport", "transchat", "updatechatparticipant", … with the operator it concerns.
     */
    public synchronized StoredMessage postChatEvent(String chatId, String module, String operatorId, String operatorName) {
        if ("missed".equals(module)) {
            byChatId(chatId).status = "missed";
        }
        return pushEvent(chatId, module, operatorId, operatorName, 20);
    }

    /** The operator's side: the operator (null: the visitor) ends the conversation (push type 105). */
    public synchronized void endConversation(String chatId, String operatorId, String operatorName) {
        byChatId(chatId).status = "closed";
        pushEvent(chatId, "endchat", operatorId, operatorName, 105);
    }

    /** Stores an info message of the module, by the operator, and pushes it with the operator it concerns. */
    private StoredMessage pushEvent(String chatId, String module, String operatorId, String operatorName, int mtype) {
        Conversation conversation = byChatId(chatId);
        StoredMessage message = new StoredMessage("info-" + ids.incrementAndGet(), "info_message", null, operatorId, operatorName, now());
        message.module = module;
        conversation.messages.add(message);
        Map<String, Object> table = messageTable(conversation, message);
        table.put("module", module);
        if (operatorId != null) {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("id", operatorId);
            user.put("name", operatorName);
            table.put("operation_user", user);
            table.put("attenderemail", operatorId + "@operators");
        }
        push.push(conversation.visitorWmsId, mtype, table);
        return message;
    }

    /** A message as the live connection pushes it. */
    private Map<String, Object> messageTable(Conversation conversation, StoredMessage message) {
        Map<String, Object> table = new LinkedHashMap<>();
        table.put("chid", conversation.chatId);
        table.put("msguid", message.id);
        table.put("type", message.type);
        table.put("msg", message.text);
        table.put("sender", message.senderId);
        table.put("dname", message.senderName);
        table.put("time", String.valueOf(message.serverTime));
        return table;
    }

    /** A live session of the visitor with this anonymous id, continuing the given sid; null if unknown. */
    private synchronized Map<String, Object> openSession(Map<String, String> query) {
        for (Map<String, String> visitor : visitors.values()) {
            if (visitor.get("annonid").equals(query.get("anonid"))) {
                Map<String, Object> session = new LinkedHashMap<>();
                session.put("sid", visitor.get("sid"));
                session.put("xa", "xa-" + ids.incrementAndGet());
                session.put("t", String.valueOf(now()));
                session.put("zuid", visitor.get("wmsid"));
                session.put("accesskey", query.get("accesskey"));
                session.put("screenname", screenName);
                return session;
            }
        }
        return null;
    }

    /** A packet of a visitor: CHAT_IDS asks which of the given chats are open (answer: push type 30). */
    private synchronized void onPacket(String visitor, JsonObject packet) {
        if ("CHAT_IDS".equals(packet.get("type").getAsString())) {
            List<String> open = new ArrayList<>();
            String asked = packet.getAsJsonObject("data").get("chids").getAsString();
            for (Conversation conversation : conversations.values()) {
                if (conversation.visitorWmsId.equals(visitor) && !"closed".equals(conversation.status) && asked.contains(conversation.chatId)) {
                    open.add(conversation.chatId);
                }
            }
            push.push(visitor, 30, Collections.singletonMap("chids", open));
        }
    }

    /** The operator's side: gives an operator or bot a photo, a PNG square of one colour (0xRRGGBB). */
    public synchronized void setPhoto(String attenderId, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        photos.put(attenderId, png.toByteArray());
    }

    /**
     * The bot's side: posts a widget message (e.g. type "widget_input_name") with its meta, the
     * library's own JSON of Message.Meta, into the conversation of the chat.
     */
    public synchronized StoredMessage postWidgetMessage(String chatId, String botId, String type, String text, JsonObject meta) {
        StoredMessage message = new StoredMessage("op-" + ids.incrementAndGet(), type, text, botId, "Bot", now());
        message.meta = meta;
        byChatId(chatId).messages.add(message);
        return message;
    }

    /**
     * The operator's side: posts a file into the conversation of the chat, as a message of the
     * type ("image", "video", "audio" or "file"). Its id is a number, as the library names the
     * downloaded file by it.
     */
    public synchronized StoredMessage postOperatorFile(String chatId, String operatorId, String operatorName, String type,
                                                       String fileName, String mimeType, byte[] content) {
        long time = now();
        StoredMessage message = new StoredMessage(String.valueOf(time), type, null, operatorId, operatorName, time);
        message.attachment = storeFile(fileName, mimeType, content);
        byChatId(chatId).messages.add(message);
        return message;
    }

    /** For tests: while unavailable, every call fails with 503. */
    public synchronized void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, byte[]> uploads = new LinkedHashMap<>();
        Map<String, String> params = params(exchange, uploads);
        String prefix = "/visitor/v2/" + screenName;
        Matcher m;
        if (unavailable) {
            send(exchange, 503, error(503, "The server is unavailable"));
        } else if (path.equals("/visitor/v2/register")) {
            register(exchange);
        } else if (!path.startsWith(prefix + "/") && !path.startsWith("/" + screenName + "/")) {
            send(exchange, 404, error(404, "Unknown portal"));
        } else if (path.equals(prefix + "/conversations")) {
            startConversation(exchange, params);
        } else if (path.equals(prefix + "/conversations/leavemessage")) {
            leaveMessage(exchange, params);
        } else if ((m = match(prefix + "/conversations/([^/]+)/join", path)) != null) {
            join(exchange, m.group(1), params);
        } else if ((m = match(prefix + "/conversations/([^/]+)/end", path)) != null) {
            end(exchange, m.group(1), params);
        } else if ((m = match(prefix + "/conversations/([^/]+)/messages", path)) != null) {
            if ("GET".equals(exchange.getRequestMethod())) {
                getMessages(exchange, m.group(1), params);
            } else {
                sendMessage(exchange, m.group(1), params, uploads.get("file"));
            }
        } else if ((m = match(prefix + "/conversations/([^/]+)/download", path)) != null) {
            download(exchange, m.group(1), params);
        } else if (path.equals(prefix + "/messages")) {
            getAllMessages(exchange, params);
        } else if ((m = match(prefix + "/chats/([^/]+)/messages/([^/]+)/read", path)) != null) {
            readMessage(exchange, m.group(1), m.group(2));
        } else if ((m = match(prefix + "/chats/([^/]+)/feedback", path)) != null) {
            rate(exchange, m.group(1), params);
        } else if ((m = match(prefix + "/apps/([^/]+)/presence", path)) != null) {
            presence(exchange);
        } else if (path.equals("/" + screenName + "/fetchvisitorconfigurations.ls")) {
            formConfiguration(exchange, params);
        } else if (path.equals("/" + screenName + "/sendmessage.ls")) {
            formMessage(exchange, params);
        } else if (path.equals(prefix + "/errorlogs")) {
            Map<String, String> log = new LinkedHashMap<>(params);
            errorLogs.add(log);
            send(exchange, 200, ok(null, false));
        } else if ((m = match(prefix + "/(operators|bots)/([^/]+)/photo", path)) != null && photos.containsKey(m.group(2))) {
            sendPng(exchange, photos.get(m.group(2)));
        } else if (path.equals(prefix + "/articles")) {
            send(exchange, 200, ok(articlesJson(articlesIn(params.get("category_id")), false), false));
        } else if (path.equals(prefix + "/categories")) {
            send(exchange, 200, ok(categoriesJson(params.get("parent_category_id")), false));
        } else if (path.equals(prefix + "/articles/recent")) {
            recentArticles(exchange, params);
        } else if (path.equals(prefix + "/articles/search")) {
            searchArticles(exchange, params);
        } else if ((m = match(prefix + "/articles/([^/]+)(/view|/related)?", path)) != null) {
            article(exchange, m.group(1), m.group(2), params);
        } else {
            send(exchange, 404, error(404, "Unknown call " + path));
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        String appKey = exchange.getRequestHeaders().getFirst("x-appkey");
        String accessKey = exchange.getRequestHeaders().getFirst("x-accesskey");
        if (isEmpty(appKey) || isEmpty(accessKey)) {
            send(exchange, 401, error(MISSING_PARAMETER, "The app key and access key are required"));
            return;
        }
        int n = ids.incrementAndGet();
        Map<String, String> visitor = new LinkedHashMap<>();
        visitor.put("visitorid", "visitor-" + n);
        visitor.put("wmsid", "wms-" + n);
        visitor.put("annonid", "anon-" + n);
        visitor.put("sid", "session-" + n);
        visitor.put("zldt", "token-" + n);
        visitors.put(visitor.get("wmsid"), visitor);
        JsonObject data = gson.toJsonTree(visitor).getAsJsonObject();
        data.addProperty("screenname", screenName);
        data.addProperty("appid", "app-" + appKey.hashCode());
        data.add("settings", gson.toJsonTree(appSettings));
        data.addProperty("wms_server_url", push.getAddress());
        Map<String, Object> channel = new LinkedHashMap<>();
        // An app without departments has no departments entry in its channel.
        if (!departments.isEmpty()) channel.put("departments", departments);
        data.addProperty("android_channel", gson.toJson(channel));
        send(exchange, 200, ok(data, false));
    }

    private void startConversation(HttpExchange exchange, Map<String, String> params) throws IOException {
        String key = params.get("acknowledgement_key");
        String missing = firstMissing(params, "app_id", "visitor_id", "question", "acknowledgement_key", "message_id");
        if (missing != null) {
            send(exchange, 400, error(MISSING_PARAMETER, missing + " is required"));
            return;
        }
        if (!visitors.containsKey(params.get("visitor_id"))) {
            send(exchange, 404, error(UNKNOWN_CONVERSATION, "Unknown visitor"));
            return;
        }
        Conversation conversation = newConversation(key, params.get("visitor_id"));
        conversation.departmentId = isEmpty(params.get("department_id")) ? formDepartment(params.get("visitor_id")) : params.get("department_id");
        conversation.queuePosition = (int) conversations.values().stream().filter(c -> "waiting".equals(c.status)).count();
        conversation.messages.add(new StoredMessage(params.get("message_id"), "question", params.get("question"),
                params.get("visitor_id"), params.get("name"), now()));
        JsonObject data = conversationJson(conversation);
        data.addProperty("startTime", now());
        data.addProperty("queueType", "chat");
        data.addProperty("currentPosition", conversation.queuePosition);
        send(exchange, 200, ok(data, false));
    }

    /** The department that the visitor picked in the chat form (the id its answer carries), or null. */
    private String formDepartment(String visitor) {
        for (Map<String, Object> field : formFields) {
            JsonObject meta = getFormMeta(visitor).get((String) field.get("key"));
            if ("department".equals(field.get("type")) && meta != null && meta.has("extra")) {
                return meta.get("extra").getAsString();
            }
        }
        return null;
    }

    private void leaveMessage(HttpExchange exchange, Map<String, String> params) throws IOException {
        String missing = firstMissing(params, "message_id", "visitor_id", "acknowledgement_key");
        if (missing != null) {
            send(exchange, 400, error(MISSING_PARAMETER, missing + " is required"));
            return;
        }
        Conversation conversation = conversations.get(params.get("acknowledgement_key"));
        if (conversation != null && "closed".equals(conversation.status)) {
            send(exchange, 409, error(CONVERSATION_CLOSED, "The conversation was closed; start it again"));
            return;
        }
        if (conversation == null) {
            conversation = newConversation(params.get("acknowledgement_key"), params.get("visitor_id"));
        }
        conversation.status = "missed";
        conversation.leftMessages.add(params.get("question"));
        send(exchange, 200, ok(conversationJson(conversation), false));
    }

    private void join(HttpExchange exchange, String conversationId, Map<String, String> params) throws IOException {
        Conversation conversation = byId(conversationId);
        if (conversation == null) {
            send(exchange, 404, error(UNKNOWN_CONVERSATION, "Unknown conversation " + conversationId));
        } else if (isEmpty(params.get("session_id"))) {
            send(exchange, 400, error(MISSING_PARAMETER, "session_id is required"));
        } else {
            conversation.joinedSessions.add(params.get("session_id"));
            send(exchange, 200, ok(null, false));
        }
    }

    /** The visitor ends the conversation: it is closed, and the end is pushed as the operator's end is. */
    private void end(HttpExchange exchange, String conversationId, Map<String, String> params) throws IOException {
        Conversation conversation = byId(conversationId);
        if (conversation == null || !conversation.visitorWmsId.equals(params.get("visitor_id"))) {
            send(exchange, 404, error(UNKNOWN_CONVERSATION, "Unknown conversation " + conversationId));
        } else {
            endConversation(conversation.chatId, null, null);
            send(exchange, 200, ok(null, false));
        }
    }

    private void sendMessage(HttpExchange exchange, String conversationId, Map<String, String> params, byte[] file) throws IOException {
        Conversation conversation = byId(conversationId);
        if (conversation == null) {
            send(exchange, 404, error(UNKNOWN_CONVERSATION, "Unknown conversation " + conversationId));
        } else if ("closed".equals(conversation.status) || "missed".equals(conversation.status)) {
            send(exchange, 409, error(CONVERSATION_CLOSED, "The conversation was closed"));
        } else if (isEmpty(params.get("message_id"))) {
            send(exchange, 400, error(MISSING_PARAMETER, "message_id is required"));
        } else {
            // A message with a file is of the file's kind ("image", "file", …), which file_type names.
            String type = file == null ? "text" : params.getOrDefault("file_type", "file").toLowerCase();
            StoredMessage message = new StoredMessage(params.get("message_id"), type, params.get("text"),
                    conversation.visitorWmsId, params.get("name"), now());
            if (file != null) {
                message.attachment = storeFile(params.get("file_name"), params.get("mime_type"), file);
            }
            conversation.messages.add(message);
            send(exchange, 200, ok(null, false));
        }
    }

    private void getMessages(HttpExchange exchange, String conversationId, Map<String, String> params) throws IOException {
        Conversation conversation = byId(conversationId);
        if (conversation == null) {
            send(exchange, 404, error(UNKNOWN_CONVERSATION, "Unknown conversation " + conversationId));
            return;
        }
        long from = Long.parseLong(params.getOrDefault("from_time", "0"));
        long to = Long.parseLong(params.getOrDefault("to_time", String.valueOf(Long.MAX_VALUE)));
        int limit = Integer.parseInt(params.getOrDefault("limit", "99"));
        List<StoredMessage> selected = new ArrayList<>();
        for (StoredMessage message : conversation.messages) {
            if (message.serverTime >= from && message.serverTime <= to) {
                selected.add(message);
            }
        }
        // The newest messages of the range, oldest first.
        boolean more = selected.size() > limit;
        List<StoredMessage> page = selected.subList(Math.max(0, selected.size() - limit), selected.size());
        send(exchange, 200, ok(messagesJson(page), more));
    }

    private void getAllMessages(HttpExchange exchange, Map<String, String> params) throws IOException {
        String wmsId = null;
        for (Map<String, String> visitor : visitors.values()) {
            if (visitor.get("zldt").equals(params.get("zldt"))) {
                wmsId = visitor.get("wmsid");
            }
        }
        if (wmsId == null) {
            send(exchange, 401, error(MISSING_PARAMETER, "Unknown token"));
            return;
        }
        List<StoredMessage> all = new ArrayList<>();
        for (Conversation conversation : conversations.values()) {
            if (conversation.visitorWmsId.equals(wmsId)) {
                all.addAll(conversation.messages);
            }
        }
        send(exchange, 200, ok(messagesJson(all), false));
    }

    private void readMessage(HttpExchange exchange, String chatId, String messageId) throws IOException {
        Conversation conversation = byChatId(chatId);
        StoredMessage message = null;
        for (StoredMessage candidate : conversation == null ? Collections.<StoredMessage>emptyList() : conversation.messages) {
            if (candidate.id.equals(messageId)) {
                message = candidate;
            }
        }
        if (message == null) {
            send(exchange, 404, error(UNKNOWN_CONVERSATION, "Unknown message " + messageId));
        } else {
            message.read = true;
            send(exchange, 200, ok(null, false));
        }
    }

    /** The visitor's rating of the chat (1 to 3) and its comment. */
    private void rate(HttpExchange exchange, String chatId, Map<String, String> params) throws IOException {
        Conversation conversation = byChatId(chatId);
        int rating = params.get("rating") == null || !params.get("rating").matches("[123]") ? 0 : Integer.parseInt(params.get("rating"));
        if (conversation == null) {
            send(exchange, 404, error(UNKNOWN_CONVERSATION, "Unknown chat " + chatId));
        } else if (rating == 0) {
            send(exchange, 400, error(MISSING_PARAMETER, "rating is required"));
        } else {
            conversation.rating = rating;
            conversation.feedback = params.get("feedback");
            send(exchange, 200, ok(null, false));
        }
    }

    /** The file of a message of the conversation, by the url of its attachment. */
    private void download(HttpExchange exchange, String conversationId, Map<String, String> params) throws IOException {
        Conversation conversation = byId(conversationId);
        Attachment attachment = null;
        for (StoredMessage message : conversation == null ? Collections.<StoredMessage>emptyList() : conversation.messages) {
            if (message.attachment != null && message.attachment.url.equals(params.get("url"))) {
                attachment = message.attachment;
            }
        }
        if (attachment == null) {
            send(exchange, 404, error(UNKNOWN_CONVERSATION, "Unknown file " + params.get("url")));
            return;
        }
        byte[] content = files.get(attachment.url);
        exchange.getResponseHeaders().set("Content-Type", attachment.type);
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private Attachment storeFile(String fileName, String mimeType, byte[] content) {
        String url = "file-" + ids.incrementAndGet();
        files.put(url, content);
        return new Attachment(blurPreview(content), fileName, content.length, mimeType, url);
    }

    /** An image's copy at most 16 pixels wide or high, as Base64 PNG; null for what is no image. */
    private static String blurPreview(byte[] content) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
            if (image == null) {
                return null;
            }
            double scale = Math.min(1.0, 16.0 / Math.max(image.getWidth(), image.getHeight()));
            int width = Math.max(1, (int) (image.getWidth() * scale));
            int height = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = small.createGraphics();
            graphics.drawImage(image, 0, 0, width, height, null);
            graphics.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(small, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }

    /** Each department's status and queue: the waiting conversations, and those before a new one. */
    private void presence(HttpExchange exchange) throws IOException {
        int waiting = (int) conversations.values().stream().filter(c -> "waiting".equals(c.status)).count();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> department : departments) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", department.get("id"));
            entry.put("status", department.get("status"));
            entry.put("current_queue_size", waiting);
            entry.put("queue_size", waiting + 1);
            list.add(entry);
        }
        send(exchange, 200, ok(Collections.singletonMap("departments", list), false));
    }

    /**
     * The chat form of the visitor, [{"objString": {"form": {"type", "fields"}}}] ({} without
     * questions); clear_context starts the visitor's form flow over.
     */
    private void formConfiguration(HttpExchange exchange, Map<String, String> params) throws IOException {
        String visitor = params.get("avuid");
        if (!visitors.containsKey(visitor) || isEmpty(params.get("lsid"))) {
            send(exchange, 404, error(MISSING_PARAMETER, "Unknown visitor or no session"));
            return;
        }
        if ("true".equals(params.get("clear_context"))) {
            formProgress.remove(visitor);
        }
        Map<String, Object> form = new LinkedHashMap<>();
        if (!formFields.isEmpty()) {
            form.put("type", formType);
            form.put("fields", formFields);
        }
        JsonObject entry = new JsonObject();
        entry.add("objString", gson.toJsonTree(Collections.singletonMap("form", form)));
        JsonArray reply = new JsonArray();
        reply.add(entry);
        send(exchange, 200, reply);
    }

    /**
     * A visitor's message in the form flow: the first one opens the form, each later one answers
     * the current question; the reply is the next question, or "context_completed" after the last.
     */
    private void formMessage(HttpExchange exchange, Map<String, String> params) throws IOException {
        String visitor = params.get("avuid");
        if (!visitors.containsKey(visitor) || params.get("msg") == null) {
            send(exchange, 404, error(MISSING_PARAMETER, "Unknown visitor or no message"));
            return;
        }
        Integer index = formProgress.get(visitor);
        if (index != null && index < formFields.size()) {
            String key = (String) formFields.get(index).get("key");
            formAnswers.computeIfAbsent(visitor, v -> new LinkedHashMap<>()).put(key, params.get("msg"));
            if (params.get("meta") != null) {
                formMeta.computeIfAbsent(visitor, v -> new LinkedHashMap<>()).put(key, JsonParser.parseString(params.get("meta")).getAsJsonObject());
            }
        }
        int next = index == null ? 0 : index + 1;
        JsonObject entry = new JsonObject();
        if (next < formFields.size()) {
            formProgress.put(visitor, next);
            Map<String, Object> field = formFields.get(next);
            JsonObject question = gson.toJsonTree(field).getAsJsonObject();
            question.addProperty("sender_name", "Form");
            question.addProperty("mtime", now());
            JsonObject formData = new JsonObject();
            formData.addProperty("type", (String) field.get("type"));
            if ("department".equals(field.get("type"))) {
                formData.add("department_field", new JsonObject());
            }
            question.add("form_data", formData);
            entry.add("objString", question);
        } else {
            formProgress.remove(visitor);
            entry.addProperty("objString", "context_completed");
        }
        JsonArray reply = new JsonArray();
        reply.add(entry);
        send(exchange, 200, reply);
    }

    /** The operator's side: adds a category of help articles (parentId null: at the top level). */
    public synchronized void addCategory(String id, String title, String parentId) {
        categories.put(id, new StoredCategory(id, title, parentId));
    }

    /** The operator's side: adds a help article (categoryId null: at the top level). */
    public synchronized void addArticle(String id, String title, String content, String categoryId, int viewed) {
        articles.put(id, new StoredArticle(id, title, content, categoryId, viewed));
    }

    public synchronized StoredArticle getArticle(String id) {
        return articles.get(id);
    }

    /** The articles the server starts with: two top-level categories, one sub-category, six articles. */
    private void addSampleArticles() {
        addCategory("orders", "Orders", null);
        addCategory("returns", "Returns", "orders");
        addCategory("account", "Account", null);
        addArticle("track-order", "Track your order", "Open Orders and tap the order to see where it is.", "orders", 12);
        addArticle("change-address", "Change the delivery address", "Until the order ships, edit its address under Orders.", "orders", 3);
        addArticle("return-item", "Return an item", "Choose the item under Orders, then Return, and print the label.", "returns", 7);
        addArticle("reset-password", "Reset your password", "Tap Forgot password on the sign-in screen and follow the e-mail.", "account", 1);
        addArticle("contact-us", "Contact us", "Start a chat from this app at any time.", null, 0);
        addArticle("opening-hours", "Opening hours", "Our team answers chats from 8 am to 8 pm.", null, 5);
    }

    /** One article (no suffix), a view of it ("/view", counted for the visitor) or its related articles ("/related"). */
    private void article(HttpExchange exchange, String id, String action, Map<String, String> params) throws IOException {
        StoredArticle article = articles.get(id);
        if (article == null) {
            send(exchange, 404, error(UNKNOWN_ARTICLE, "Unknown article " + id));
        } else if ("/view".equals(action)) {
            String visitor = params.get("visitor_id");
            if (isEmpty(visitor)) {
                send(exchange, 400, error(MISSING_PARAMETER, "visitor_id is required"));
                return;
            }
            article.viewed++;
            List<String> viewed = recentlyViewed.computeIfAbsent(visitor, v -> new ArrayList<>());
            viewed.remove(id);
            viewed.add(0, id);
            send(exchange, 200, ok(articleJson(article, true), false));
        } else if ("/related".equals(action)) {
            // The other articles of its category, the most viewed first.
            List<StoredArticle> related = articlesIn(article.categoryId);
            related.remove(article);
            related.sort((a, b) -> b.viewed - a.viewed);
            send(exchange, 200, ok(articlesJson(related.subList(0, Math.min(3, related.size())), false), false));
        } else {
            send(exchange, 200, ok(articleJson(article, true), false));
        }
    }

    private void recentArticles(HttpExchange exchange, Map<String, String> params) throws IOException {
        String visitor = params.get("visitor_id");
        if (isEmpty(visitor)) {
            send(exchange, 400, error(MISSING_PARAMETER, "visitor_id is required"));
            return;
        }
        List<StoredArticle> recent = new ArrayList<>();
        for (String id : recentlyViewed.getOrDefault(visitor, Collections.emptyList())) {
            recent.add(articles.get(id));
        }
        send(exchange, 200, ok(articlesJson(recent.subList(0, Math.min(5, recent.size())), false), false));
    }

    /** Articles whose title or text holds the query (any case), within the category's tree when given. */
    private void searchArticles(HttpExchange exchange, Map<String, String> params) throws IOException {
        String query = params.getOrDefault("query", "").trim().toLowerCase();
        String categoryId = params.get("category_id");
        List<StoredArticle> found = new ArrayList<>();
        for (StoredArticle article : query.isEmpty() ? Collections.<StoredArticle>emptyList() : articles.values()) {
            boolean matches = article.title.toLowerCase().contains(query) || (article.content != null && article.content.toLowerCase().contains(query));
            if (matches && (isEmpty(categoryId) || inTree(article.categoryId, categoryId))) {
                found.add(article);
            }
        }
        send(exchange, 200, ok(articlesJson(found, false), false));
    }

    /** Whether the category is the root category or one below it. */
    private boolean inTree(String categoryId, String rootId) {
        for (String id = categoryId; id != null; id = categories.get(id).parentId) {
            if (id.equals(rootId)) {
                return true;
            }
        }
        return false;
    }

    private List<StoredArticle> articlesIn(String categoryId) {
        List<StoredArticle> found = new ArrayList<>();
        for (StoredArticle article : articles.values()) {
            if (java.util.Objects.equals(article.categoryId, isEmpty(categoryId) ? null : categoryId)) {
                found.add(article);
            }
        }
        return found;
    }

    private JsonObject articleJson(StoredArticle article, boolean withContent) {
        JsonObject json = new JsonObject();
        json.addProperty("id", article.id);
        json.addProperty("title", article.title);
        if (withContent) {
            json.addProperty("content", article.content);
        }
        json.addProperty("categoryId", article.categoryId);
        JsonObject stats = new JsonObject();
        stats.addProperty("viewed", article.viewed);
        json.add("stats", stats);
        return json;
    }

    private JsonArray articlesJson(List<StoredArticle> list, boolean withContent) {
        JsonArray array = new JsonArray();
        for (StoredArticle article : list) {
            array.add(articleJson(article, withContent));
        }
        return array;
    }

    /** The categories under the parent (top level without one), with their counts. */
    private JsonArray categoriesJson(String parentId) {
        JsonArray array = new JsonArray();
        for (StoredCategory category : categories.values()) {
            if (java.util.Objects.equals(category.parentId, isEmpty(parentId) ? null : parentId)) {
                int subCategories = 0;
                for (StoredCategory other : categories.values()) {
                    subCategories += category.id.equals(other.parentId) ? 1 : 0;
                }
                JsonObject json = new JsonObject();
                json.addProperty("id", category.id);
                json.addProperty("title", category.title);
                json.addProperty("parentCategoryId", category.parentId);
                json.addProperty("articlesCount", articlesIn(category.id).size());
                json.addProperty("subCategoriesCount", subCategories);
                array.add(json);
            }
        }
        return array;
    }

    /** The server's clock: never the same time twice, so messages keep their order. */
    private synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private Conversation newConversation(String acknowledgementKey, String visitorWmsId) {
        int n = ids.incrementAndGet();
        Conversation conversation = new Conversation(acknowledgementKey, "conv-" + n, "chat-" + n, "wmschat-" + n, visitorWmsId);
        conversations.put(acknowledgementKey, conversation);
        return conversation;
    }

    private Conversation byId(String id) {
        for (Conversation conversation : conversations.values()) {
            if (conversation.id.equals(id)) {
                return conversation;
            }
        }
        return null;
    }

    private Conversation byChatId(String chatId) {
        for (Conversation conversation : conversations.values()) {
            if (conversation.chatId.equals(chatId)) {
                return conversation;
            }
        }
        return null;
    }

    private JsonObject conversationJson(Conversation conversation) {
        JsonObject json = new JsonObject();
        json.addProperty("acknowledgementKey", conversation.acknowledgementKey);
        json.addProperty("id", conversation.id);
        json.addProperty("chatId", conversation.chatId);
        json.addProperty("wmsChatId", conversation.wmsChatId);
        if (conversation.departmentId != null) {
            JsonObject department = new JsonObject();
            department.addProperty("id", conversation.departmentId);
            json.add("department", department);
        }
        return json;
    }

    private JsonArray messagesJson(List<StoredMessage> messages) {
        JsonArray array = new JsonArray();
        for (StoredMessage message : messages) {
            JsonObject json = new JsonObject();
            json.addProperty("id", message.id);
            json.addProperty("type", message.type);
            JsonObject body = new JsonObject();
            body.addProperty("text", message.text);
            if (message.module != null) {
                body.addProperty("action", message.module.toUpperCase());
                JsonObject user = new JsonObject();
                user.addProperty("id", message.senderId);
                user.addProperty("name", message.senderName);
                body.add("operationUser", user);
            }
            json.add("message", body);
            JsonObject sender = new JsonObject();
            sender.addProperty("id", message.senderId);
            sender.addProperty("name", message.senderName);
            json.add("sender", sender);
            json.addProperty("serverTime", message.serverTime);
            if (message.meta != null) {
                json.add("meta", message.meta);
            }
            if (message.attachment != null) {
                json.add("attachment", gson.toJsonTree(message.attachment));
            }
            array.add(json);
        }
        return array;
    }

    private static Matcher match(String regex, String path) {
        Matcher matcher = Pattern.compile(regex).matcher(path);
        return matcher.matches() ? matcher : null;
    }

    private static String firstMissing(Map<String, String> params, String... names) {
        for (String name : names) {
            if (isEmpty(params.get(name))) {
                return name;
            }
        }
        return null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private JsonObject ok(Object data, boolean more) {
        JsonObject json = new JsonObject();
        json.add("data", gson.toJsonTree(data));
        json.addProperty("more_data_available", more);
        return json;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        return json;
    }

    /** The query's and the form's parameters; the files of a multipart form go into files, by field name. */
    private static Map<String, String> params(HttpExchange exchange, Map<String, byte[]> files) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = read(exchange.getRequestBody());
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), params);
        } else if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()), params, files);
        }
        return params;
    }

    /** Parts are "--boundary\r\n" headers "\r\n\r\n" content "\r\n", the last followed by "--boundary--". */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        // ISO-8859-1 maps each byte to one char, so a file's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String content = part.substring(headersEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, headersEnd).contains("filename=")) {
                files.put(name.group(1), bytes);
            } else {
                params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendPng(HttpExchange exchange, byte[] png) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }
}
