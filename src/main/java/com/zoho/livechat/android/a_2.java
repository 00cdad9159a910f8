package com.zoho.livechat.android;

import actions.ActionTimer;

/**
 * The state of one client action that the visitor started from a display card's button: pending
 * while the app's handler works on it, then finished with a status ("success", "failure" or
 * "timeout") and the text to show in the button's place. Kept in actions.ActionCache under the
 * message id.
 */
public class a_2 {
    /** The id of the card's message. */
    public String e;
    /** The id of the card element the action belongs to; null for a card without elements. */
    public String a;
    /** The action's name. */
    public String b;
    /** The button's label. */
    public String c;
    /** The name of the client action the app registered. */
    public String d;
    /** Whether the action still waits for the app's answer. */
    public Boolean f;
    /** The result: "success", "failure" or "timeout"; null while pending. */
    public String g;
    /** The text shown for the result; null shows the label's place unchanged. */
    public String h;
    /** When the action started (server time, ms); 0 once finished. */
    public long i;
    /** The countdown to the action's timeout. */
    public ActionTimer j;

    public a_2(String messageId, String elementId, String name, String label, String clientActionName, boolean pending,
               String status, String statusText, long startTime, ActionTimer timer) {
        this.e = messageId;
        this.a = elementId;
        this.b = name;
        this.c = label;
        this.d = clientActionName;
        this.f = pending;
        this.g = status;
        this.h = statusText;
        this.i = startTime;
        this.j = timer;
    }
}
