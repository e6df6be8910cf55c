package bratenia.utils.events;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A flag held up by named holders: it is set while any holder holds it. A subclass hears each
 * change through onChanged(boolean) (or onChange).
 */
public class FlagBinding
{
    private final Set<String> holders = new LinkedHashSet<>();

    /** Adds a holder; true when the flag changed from clear to set. */
    public boolean add(final String holder)
    {
        final boolean was;
        synchronized (holders)
        {
            was = !holders.isEmpty();
            holders.add(holder);
        }
        return fireIfChanged(was);
    }

    public boolean set(final String holder) { return add(holder); }
    public boolean raise(final String holder) { return add(holder); }

    /** Removes a holder; true when the flag changed from set to clear. */
    public boolean remove(final String holder)
    {
        final boolean was;
        synchronized (holders)
        {
            was = !holders.isEmpty();
            holders.remove(holder);
        }
        return fireIfChanged(was);
    }

    public boolean clear(final String holder) { return remove(holder); }
    public boolean lower(final String holder) { return remove(holder); }

    /** Removes every holder. */
    public boolean clear()
    {
        final boolean was;
        synchronized (holders)
        {
            was = !holders.isEmpty();
            holders.clear();
        }
        return fireIfChanged(was);
    }

    public boolean isSet()
    {
        synchronized (holders)
        {
            return !holders.isEmpty();
        }
    }

    public boolean isRaised() { return isSet(); }

    /** Tells the subclass the current state again. */
    public void refresh()
    {
        onChanged(isSet());
    }

    private boolean fireIfChanged(final boolean was)
    {
        synchronized (holders)
        {
            final boolean now = isSet();
            if (now != was)
            {
                onChanged(now);
            }
            return now != was;
        }
    }

    /** Called when the flag changes. */
    public void onChanged(final boolean isSet)
    {
        onChange(isSet);
    }

    public void onChange(final boolean isSet)
    {
    }
}
