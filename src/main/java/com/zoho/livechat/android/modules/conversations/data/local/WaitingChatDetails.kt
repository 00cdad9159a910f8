package com.zoho.livechat.android.modules.conversations.data.local

/** The details of a chat waiting for an operator. */
class WaitingChatDetails
