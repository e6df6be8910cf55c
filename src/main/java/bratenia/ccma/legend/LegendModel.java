/*
 * Keeps the legend's lines, each under a key with a group, label, description, colour and
 * visibility, plus the order of keys inside each group. Adds, removes and setters check their
 * arguments with Guava preconditions and update the entry map and group lists together. They then
 * notify two event buses: one dispatched with the line key for per-line changes, one dispatched
 * with the group key when a group's membership or order changes. Setters notify only when the new
 * value differs from the stored one.
 */
package bratenia.ccma.legend;

import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.EventBus;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javafx.scene.paint.Color;

public final class LegendModel
{
    /**
     * Carries added, removed, label, description, colour and visibility events, each dispatched
     * with the line key.
     */
    private final EventBus       lineListeners = new EventBus();
    /**
     * Carries group events, dispatched with the group key, when a group gains or loses a line or
     * is reordered.
     */
    private final EventBus       contentsListeners = new EventBus();
    /**
     * A key is here exactly when it is in one group list; addLine, removeLine and setLineOrder
     * keep both maps in step.
     */
    private final HashMap<Object, Entry> entries = new HashMap<>();
    /**
     * Group key to its line keys in display order; a group exists only while it holds at least one
     * line.
     */
    private final HashMap<Object, List<Object>>   groups = new HashMap<>();
    private final ColorCycler colorCycler = new ColorCycler(this);

    public boolean containsLine(final Object key)
    {
        return entries.containsKey(key);
    }

    /**
     * Needs a new non-null key, a non-null group and colour and a non-blank label; a null
     * description is stored as an empty string. A null visible makes visibility fixed: the line
     * always counts as visible and setVisible refuses it. Keys are appended, so adding a then b to
     * group g gives getLines(g) == [a, b]; the line event fires before the group event.
     */
    public void addLine(final Object key, final Object group, final String label, final String description, final Color color, final Boolean visible)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(group);
        Preconditions.checkArgument(!StringUtils2.isBlank(label));
        Preconditions.checkNotNull(color);
        Preconditions.checkArgument(!containsLine(key));

        final String description1 = description == null ? "" : description;

        entries.put(key, new Entry(group, label, description1, color, visible));

        final List<Object> group1;
        if (groups.containsKey(group))
        {
            group1 = groups.get(group);
        }
        else
        {
            group1 = new ArrayList<>();
            groups.put(group, group1);
        }
        group1.add(key);

