package bratenia.ccma.core.model.profile;

import javafx.scene.paint.Color;

import java.util.Objects;

/**
 * What the user marked on a compound of a profile: a star, a pin and a display colour (null: the
 * colour is chosen automatically). Immutable.
 */
public final class CompoundAnnotations
{
    /** no marks */
    public static final CompoundAnnotations EMPTY = new CompoundAnnotations(false, false, null);

    private final boolean starred;
    private final boolean pinned;
    private final Color color;
    private final boolean excluded;

    public CompoundAnnotations(final boolean starred, final boolean pinned, final Color color)
    {
        this(starred, pinned, color, false);
    }

    public CompoundAnnotations(final boolean starred, final boolean pinned, final Color color, final boolean excluded)
    {
        this.starred = starred;
        this.pinned = pinned;
        this.color = color;
        this.excluded = excluded;
    }

    public boolean isStarred() { return starred; }

    public boolean isPinned() { return pinned; }

    /** @return the display colour, or null if it is chosen automatically */
    public Color getColor() { return color; }

    public boolean isColored() { return color != null; }

    public boolean isAutoColored() { return color == null; }

    /** @return true if the compound is left out of the profile: not fitted, shown dimmed */
    public boolean isExcluded() { return excluded; }

    public boolean isIgnored() { return excluded; }

    public boolean isTransparent() { return excluded; }

    public boolean isEnabled() { return !excluded; }

    /** @return true if nothing is marked */
    public boolean isEmpty()
    {
        return !starred && !pinned && color == null && !excluded;
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof CompoundAnnotations && starred == ((CompoundAnnotations) o).starred
            && pinned == ((CompoundAnnotations) o).pinned && Objects.equals(color, ((CompoundAnnotations) o).color)
            && excluded == ((CompoundAnnotations) o).excluded;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(starred, pinned, color, excluded);
    }

    @Override
    public String toString()
    {
        return (starred ? "*" : "") + (pinned ? "^" : "") + (color == null ? "" : color.toString());
    }
}
