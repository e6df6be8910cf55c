package bratenia.ccma.core.graphics;

import bratenia.ccma.common.IconLoader;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/** Loads images of the class path; the same job as {@link IconLoader}, which it hands on to. */
public final class ImageLoader
{
    private ImageLoader()
    {
    }

    public static Image loadImage(final String path)
    {
        return IconLoader.loadImage(path);
    }

    public static ImageView loadImageView(final String path)
    {
        return IconLoader.loadImageView(path);
    }
}
