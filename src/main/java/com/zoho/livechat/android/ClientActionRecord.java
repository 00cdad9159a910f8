package com.zoho.livechat.android;

import actions.ActionTimer;

/**
 * The state of one client action that the visitor started from a display card's button: pending
 * while the app's handler works on it, then finished with a status ("success", "failure" or
 * "timeout") and the text to show in the button's place. Kept in actions.ActionCache under the
 * message id.
 */
public class ClientActionRecord {
    /** The id of the card's message. */
    public String messageId;
    /** The id of the card element the action belongs to; null for a card without elements. */
    public String elementId;
    /** The action's name. */
    public String name;
    /** The button's label. */
    public String label;
    /** The name of the client action the app registered. */
    public String clientActionName;
    /** Whether the action still waits for the app's answer. */
    public Boolean pending;
    /** The result: "success", "failure" or "timeout"; null while pending. */
    public String status;
    /** The text shown for the result; null shows the label's place unchanged. */
    public String statusText;
    /** When the action started (server time, ms); 0 once finished. */
    public long startTime;
    /** The countdown to the action's timeout. */
    public ActionTimer timer;

    /**
     * The fields are public and mutable. pending starts non-null because the constructor takes a
     * primitive boolean.
     */
    public ClientActionRecord(String messageId, String elementId, String name, String label, String clientActionName, boolean pending,
                              String status, String statusText, long startTime, ActionTimer timer) {
        this.messageId = messageId;
        this.elementId = elementId;
        this.name = name;
        this.label = label;
        this.clientActionName = clientActionName;
        this.pending = pending;
        this.status = status;
        this.statusText = statusText;
        this.startTime = startTime;
        this.timer = timer;
    }
}
