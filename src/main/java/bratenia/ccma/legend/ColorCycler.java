package bratenia.ccma.legend;

import bratenia.ccma.common.AppResources;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.scene.paint.Color;

public final class ColorCycler implements Iterator<Color>
{
    /**
     * Shared by every cycler; loaded once from the application resources when the class is first
     * used.
     */
    private static final List<Color> PALETTE;

    private final Set<Color> excludedColors = new HashSet<>();
    private final LegendModel       legend;
    private       Iterator<Color> cycle;
    private       Set<Color>      usedColors = new HashSet<>();

    static
    {
        PALETTE = AppResources.getColorPalette();
    }

    ColorCycler(final LegendModel legend1)
    {
        Preconditions.checkNotNull(legend1);
        legend = legend1;
        cycle = Iterables.cycle(PALETTE).iterator();
    }

    public void setExcludedColors(final Color... colors)
    {
        // A null argument clears the exclusions rather than failing.
        final Color[] colors1 = colors == null ? new Color[0] : colors;
        excludedColors.clear();
        excludedColors.addAll(Arrays.asList(colors1));
    }

    /** Keeps the module's own line colors out of the cycle; the name the legends use for {@link #setExcludedColors}. */
    public void setColors(final Color... colors)
    {
        setExcludedColors(colors);
    }

    public void reset()
    {
        // Both the used set and the cycle position restart, so the next color comes from the start
        // of the palette again.
        usedColors.clear();
        cycle = Iterables.cycle(PALETTE).iterator();
    }

    @Override
    public boolean hasNext()
    {
        // The palette repeats forever, so there is always a next color, unless every palette color
        // is taken, in which case nextColor never returns.
        return true;
    }

    public Color nextColor()
    {
        // Keeps drawing from the endless palette cycle until a color is found that is neither
        // excluded nor claimed by a line.
        Color color;
        do
        {
            color = cycle.next();
        }
        while (isTaken(color));

        return color;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    // Skips excluded colors and colors already assigned to a line; a line's color
    // is only skipped the first time it comes up since the last reset.
    private boolean isTaken(final Color color)
    {
        boolean taken = false;
        for (final Object key : legend.getLineKeys())
        {
            final Color  color1 = legend.getColor(key);
            final boolean equals = color1.equals(color);
            if (excludedColors.contains(color) || (equals && !usedColors.contains(color1)))
            {
                taken = true;
                break;
            }
        }
        // Every color tested is recorded, so a line's color blocks it only on its first pass; the
        // next lap of the palette may reuse it.
        usedColors.add(color);
        return taken;
    }

    @Override
    public Color next()
    {
        return nextColor();
    }

    /** Same as {@link #setColors}. */
    public void setPalette(final Color... colors)
    {
        setColors(colors);
    }
}
