package com.zoho.livechat.android.modules.messages.domain.entities

/** The outcome of a sync: whether older messages remain, whether the whole history is stored. */
data class MessageSyncData(val moreDataAvailable: Boolean, val isAllMessagesFetched: Boolean)
