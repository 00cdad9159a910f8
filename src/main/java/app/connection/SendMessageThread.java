/*
 * Sends one visitor message to the sendmessage.ls endpoint on a background thread and applies the
 * reply to the local chat. A 200 reply marks the message Sent, updates the chat's last message
 * time, unread count and last message, and saves the conversation. The reply's objString then
 * decides what comes next: the string context_completed ends the form flow, possibly assigning the
 * first department. A Hashtable without errorMessage becomes the next FormField, which is stored
 * in SessionState and, when it carries form data, may be added to the conversation as a form
 * prompt. Listener callbacks are posted to the main handler.
 */
package app.connection;

import common.StringUtils;

import app.providers.MessagesUtil;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.models.Department;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.provider.DatabaseUtility;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.SessionState;
import com.zoho.livechat.android.utils.DepartmentUtil;

import conversations.ConversationsUtil;

import json.JsonUtils;

import form.FormField;

import common.TimeUtils;

import server.ServerUrls;

import listeners.ChatEventListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

public class SendMessageThread extends Thread {

    private SalesIQChat chat;
    private String msg;
    private String messageId;
    private String userId;
    /**
     * Optional. Callbacks are posted only when a listener has been set.
     */
    private ChatEventListener listener;
    /**
     * Optional. Serialized to JSON and sent as the meta query parameter.
     */
    private Hashtable meta;

    public SendMessageThread(SalesIQChat chat, String userId, String msg, String messageId) {
        this.chat = chat;
        this.userId = userId;
        this.msg = msg;
        this.messageId = messageId;
    }

    /**
     * The listener and meta are read inside run, so set them before start().
     */
    public void setListener(ChatEventListener listener) {
        this.listener = listener;
    }

    public void setMeta(Hashtable meta) {
        this.meta = meta;
    }

