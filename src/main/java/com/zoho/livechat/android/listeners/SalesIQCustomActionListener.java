package com.zoho.livechat.android.listeners;

/**
 * How the app's action handler answers a client action: with success or failure, optionally with
 * the text the card shows in the button's place. Answer on the main thread.
 */
public interface SalesIQCustomActionListener {
    void onSuccess();

    /**
     * The message is shown on the card in the tapped button's place.
     */
    void onSuccess(String message);

    void onFailure();

    void onFailure(String message);
}
