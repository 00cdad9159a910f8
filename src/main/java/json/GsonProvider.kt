/*
 * Keeps one Gson instance, created once, and returns it to every caller.
 */
package json

import com.google.gson.Gson

object GsonProvider {
    private val gson = Gson()

    @JvmStatic
    fun getGson(): Gson = gson
}
