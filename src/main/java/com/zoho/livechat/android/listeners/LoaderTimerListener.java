package com.zoho.livechat.android.listeners;

import com.zoho.livechat.android.ClientActionRecord;

/**
 * Follows the countdown of a pending client action.
 */
public interface LoaderTimerListener {
    /** Whole seconds left until the timeout. */
    void onTick(int secondsLeft);

    /** The action got no answer in time. */
    void onFinish(ClientActionRecord record);
}
