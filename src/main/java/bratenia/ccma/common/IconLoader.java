package bratenia.ccma.common;

import bratenia.ccma.application.BuildInfo;
import bratenia.utils.log.Log;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the application's images from the class path (cached), finds the icon of a module, window or
 * document, and draws the product wordmark onto background images.
 */
public final class IconLoader {
    /** Returned for an image resource that cannot be found. */
    public static final Image PLACEHOLDER = new WritableImage(16, 16);
    /** The icon of an action that names none. */
    public static final Image DEFAULT_ICON = new WritableImage(16, 16);

    private static final String SUITE_ICON = "/graphics/icons/nmrSuite/48x48/nmr.suite.png";
    private static final String WORDMARK_FONT = "TradeGothicLTStd-Light";
    private static final Map<String, Image> cache = new ConcurrentHashMap<>();
    private static Font font;

    private IconLoader() {}

    public static URL resource(String path) {
        return AppResources.getResourceUrl(path);
    }

    /** The image at the class path resource, or {@link #PLACEHOLDER} if there is none. */
    public static Image load(String path) {
        if (path == null || path.isEmpty())
            return PLACEHOLDER;
        return cache.computeIfAbsent(path, p -> {
            URL url = resource(p);
            if (url == null) {
                Log.log("WARNING: missing image resource " + p);
                return PLACEHOLDER;
            }
            return new Image(url.toExternalForm());
        });
    }

    /**
     * The icon for any object: a resource path, an image (returned as is), a URL, a stage (its own
     * icon), or a module id, module or module window (its module's icon); otherwise the suite icon.
     */
    public static Image load(Object target) {
        if (target instanceof String)
            return load((String) target);
        if (target instanceof Image)
            return (Image) target;
        if (target instanceof URL)
            return new Image(((URL) target).toExternalForm());
        return load(iconPathFor(target));
    }

    public static Image loadImage(String path) { return load(path); }

    public static Image getImage(String path) { return load(path); }

    public static ImageView loadImageView(String path) { return new ImageView(load(path)); }

    public static ImageView loadIcon(String path) { return loadImageView(path); }

    public static ImageView loadGraphic(String path) { return loadImageView(path); }

    /** The icon of a window (the first of its own icons, else that of its module), or of any object as {@link #load(Object)}. */
    public static Image getIcon(Object target) {
        if (target instanceof Stage && !((Stage) target).getIcons().isEmpty())
            return ((Stage) target).getIcons().get(0);
        return load(target);
    }

    public static Image loadWindowIcon(Object target) { return getIcon(target); }

    private static String iconPathFor(Object target) {
        if (target == null)
            return SUITE_ICON;
        // The resolver knows every module window; it is looked up at run time so that this loader
        // builds without them.
        try {
            Class<?> type = Class.forName("bratenia.ccma.common.WindowIconResolver");
            java.lang.reflect.Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            Method method = type.getDeclaredMethod("iconPathFor", Object.class);
            method.setAccessible(true);
            return (String) method.invoke(ctor.newInstance(), target);
        } catch (ReflectiveOperationException | LinkageError e) {
            return SUITE_ICON;
        }
    }

    /** A brighter look for icons under the pointer. */
    public static Effect hoverEffect() {
        return new ColorAdjust(0.0, 0.0, 0.25, 0.0);
    }

    public static Effect createHoverEffect() { return hoverEffect(); }

    public static Effect shadowEffect() {
        DropShadow shadow = new DropShadow(4.0, Color.rgb(0, 0, 0, 0.5));
        shadow.setOffsetY(1.0);
        return shadow;
    }

    /** A grey, faded copy of the image for disabled controls. */
    public static Image createDisabled(Image image) {
        int w = (int) image.getWidth(), h = (int) image.getHeight();
        if (w <= 0 || h <= 0 || image.getPixelReader() == null)
            return image;
        WritableImage result = new WritableImage(w, h);
        PixelReader in = image.getPixelReader();
        PixelWriter out = result.getPixelWriter();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                Color c = in.getColor(x, y);
                out.setColor(x, y, c.grayscale().deriveColor(0, 1, 1, 0.4));
            }
        return result;
    }

    /** The wordmark font, or the default font when it is not installed. */
    public static synchronized Font getFont() {
        if (font == null) {
            try (InputStream in = IconLoader.class.getResourceAsStream("/fonts/" + WORDMARK_FONT + ".otf")) {
                byte[] data = in == null ? null : in.readAllBytes();
                font = data == null ? null : Font.loadFont(new ByteArrayInputStream(data), 12);
                // drawText draws with AWT, which finds the font by its name only once registered
                if (font != null)
                    GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(
                            java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new ByteArrayInputStream(data)));
            } catch (Exception e) {
                Log.logWithCause("cannot load the wordmark font", e);
            }
            if (font == null)
                font = Font.getDefault();
        }
        return font;
    }

    /**
     * Draws the product's wordmark onto a copy of the background image, its baseline starting at
     * (x, y), in the given font size; with {@code withVersion} the marketing number follows it.
     */
    public static Image createWordmark(Image background, double x, double y, double size, boolean withVersion) {
        String text = BuildInfo.getMarketingName() + (withVersion ? " " + BuildInfo.formatMarketingNumber(true) : "");
        return drawText(background, text, x, y, size, java.awt.Color.WHITE);
    }

    /** Adds the maker's name in small type to the image. */
    public static Image addWordmark(Image image, double x, double y, double size) {
        return drawText(image, BuildInfo.getCompanyName(), x, y, size, java.awt.Color.WHITE);
    }

    public static Image fitImage(Image background, double x, double y, double size) {
        return createWordmark(background, x, y, size, false);
    }

    public static Image adjust(Image background, double x, double y, double size, boolean withVersion) {
        return createWordmark(background, x, y, size, withVersion);
    }

    public static Image load(URL background, double x, double y, double size, boolean withVersion) {
        return createWordmark(new Image(background.toExternalForm()), x, y, size, withVersion);
    }

    private static Image drawText(Image background, String text, double x, double y, double size, java.awt.Color color) {
        BufferedImage image = SwingFXUtils.fromFXImage(background, null);
        if (image == null)
            return background;
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(new java.awt.Font(getFont().getName(), java.awt.Font.PLAIN, (int) Math.round(size)));
            g.setColor(color);
            g.drawString(text, (float) x, (float) y);
        } finally {
            g.dispose();
        }
        return SwingFXUtils.toFXImage(image, null);
    }
}
