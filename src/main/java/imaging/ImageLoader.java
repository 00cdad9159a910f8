package imaging;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import display.ViewUtils;

/**
 * Loads images into the chat's ImageViews with Glide: from a URL, a local File, a Uri or a
 * resource id (anything Glide's load(Object) takes).
 */
public class ImageLoader {

    /** The image at the URL, center-cropped, with corners rounded by radiusDp. */
    public static void loadRoundedImage(ImageView imageView, String url, float radiusDp) {
        // Always cached on disk, with no placeholder, error drawable or listener. A radiusDp of 0
        // or less loads the image without any crop.
        load(imageView, url, null, false, true, null, null, null, radiusDp);
    }

    /** The image at the URL, scaled as the ImageView's scale type says. */
    public static void load(ImageView imageView, String url) {
        // A radius of 0 adds no transform, so the ImageView's own scale type decides the fit.
        load(imageView, url, null, false, true, null, null, null, 0f);
    }

    /** As {@link #load(ImageView, Object, Drawable, boolean, boolean, RequestListener, Drawable, String, float)} without rounded corners. */
    public static void load(ImageView imageView, Object source, @Nullable Drawable errorDrawable, boolean circleCrop, boolean cacheOnDisk,
                            @Nullable RequestListener<Drawable> listener, @Nullable Drawable placeholder, @Nullable String cacheKey) {
        load(imageView, source, errorDrawable, circleCrop, cacheOnDisk, listener, placeholder, cacheKey, 0f);
    }

    /**
     * Loads the source into the view.
     *
     * @param source        a URL String, a File, a Uri, … (what Glide loads)
     * @param errorDrawable shown when loading fails (null: the placeholder stays, or the listener handles it)
     * @param circleCrop    crop the image to a circle (avatars); radiusDp is then ignored
     * @param cacheOnDisk   keep the downloaded image in Glide's disk cache (false for local files)
     * @param listener      told when the image is ready or failed; returning true there stops Glide from setting the view
     * @param placeholder   shown while the image loads
     * @param cacheKey      when given, the cache entry is keyed by it too, so a new key loads the image anew
     * @param radiusDp      when above 0, the image is center-cropped with corners rounded by this many dp
     */
    public static void load(ImageView imageView, Object source, @Nullable Drawable errorDrawable, boolean circleCrop, boolean cacheOnDisk,
                            @Nullable RequestListener<Drawable> listener, @Nullable Drawable placeholder, @Nullable String cacheKey, float radiusDp) {
        // With NONE, Glide writes neither the source nor the result to disk. Its memory cache
        // still applies.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(cacheOnDisk ? DiskCacheStrategy.AUTOMATIC : DiskCacheStrategy.NONE);
        if (placeholder != null) {
            options = options.placeholder(placeholder);
        }
        if (errorDrawable != null) {
            options = options.error(errorDrawable);
        }
        // The same source under a different key is a separate cache entry, so changing the key
        // forces a fresh load.
        if (cacheKey != null) {
            options = options.signature(new ObjectKey(cacheKey));
        }
        // Circle cropping wins: radiusDp is not read when circleCrop is true.
        if (circleCrop) {
            options = options.transform(new CircleCrop());
        } else if (radiusDp > 0) {
            // The center-crop runs first, so the rounded corners fall on the edges that are shown.
            // RoundedCorners needs a radius above 0, and a very small radiusDp can come out as 0
            // px, so it is held at 1 px or more.
            options = options.transform(new CenterCrop(), new RoundedCorners(Math.max(1, ViewUtils.dpToPx(radiusDp))));
        }
        // The request is bound to the view, so a later load into the same view replaces this one.
        Glide.with(imageView)
                .load(source)
                .apply(options)
                .listener(listener)
                .into(imageView);
    }
}
