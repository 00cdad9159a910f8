package com.zoho.livechat.android;

/**
 * The client action the visitor started, as the app's action handler gets it.
 */
public class ActionTarget {
    /** The id of the card element the action belongs to; null for a card without elements. */
    public final String elementId;
    /** The action's name. */
    public final String name;
    /** The button's label. */
    public final String label;
    /** The name of the client action the app registered. */
    public final String clientActionName;

    /**
     * The fields are final, so a handler cannot change the action it received.
     */
    public ActionTarget(String elementId, String name, String label, String clientActionName) {
        this.elementId = elementId;
        this.name = name;
        this.label = label;
        this.clientActionName = clientActionName;
    }
}
