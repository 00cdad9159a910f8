/*
 * Runs on its own thread to request the visitor's form configuration for a visitor id and session
 * id, then stores the result in VisitorState. An empty form sets the form-empty flag; a
 * "conversation" form keeps only its last field; any other form is stored as the whole FormConfig.
 * fetch starts the thread only when both ids are non-null. After a 200 response, onFetched is
 * posted to the main handler, so setListener should be called before fetch. Other response codes
 * change nothing and fire no callback, and exceptions are logged.
 */
package app.visitor;

import common.StringUtils;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.VisitorState;

import json.JsonUtils;

import form.FormConfig;
import form.FormField;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import server.ServerUrls;

public class FormConfigFetcher extends Thread {
    private String visitorId;
    private String sessionId;

    /**
     * Read on the main thread when the completion callback runs.
     */
    private FormConfigListener listener;

    public FormConfigFetcher(String visitorId, String sessionId) {
        this.visitorId = visitorId;
        this.sessionId = sessionId;
    }

    /**
     * A Thread can be started only once, so calling fetch a second time throws
     * IllegalThreadStateException.
     */
    public void fetch() {
        if(visitorId != null && sessionId != null) {
            start();
        }
    }

    public void setListener(FormConfigListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        String url = ServerUrls.getBaseUrl() + "/" + LiveChatUtil.getScreenName() + "/fetchvisitorconfigurations.ls";
        url += "?avuid=" + visitorId + "&lsid=" + sessionId;
        // Asks the server to clear the form context when none has started yet.
        if (!LiveChatUtil.isFormContextStarted()) {
            url += "&clear_context=true";
        }
        LiveChatUtil.log("Form: API url: " + url);

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection = LiveChatUtil.getCommonHeaders(connection);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            int responseCode = connection.getResponseCode();
            LiveChatUtil.log("Form: API resp code: " + responseCode);
            if(responseCode == 200) {
                String stringResponse = StringUtils.readStream(connection.getInputStream());
                LiveChatUtil.log("Form: API resp: " + stringResponse);

                // Expects a JSON array whose first element holds objString.form; any other shape
                // fails a cast and ends in the catch below.
                Hashtable<String, Object> resp = (Hashtable<String, Object>) ((ArrayList<?>) JsonUtils.parse(stringResponse)).get(0);
                Hashtable<String, Object> formObj = (Hashtable<String, Object>) ((Hashtable<String, ?>) resp.get("objString")).get("form");
                // Only an empty form object marks the form empty; otherwise the form is built into
                // a FormConfig.
                if (formObj != null && formObj.isEmpty()) {
                    VisitorState.setFormEmpty(true);
                } else {
                    VisitorState.setFormEmpty(false);
                    FormConfig formConfig = new FormConfig(formObj);

                    // Fields without a message fall back to their default message resource
                    ArrayList<FormField> formFields = formConfig.getFields();
                    for (FormField formField : formFields) {
                        if (formField.getKey() != null) {
                            // A message blank after trimming, e.g. "  ", is replaced by the
                            // field's string resource, or by "" when it has none.
                            if (formField.getMessage().trim().length() == 0) {
                                formField.getFormType();
                                formField.setMessage(formField.getMessageResId() != null ? MobilistenInitProvider.getApplication().getString(formField.getMessageResId()) : "");
                            }
                        }
                    }

                    if (formConfig.getType().equalsIgnoreCase("conversation")) {
                        // For a conversation form only the last field is stored, not the whole
                        // configuration.
                        VisitorState.setConversationField(formFields.get(formFields.size() - 1));
                    } else {
                        VisitorState.setFormConfig(formConfig);
                    }

                }
                // onFetched is posted after both the empty and non-empty outcomes, always on the
                // main thread.
                ZohoLiveChat.getApplicationManager().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onFetched();
                        }
                    }
                });
            }
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
    }

    public interface FormConfigListener {
        void onFetched();
    }
}
