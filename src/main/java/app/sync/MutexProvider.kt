/*
 * Holds one shared background coroutine scope and four process-wide mutexes that callers lock to
 * serialise conversation, message, info-message and message-read updates.
 */
package app.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

object MutexProvider {
    /**
     * SupervisorJob keeps one failed child from cancelling the others; the work runs on the IO
     * dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The scope the library's background work runs in. */
    @JvmStatic
    fun getCoroutineScope(): CoroutineScope = scope

    object SyncLockProvider {
        private val conversationLock = Mutex()
        private val messageMutex = Mutex()
        private val infoMessageMutex = Mutex()
        private val messageReadMutex = Mutex()

        /** Serialises the conversation start and leave-message updates. */
        fun get(): Mutex = conversationLock

        fun getMessageMutex(): Mutex = messageMutex

        fun infoMessageMutex(): Mutex = infoMessageMutex

        fun messageReadMutex(): Mutex = messageReadMutex
    }
}
