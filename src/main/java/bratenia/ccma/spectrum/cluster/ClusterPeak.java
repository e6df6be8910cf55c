package bratenia.ccma.spectrum.cluster;

import bratenia.utils.range.Range;

import java.util.Objects;

/**
 * One item of a cluster navigator: a cluster (or peak) of the shown compound or spin system,
 * named by a key, at a position on the x axis. Items are ordered by position, then by key.
 */
public abstract class ClusterPeak implements Comparable<ClusterPeak>
{
    private final Object owner;
    private final Object key;

    /**
     * @param owner the tool (window controller) the item belongs to
     * @param key what the item stands for; equal keys are the same item
     */
    protected ClusterPeak(final Object owner, final Object key)
    {
        this.owner = Objects.requireNonNull(owner);
        this.key = Objects.requireNonNull(key);
    }

    public Object getKey()
    {
        return key;
    }

    /** @return the key, for items whose key is their cluster number */
    public Object getId()
    {
        return key;
    }

    public Object getIndex()
    {
        return key;
    }

    /** @return the item's position, in ppm */
    public double getCenter()
    {
        return getValue();
    }

    public double getPpm()
    {
        return getValue();
    }

    /** @return the tool the item belongs to */
    protected Object getSimulator()
    {
        return owner;
    }

    /** @return the item's position on the x axis, by which items are ordered */
    protected abstract double getValue();

    /** @return the span of the x axis that shows the item */
    public abstract Range getRange();

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(final ClusterPeak o)
    {
        final int c = Double.compare(getValue(), o.getValue());
        if (c != 0 || key.equals(o.key))
            return c;
        if (key instanceof Comparable && key.getClass() == o.key.getClass())
            return ((Comparable<Object>) key).compareTo(o.key);
        return key.toString().compareTo(o.key.toString());
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof ClusterPeak && key.equals(((ClusterPeak) o).key);
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }
}
