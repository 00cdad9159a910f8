package com.zoho.livechat.android.modules.knowledgebase.ui.listeners;

/**
 * Told whether a resource could be opened.
 */
public interface OpenResourceListener {
    /** The resource's screen was started. */
    void onSuccess();

    /** The resource could not be had; resultCode is the server's error code, or 0 without one. */
    void onFailure(int resultCode, String message);
}
