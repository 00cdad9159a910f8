package resources

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

/**
 * AppCompatResources can also inflate vector drawables on older platform versions.
 */
object ResourceCompat {

    /** The drawable of the resource, in the context's theme. */
    @JvmStatic
    fun getDrawable(context: Context, @DrawableRes id: Int): Drawable? = AppCompatResources.getDrawable(context, id)
}
