package com.zoho.livechat.android.utils;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * Text helpers of the chat rows.
 */
public class e_2 {

    /** The movement method that makes the links of a text tappable (they open in their app). */
    public static MovementMethod f() {
        return LinkMovementMethod.getInstance();
    }
}
