package imagemodels;

/**
 * An image of the image pager: where it is loaded from (a file on the device or the server's
 * download URL).
 */
public class ImageItem {

    /**
     * Fixed at construction and not checked; it may be null.
     */
    private final String imageUrl;

    public ImageItem(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
