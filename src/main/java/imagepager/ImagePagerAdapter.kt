/*
 * Builds ViewPager pages from a list of image items, one page per item. Each page is a layout
 * inflated fresh, holding a zoomable image view whose image is loaded from the item's URL. The
 * root view serves as the page key, so creation adds it to the container and destruction removes
 * it again.
 */
package imagepager

import android.content.Context
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import imaging.ImageLoader
import imagemodels.ImageItem

class ImagePagerAdapter(
    private val activity: Activity,
    imagesItemList: List<ImageItem>
) : PagerAdapter() {

    private var inflater: LayoutInflater? = null
    private var items = imagesItemList

    override fun getCount(): Int {
        return items.size
    }

    fun setItems(imageItems: List<ImageItem>) {
        items = imageItems
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        // Nothing to do when the primary page changes.
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view == any
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // The key is the inflated root view; this cast throws ClassCastException if the layout's
        // root is not a LinearLayout.
        container.removeView(item as LinearLayout)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.inflater = layoutInflater
        // Inflated without attaching so the view can be set up first and then added to the
        // container explicitly.
        val rootView: View? = layoutInflater.inflate(R.layout.image_pager_page, container, false)
        val imageView: ZoomableImageView? = rootView?.findViewById(R.id.zoomableImageView)
        imageView?.scaleType = ImageView.ScaleType.MATRIX
        imageView?.resetMatrix()
        // Position must lie within the current list, otherwise this throws
        // IndexOutOfBoundsException.
        val item = items[position]
        imageView?.let {
            ImageLoader.load(it, item.getImageUrl())
        }
        container.addView(rootView)
        // Returning the root view is what lets isViewFromObject match pages by simple equality.
        return rootView!!
    }
}
