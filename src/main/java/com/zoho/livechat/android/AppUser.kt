package com.zoho.livechat.android

/**
 * A user of the host app, as the host app hands it to the library.
 */
class AppUser
