package app.launcher

/** Tells what shows the conversations (the launcher's badge) that they changed. */
object ConversationsNotifier {
    @JvmStatic
    fun notifyConversationsChanged() {
        // Nothing says which conversation changed; the launcher refreshes as a whole.
        LauncherUtil.refresh()
    }
}
