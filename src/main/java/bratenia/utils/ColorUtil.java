package bratenia.utils;

import java.util.Locale;

import javafx.scene.paint.Color;

/** Colour arithmetic and the text forms of JavaFX colours. */
public final class ColorUtil
{
    private ColorUtil()
    {
    }

    private static int channel(final double value)
    {
        return (int) Math.round(value * 255.0);
    }

    /** The colour with its opacity replaced. */
    public static Color withOpacity(final Color color, final double opacity)
    {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), clamp(opacity));
    }

    /** The colour with its opacity multiplied by the factor. */
    public static Color fade(final Color color, final double factor)
    {
        return withOpacity(color, color.getOpacity() * factor);
    }

    /** Mixes the colours: the amount is the share of from, so 1 gives from and 0 gives to. */
    public static Color blend(final Color from, final Color to, final double amount)
    {
        return to.interpolate(from, clamp(amount));
    }

    private static double clamp(final double value)
    {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /** "rrggbb", without the "#" and opacity left out. */
    public static String toHex(final Color color)
    {
        return String.format(Locale.ROOT, "%02x%02x%02x", channel(color.getRed()), channel(color.getGreen()), //NON-NLS
                channel(color.getBlue()));
    }

    /** "#rrggbbaa", which Color.web reads back. */
    public static String encode(final Color color)
    {
        return "#" + toHex(color) + String.format(Locale.ROOT, "%02x", channel(color.getOpacity())); //NON-NLS
    }

    /** CSS form: "rgba(r,g,b,a)". */
    public static String toWebString(final Color color)
    {
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%s)", channel(color.getRed()), channel(color.getGreen()), //NON-NLS
                channel(color.getBlue()), Double.toString(color.getOpacity()));
    }

    public static String toWebColor(final Color color)
    {
        return toWebString(color);
    }

    /** "r,g,b" with 0-255 channels. */
    public static String toRgb(final Color color)
    {
        return channel(color.getRed()) + "," + channel(color.getGreen()) + "," + channel(color.getBlue());
    }
}