        lineListeners.dispatch(key, listener -> ((ColorChangeListener) listener).lineAdded(key, group));
        contentsListeners.dispatch(group, listener -> ((ContentsListener) listener).contentsChanged(group));
    }

    /**
     * Removing a group's last line deletes the group, so hasGroup turns false and getLines on it
     * then fails; both events still fire with the old group key.
     */
    public void removeLine(final Object key)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(containsLine(key));

        final Object group = entries.remove(key).group;
        final List<Object> group1 = groups.get(group);
        group1.remove(key);
        if (group1.isEmpty())
        {
            groups.remove(group);
        }
        lineListeners.dispatch(key, listener -> ((ColorChangeListener) listener).lineRemoved(key, group));
        contentsListeners.dispatch(group, listener -> ((ContentsListener) listener).contentsChanged(group));
    }

    public Object getGroup(final Object key)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(containsLine(key));

        return entries.get(key).group;
    }

    public boolean hasGroup(final Object group)
    {
        return groups.containsKey(group);
    }

    /**
     * Returns a copy; editing it leaves the stored order alone, use setLineOrder for that.
     */
    public List<Object> getLines(final Object group)
    {
        Preconditions.checkNotNull(group);
        Preconditions.checkArgument(groups.containsKey(group));

        return new ArrayList<>(groups.get(group));
    }

    /**
     * Keys must reorder the group's current lines: same size, containing all of them, no nulls. A
     * group never holds a key twice, so for [a, b] only [a, b] or [b, a] pass. An unchanged order
     * fires nothing; otherwise a copy is stored and the group event fires.
     */
    public void setLineOrder(final Object group, final List<?> keys)
    {
        Preconditions.checkNotNull(group);
        Preconditions.checkArgument(groups.containsKey(group));
        Preconditions.checkArgument(groups.get(group).size() == keys.size());
        Preconditions.checkArgument(keys.containsAll(groups.get(group)));
        Preconditions.checkArgument(!keys.contains(null));

        if (!groups.get(group).equals(keys))
        {
            groups.put(group, new ArrayList<>(keys));
            contentsListeners.dispatch(group, listener -> ((ContentsListener) listener).contentsChanged(group));
        }
    }

    public String getLabel(final Object key)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(containsLine(key));

        return entries.get(key).label;
    }

    /**
     * The blank check runs before the existence check, so a blank label fails even for an unknown
     * key.
     */
    public void setLabel(final Object key, final String label)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(!StringUtils2.isBlank(label));
        Preconditions.checkArgument(containsLine(key));

        final Entry entry = entries.get(key);

        if (!label.equals(entry.label))
        {
            entry.label = label;
            lineListeners.dispatch(key, listener -> ((ColorChangeListener) listener).labelChanged(key, entry.group, label));
        }
    }

    public String getDescription(final Object key)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(containsLine(key));

        return entries.get(key).description;
    }

    /**
     * Null becomes an empty string before the comparison, so setting null over an empty
     * description fires no event.
     */
    public void setDescription(final Object key, final String description)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(containsLine(key));

        final String description1 = description == null ? "" : description;

        final Entry entry = entries.get(key);
        if (!description1.equals(entry.description))
        {
            entry.description = description1;
            lineListeners.dispatch(key, listener -> ((ColorChangeListener) listener).descriptionChanged(key, entry.group, description1));
        }
    }

    public Color getColor(final Object key)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(containsLine(key));

        return entries.get(key).color;
    }

    public void setColor(final Object key, final Color color)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(color);
        Preconditions.checkArgument(containsLine(key));

        final Entry entry = entries.get(key);

        if (!color.equals(entry.color))
        {
            entry.color = color;
            lineListeners.dispatch(key, listener -> ((ColorChangeListener) listener).colorChanged(key, entry.group, color));
        }
    }

    /**
     * True for lines added with a null visibility; with no precondition checks, an unknown key
     * ends in a NullPointerException.
     */
    public boolean isVisibilityFixed(final Object key)
    {
        return entries.get(key).visible == null;
    }


    public boolean isVisible(final Object key)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(containsLine(key));

        final Boolean visible = entries.get(key).visible;

        return visible == null || visible;
    }

    /**
     * A fixed-visibility line throws even when visible is true.
     */
    public void setVisible(final Object key, final boolean visible)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkArgument(containsLine(key));

        final Entry entry = entries.get(key);

        if (entry.visible == null)
        {
            throw new UnsupportedOperationException("cannot change the visibility of this line!");
        }

        if (!ObjectUtils.areEqual(visible, entry.visible))
        {
            entry.visible = visible;
            lineListeners.dispatch(key, listener -> ((ColorChangeListener) listener).visibilityChanged(key, entry.group, visible));
        }
    }

    public final ColorCycler getColorCycler()
    {
        return colorCycler;
    }

    /**
     * Subscribes with the same key line events are dispatched with; the line need not exist yet.
     */
    public void addLineListener(final Object key, final ColorChangeListener listener)
    {
        lineListeners.subscribeWithFlag(false, listener, key);
    }

    public void removeListener(final ColorChangeListener listener)
    {
        lineListeners.unsubscribe(listener);
    }

    public void addLineContentsListener(final Object group, final ContentsListener listener)
    {
        contentsListeners.subscribeWithFlag(false, listener, group);
    }

    public void removeContentsListener(final ContentsListener listener)
    {
        contentsListeners.unsubscribe(listener);
    }

    /**
     * From here to setLineColor the methods are aliases that reach addLineListener,
     * addLineContentsListener, removeListener, hasGroup, getLines, setLineOrder, getColor and
     * setColor with the same checks.
     */
    public void addContentsListener(final Object group, final ContentsListener listener)
    {
        addLineContentsListener(group, listener);
    }

    public void addListener(final Object key, final ColorChangeListener listener)
    {
        addLineListener(key, listener);
    }

    public void addColorListener(final Object key, final ColorChangeListener listener)
    {
        addLineListener(key, listener);
    }

    public void addColorChangeListener(final Object key, final ColorChangeListener listener)
    {
        addLineListener(key, listener);
    }

    public void removeLineListener(final ColorChangeListener listener)
    {
        removeColorListener(listener);
    }

    public void removeColorListener(final ColorChangeListener listener)
    {
        removeListener(listener);
    }

    public void removeColorChangeListener(final ColorChangeListener listener)
    {
        removeListener(listener);
    }

    public boolean containsGroup(final Object group)
    {
        return hasGroup(group);
    }

    public List<Object> getGroupLines(final Object group)
    {
        return getLines(group);
    }

    public void setGroupLines(final Object group, final List<?> keys)
    {
        setLineOrder(group, keys);
    }

    public Color getLineColor(final Object key)
    {
        return getColor(key);
    }

    public void setLineColor(final Object key, final Color color)
    {
        setColor(key, color);
    }

    /**
     * A read-only live view of the keys, not a copy, so it reflects later adds and removes.
     */
    Iterable<Object> getLineKeys()
    {
        return Collections.unmodifiableSet(entries.keySet());
    }


    /**
     * Only the group is final, so moving a line to another group means removing and re-adding it.
     */
    private static class Entry
    {
        private final Object group;
        private       String label;
        private       String description;
        private       Color  color;
        private       Boolean visible;


        private Entry(final Object group1, final String label1, final String description1, final Color color1, final Boolean visible1)
        {
            group = group1;
            label = label1;
            description = description1;
            color = color1;
            visible = visible1;
        }
    }
}
