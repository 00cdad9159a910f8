package com.zoho.livechat.android.listeners;

import com.zoho.livechat.android.ActionTarget;

/**
 * The app's handler of the client actions it registered: it does the action the visitor tapped
 * on a display card and answers through the listener.
 */
public interface CustomActionHandler {
    /**
     * Answer through the listener, with success or failure, once the action is done.
     */
    void handleCustomAction(ActionTarget target, SalesIQCustomActionListener listener);
}
