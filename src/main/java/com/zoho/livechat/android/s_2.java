package com.zoho.livechat.android;

/**
 * The client action the visitor started, as the app's action handler gets it.
 */
public class s_2 {
    /** The id of the card element the action belongs to; null for a card without elements. */
    public final String a;
    /** The action's name. */
    public final String b;
    /** The button's label. */
    public final String c;
    /** The name of the client action the app registered. */
    public final String d;

    public s_2(String elementId, String name, String label, String clientActionName) {
        this.a = elementId;
        this.b = name;
        this.c = label;
        this.d = clientActionName;
    }
}
