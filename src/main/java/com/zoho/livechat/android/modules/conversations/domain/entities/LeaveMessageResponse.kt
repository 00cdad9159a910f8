package com.zoho.livechat.android.modules.conversations.domain.entities

/** The chat id after a leave-message call, and whether the chat was opened again instead. */
data class LeaveMessageResponse(val chatId: String?, val isReopened: Boolean, val isSuccess: Boolean)
