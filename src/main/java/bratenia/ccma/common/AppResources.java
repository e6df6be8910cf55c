/*
 * Static helpers shared across the application: resolving a resource name to a URL from the class
 * path or the file system, reading the debug-mode preference, checking author and package names,
 * and supplying a lazily built, immutable default palette of chart colors. The only state kept is
 * the cached palette.
 */
package bratenia.ccma.common;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.messages.CommonMessages;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.utils.ColorUtil;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.scene.paint.Color;

public final class AppResources {

    /**
     * Raw list cached by getColorPalette; null until the first call, then the same immutable list
     * for every later call.
     */
    private static List colorPalette = null;

    /**
     * Looks the name up on the class path first and only then as a file system path; a null name,
     * a name found in neither place, or any error while building the file URL yields null.
     */
    public final static URL getResourceUrl(String name) {
        URL url = null;

        if (null != name) {
            // Resolved through ObjectUtils' class, so a name without a leading slash is taken
            // relative to that class's package.
            url = ObjectUtils.class.getResource(name);
            if (null == url) {
                try {
                    Path p = Paths.get(name);
                    if (Files.exists(p)) {
                        url = p.toUri().toURL();
                    }
                }
                catch (Throwable e) {
                    // Ignore
                    url = null;
                }
            }
        }

        return url;
    }

    public final static boolean isDebugMode() {
        boolean debugMode = false;
        try {
            // The short-circuit skips the preference lookup until the application context is
            // initialized; any throwable from either call leaves the result false.
            debugMode = AppContext.getInstance().isInitialized() && Preferences.getBoolean("platform.debug.mode");
        }
        catch (Throwable e) {
            // *** NOP ***
        }
        return debugMode;
    }

    /** True for text that holds more than white space. */
    public static boolean hasText(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * True for an author name kept for the maker's own compounds (the maker's name or the default
     * author of its compounds); other users may not sign with it.
     */
    public static boolean isReservedName(String name) {
        if (!hasText(name))
            return false;
        // Trimmed before the case-insensitive comparison, so a reserved name with spaces around it
        // still counts as reserved.
        String n = name.trim();
        return n.equalsIgnoreCase(BuildInfo.getCompanyName()) || n.equalsIgnoreCase(CommonMessages.compoundDefaultBrateniaAuthorName$);
    }

    public final static boolean isBrateniaPackage(String name) {
        if (null != name) {
            return StringUtils2.matches(name, "bratenia");
        }
        return false;
    }

    public static final List getColorPalette() {

        if (null == colorPalette) {

            // Default color palette
            List<Color> colors = Lists.newArrayList(
                    Color.BLACK,
                    Color.RED,
                    Color.GREEN.brighter(),
                    Color.BLUE,
                    Color.MAGENTA.darker(),
                    Color.rgb(0x00, 0x72, 0xbc), // Blue
                    Color.rgb(0xf7, 0x80, 0x31), // Orange
                    Color.GRAY,
                    Color.rgb(0xf0, 0x6e, 0xaa), // Pink
                    Color.rgb(0x25, 0x9a, 0x7b), // Teal
                    Color.rgb(0x65, 0x00, 0x7b), // Purple
                    Color.rgb(0xb2, 0xba, 0x1b), // Lime
                    Color.rgb(0x61, 0x53, 0x0c), // Brown
                    Color.rgb(0x00, 0xae, 0xef), // Light blue
                    Color.GREEN
            );

            // Lock in the palette
            colorPalette = ImmutableList.copyOf(
                Lists.transform(colors,
                    new Function<Color,Color>() {
                        @Override
                        public Color apply(Color color) {
                            // Each color is rewritten to its web string and parsed back, so the
                            // stored values are exactly what that string form carries; copyOf then
                            // runs the lazy transform view once and keeps an unmodifiable result.
                            return Color.valueOf(ColorUtil.toWebString(color));
                        }
                    }
                )
            );
        }

        return colorPalette;
    }

}
