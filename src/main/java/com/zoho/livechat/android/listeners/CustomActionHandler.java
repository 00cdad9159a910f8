package com.zoho.livechat.android.listeners;

import com.zoho.livechat.android.s_2;

/**
 * The app's handler of the client actions it registered: it does the action the visitor tapped
 * on a display card and answers through the listener.
 */
public interface CustomActionHandler {
    void handleCustomAction(s_2 target, SalesIQCustomActionListener listener);
}
