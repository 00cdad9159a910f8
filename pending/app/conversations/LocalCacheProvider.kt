package app.conversations

import l9.LocalCacheHelper

/**
 * Each call builds a fresh LocalCacheHelper, so no state is shared between callers.
 */
internal object LocalCacheProvider : () -> LocalCacheHelper {
    override fun invoke(): LocalCacheHelper {
        return LocalCacheHelper()
    }
}
