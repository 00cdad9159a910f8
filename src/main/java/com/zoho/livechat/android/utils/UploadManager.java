package com.zoho.livechat.android.utils;

import java.util.HashMap;

import kotlinx.coroutines.Job;

/**
 * The file transfers of the chat.
 */
public class UploadManager {

    /** The running upload of each message, under "chatId_messageId". */
    public static final HashMap<String, Job> uploadJobs = new HashMap<>();
}