    @Override
    public void run() {

        // If userId or msg is null, no request is made and the message status is left unchanged.
        if (userId != null && msg != null) {

            try {

                // The message and meta are URL-encoded as UTF-8 query parameters. No body is
                // written, so HttpURLConnection sends its default GET when getResponseCode runs.
                String postUrl = ServerUrls.getBaseUrl() + "/" + LiveChatUtil.getScreenName() + "/sendmessage.ls?avuid=" + userId + "&msg=" + URLEncoder.encode(msg, "UTF-8");

                if (meta != null) {
                    postUrl = postUrl + "&meta=" + URLEncoder.encode(JsonUtils.toJson(meta), "UTF-8");
                }

                LiveChatUtil.log("Form: SendMessage.ls url: " + postUrl);

                HttpURLConnection conn = (HttpURLConnection) new URL(postUrl).openConnection();
                conn = LiveChatUtil.getCommonHeaders(conn);

                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);

                int responseCode = conn.getResponseCode();
                LiveChatUtil.log("Form: SendMessage.ls | code : " + responseCode);

                // Any status other than 200 marks the message Failure, and so does a thrown exception
                // (no connection, a timeout or a reply that can't be read).
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    // The message is marked Sent before the body is read. A later read or parse
                    // exception lands in the catch block and changes the status to Failure.
                    MessagesUtil.updateMessageStatus(chat.getChid(), messageId, Message.Status.Sent);

                    String response = StringUtils.readStream(conn.getInputStream());
                    // The reply is a JSON array; the first element's objString is either a String
                    // or a Hashtable.
                    ArrayList list = (ArrayList) JsonUtils.parse(response);

                    Hashtable ht = (Hashtable) list.get(0);

                    Object res = ht.get("objString");

                    // String replies skip the time and unread updates, which apply only to
                    // Hashtable replies.
                    if (res instanceof String) {
                    } else {
                        Hashtable result = (Hashtable) res;
                        if (result.containsKey("mtime")) {
                            if (chat != null) {
                                chat.setLastmsgtime(LiveChatUtil.getLong(result.get("mtime")));
                            }
                        }
                        if (chat != null) {
                            // Incremented once for each Hashtable reply.
                            chat.setUnreadCount(chat.getUnreadCount() + 1);
                        }
                    }

                    if (chat != null) {
                        chat.setLastMessage(MessagesUtil.getLastMessage(chat.getConvID(), chat.getChid()));
                    }

                    DatabaseUtility syncProvider = DatabaseUtility.INSTANCE;
                    // The conversation is saved for both reply kinds, before the reply is
                    // interpreted further.
                    syncProvider.syncConversation(chat);

                    if (res instanceof String) {

                        String str = "" + res;
                        // Any other string reply does nothing beyond the save above.
                        if ("context_completed".equalsIgnoreCase(str)) {

                            // A chat with no department gets the first entry from
                            // getDepartments(false, null), or stays unassigned if that list is
                            // empty. When a department is already set, the pending next form field
                            // is cleared instead.
                            if (chat != null && chat.getDeptid() == null) {
                                ArrayList<Department> departments = DepartmentUtil.getDepartments(false, null);
                                if (departments.size() > 0) {
                                    Department department = departments.get(0);
                                    chat.setDeptid(department.getId());
                                    chat.setDepartmentName(department.getName());

                                    syncProvider.syncConversation(chat);
                                }
                            } else {
                                SessionState.setNextField(null);
                            }

                            // The completed flag is set before the listener is notified on the
                            // main handler.
                            LiveChatUtil.setFormContextCompleted();
                            ZohoLiveChat.getApplicationManager().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onFormContextCompleted(chat.getChid());
                                    }
                                }
                            });
                        }

                    } else {
                        Hashtable result = (Hashtable) res;
                        // A reply containing errorMessage produces no form field, no prompt
                        // message and no status change.
                        boolean isError = result.containsKey("errorMessage");

                        if (!isError) {
                            FormField formField = new FormField((Hashtable) res);
                            // A blank prompt text that has form data is replaced by the resource
                            // string for its id, or by "" when there is no id.
                            if (formField.getFormData() != null && formField.getMessage().trim().length() == 0) {
                                String message = "";
                                if (formField.getMessageResId() != null) {
                                    message = MobilistenInitProvider.getApplication().getString(formField.getMessageResId());
                                }
                                formField.setMessage(message);
                            }
                            // The next field is stored even when it has no form data, in which
                            // case no prompt message is created.
                            SessionState.setNextField(formField);
                            LiveChatUtil.log("Form: SendMessage.ls resp: " + formField.toString());

                            String senderName = null;
                            String senderId = null;
                            boolean isBotAttender = false;

                            // In status 5 the chat's attender supplies the sender. Missing values
                            // fall back to "form_sender" for the id, and to the form's sender name
                            // and then the f1 string resource for the name.
                            if (chat.getStatus() == 5) {
                                senderName = chat.getAttenderName();
                                isBotAttender = chat.isBotAttender();
                                senderId = chat.getAttenderid();
                            }

                            if (senderId == null || senderId.trim().isEmpty()) {
                                senderId = "form_sender";
                            }

                            if (senderName == null || senderName.trim().isEmpty()) {
                                senderName = formField.getSenderName();
                            }

                            if (senderName == null || senderName.trim().isEmpty()) {
                                senderName = MobilistenInitProvider.getApplication().getString(R.string.f1);
                            }

                            long ts = TimeUtils.getCurrentTime() + 1;

                            if (formField.getFormData() != null) {

                                Message message = null;
                                Message.Meta metaData = null;

                                if (formField.getFormData().getDepartmentField() != null) {
                                    // The boolean argument is true for chat status 5 or 6 and
                                    // false otherwise.
                                    ArrayList<Department> departments = DepartmentUtil.getDepartments(chat.getStatus() == 5 || chat.getStatus() == 6, null);

                                    // A chat that already names a department looks for a
                                    // case-insensitive match and notifies the listener for the
                                    // first one found; no prompt message is created. Without a
                                    // match nothing happens.
                                    if (chat != null && chat.getDepartmentName() != null) {
                                        for (int j = 0; j < departments.size(); j++) {
                                            Department department1 = departments.get(j);
                                            if (department1.getName().equalsIgnoreCase(chat.getDepartmentName())) {
                                                ZohoLiveChat.getApplicationManager().getMainHandler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (listener != null) {
                                                            listener.onDepartmentSelected(department1, chat.getChid());
                                                        }
                                                    }
                                                });
                                                break;
                                            }
                                        }
                                    } else {
                                        // With several departments, a form prompt lets the visitor
                                        // choose one. With exactly one, it is assigned and saved
                                        // without asking. With none, nothing is done.
                                        if (departments.size() > 1) {
                                            message = MessagesUtil.createMessage(chat, formField.getMessage(), ts, senderId, senderName, null, Message.MessageType.Text,
                                                    Message.Status.Sent, formField.getMessageResId());
                                            message = Message.setBotAttender(message, isBotAttender);
                                            metaData = MessagesUtil.createFormMeta(formField.getFormData());
                                            metaData = Message.Meta.setAsForm(metaData, true);
                                        } else if (departments.size() == 1) {
                                            Department department = departments.get(0);
                                            chat.setDeptid(department.getId());
                                            chat.setDepartmentName(department.getName());
                                            syncProvider.syncConversation(chat);
                                            ZohoLiveChat.getApplicationManager().getMainHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (listener != null) {
                                                        listener.onDepartmentSelected(department, chat.getChid());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // For a form without a department field a prompt is always
                                    // created. The form meta is attached only when createFormMeta
                                    // returns non-null.
                                    message = MessagesUtil.createMessage(chat, formField.getMessage(), ts, senderId, senderName, "", Message.MessageType.Text,
                                            Message.Status.Sent, formField.getMessageResId());
                                    message = Message.setBotAttender(message, isBotAttender);

                                    metaData = MessagesUtil.createFormMeta(formField.getFormData());
                                    if (metaData != null) {
                                        metaData = Message.Meta.setAsForm(metaData, true);
                                    }
                                }

                                // message stays null when a department was matched or assigned
                                // automatically, so nothing is saved in those cases.
                                if (message != null) {
                                    if (metaData != null) {
                                        message = Message.addMeta(message, metaData);
                                    }
                                    MessagesUtil.saveMessage(message, true);
                                    // The chat is refreshed after the save so that the new prompt
                                    // is picked up.
                                    ConversationsUtil.refreshChat(chat.getChid());
                                }
                            }

                        }

                    }
                } else {
                    // Any status other than 200 marks the message Failure without reading the
                    // body.
                    MessagesUtil.updateMessageStatus(chat.getChid(), messageId, Message.Status.Failure);
                }
            } catch (Exception e) {
                LiveChatUtil.log(e);
                MessagesUtil.updateMessageStatus(chat.getChid(), messageId, Message.Status.Failure);
            }
        }
    }

}
