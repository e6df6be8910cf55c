/*
 * Holds an ordered list of spin systems, each with sites (SpinDef), couplings between sites and
 * per-site splits, flags and properties, all addressed by integer system and site indices.
 * Index-based accessors and mutators do their work under the model's own monitor. Mutators then
 * publish the matching SpinSystemListener callback on the EventBus after leaving it, so listeners
 * run without the lock. Most setters publish only when the stored value actually changes, but
 * setSplitProperty and setSiteFlag publish on every call. Systems and sites can be copied out as
 * opaque mementos and inserted back for undo.
 */
package bratenia.ccma.model;

import com.google.common.collect.Lists;

import bratenia.utils.events.EventBus;

import java.util.List;

/**
 * Indexed model of spin systems and their sites.
 * Changes are reported to the registered listeners.
 */
public abstract class SpinSystemModel
{
    /**
     * Raw list of SpinSystem objects; the position in the list is the system index, and elements
     * are cast on read.
     */
    private final List spinSystems = Lists.newArrayList();
    /**
     * Each model gets its own bus, so the copy constructor does not carry listeners over.
     */
    private EventBus changeNotifier = new EventBus();

    SpinSystemModel() // probably should get rid of this
    {
        // Starts with one empty system so index 0 is valid; the systemAdded event reaches no one
        // because the new bus has no subscribers yet.
        addSystem(-1);
    }

    public SpinSystemModel(SpinSystemModel model)
    {
        // Locks the source model so its list cannot change mid-copy; each system goes through
        // SpinSystem's copy constructor, and no events are published.
        synchronized (model)
        {
            for (SpinSystem spinSys1 : (List<SpinSystem>)model.spinSystems)
            {
                spinSystems.add(new SpinSystem(spinSys1));
            }
        }
    }

    ///////////////////////////////////////
    //
    //            Observer
    //
    ///////////////////////////////////////

    public final void addListener(SpinSystemListener listener, boolean atHead)
    {
        // atHead is passed straight to the bus.
        changeNotifier.subscribeWithFlag(atHead, listener);
    }

    public final void removeListener(SpinSystemListener listener)
    {
        changeNotifier.unsubscribe(listener);
    }

    public final EventBus getObservable()
    {
        // Hands out the bus itself, so callers can subscribe or publish outside the methods above.
        return changeNotifier;
    }

    //////////////////////////////////////
    //
    //          Accessors and mutators
    //
    ///////////////////////////////////////

    public final double getScale(int systemIndex)
    {
        synchronized (this)
        {
            // getSpinSystem rejects an out-of-range index with IllegalArgumentException.
            return getSpinSystem(systemIndex).getScale();
        }
    }

    public final void setScale(final int systemIndex, double value)
    {
        boolean changed = false;
        synchronized (this)
        {
            SpinSystem targetSys = getSpinSystem(systemIndex);
            // Exact comparison: setting an equal value changes nothing and publishes no event.
            if (targetSys.getScale() != value)
            {
                targetSys.setScale(value);
                changed = true;
            }
        }
        if (changed)
        {
            changeNotifier.publish(listener -> ((SpinSystemListener)listener).spinSystemChanged(systemIndex));
        }
    }

    /** Same as getSystemCount. */
    public final int getSpinSystemCount()
    {
        return getSystemCount();
    }

    public final int getSystemCount()
    {
        synchronized (this)
        {
            return spinSystems.size();
        }
    }

    /**
     * Adds a new spin system
     * @param index  index to insert at
     */
    public final void addSystem(int index)
    {
        // A null system makes insertSystem create a fresh empty one; -1 appends.
        insertSystem(index, null);
    }

    /**
     * Adds a new spin system
     * @param index  index to insert at
     */
    protected final void insertSystem(int index, SpinSystem system)
    {
        int insertAt;
        synchronized (this)
        {
            if (system == null)
            {
                system = new SpinSystem();
            }

            int smc = spinSystems.size();
            // With 2 systems, -1 resolves to position 2; indices 0 to 2 are accepted, while 3 or
            // -2 throw IllegalArgumentException.
            if (index == -1)
            {
                insertAt = smc;
            }
            else
            {
                insertAt = index;
            }
            if (insertAt < 0 || insertAt > smc)
            {
                throw new IllegalArgumentException();
            }
            spinSystems.add(insertAt, system);
        }
        // Published after the lock is released and carries the resolved position, so listeners see
        // 2 rather than -1.
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).systemAdded(insertAt));
    }

    /**
     * Removes a spin system.
     * Cannot remove the last one.
     * @param index  index of the spin system to remove
     */
    public final void removeSystem(final int index)
    {
        synchronized (this)
        {
            // At least one system must always remain; the count is checked first, so a one-system
            // model throws IllegalStateException even for a bad index.
            if (spinSystems.size() <= 1)
            {
                throw new IllegalStateException("Can't remove only spinsystem");
            }
            if (index < 0 || index >= spinSystems.size())
            {
                throw new IllegalArgumentException("bad index " + index);
            }
            spinSystems.remove(index);
        }
        // The event carries the index the system had before removal.
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).systemRemoved(index));
    }


    public final void addSpinDef(int systemIndex, int index1, int numProtons, double widthSw, double centerPpm)
    {
        synchronized (this)
        {
            // Builds a new site from the arguments before handing it to the system.
            SpinDef site = new SpinDef();
            site.setSpinCount(numProtons);
            site.setWidth(widthSw);
            site.setCenterPpm(centerPpm);
            // Placement at index1 is left to SpinSystem.addSpinDef.
            getSpinSystem(systemIndex).addSpinDef(site, index1);
        }
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).spinDefAdded(systemIndex, index1));
    }

    /**
     * Inserts an existing SpinDef as given, without building one; restoreSite relies on it.
     */
    protected final void addSpinDef(final int systemIndex, final int index1, SpinDef s2)
    {
        synchronized (this)
        {
            getSpinSystem(systemIndex).addSpinDef(s2, index1);
        }
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).spinDefAdded(systemIndex, index1));
    }

    public final void removeSpinDef(final int systemIndex, final int index1)
    {
        synchronized (this)
        {
            final SpinSystem sys = getSpinSystem(systemIndex);
            // The site is looked up by index and removed as an object; the event reports the
            // indices it had.
            sys.removeSpinDef(getSite(systemIndex, index1));
        }
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).spinDefRemoved(systemIndex, index1));
    }

    public final void addCoupling(final int systemIndex, final int index1, final int index2, double value)
    {
        synchronized (this)
        {
            final SpinSystem sys = getSpinSystem(systemIndex);
            // Couplings are stored against SpinDef objects, so both indices are resolved first,
            // and both must name sites of the same system.
            sys.addCoupling(getSite(systemIndex, index1), getSite(systemIndex, index2), value);
        }
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).couplingAdded(systemIndex, index1, index2));
    }

    public final void removeCoupling(final int systemIndex, final int index1, final int index2)
    {
        synchronized (this)
        {
            final SpinSystem sys = getSpinSystem(systemIndex);
            sys.removeCoupling(getSite(systemIndex, index1), getSite(systemIndex, index2));
        }
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).couplingRemoved(systemIndex, index1, index2));
    }

    public final double getCouplingHz(final int systemIndex, final int index1, final int index2)
    {
        synchronized (this)
        {
            final SpinSystem sys = getSpinSystem(systemIndex);
            return sys.getCoupling(getSite(systemIndex, index1), getSite(systemIndex, index2));
        }
    }

    public final void setCouplingHz(final int systemIndex, final int index1, final int index2, double value)
    {
        boolean changed = false;
        synchronized (this)
        {
            final SpinSystem sys = getSpinSystem(systemIndex);
            final SpinDef atom1 = getSite(systemIndex, index1);
            final SpinDef atom2 = getSite(systemIndex, index2);
            // Exact comparison with the stored coupling; an equal value publishes nothing.
            if (value != sys.getCoupling(atom1, atom2))
            {
                sys.setCoupling(atom1, atom2, value);
                changed = true;
            }
            // else nothing!
        }
        if (changed)
        {
            changeNotifier.publish(listener -> ((SpinSystemListener)listener).couplingChanged(systemIndex, index1, index2));
        }
    }

    /** @return the sorted definitions coupled to sd */
    public final int[] getCouplingPartners(int systemIndex, int index)
    {
        synchronized (this)
        {
            SpinSystem system = getSpinSystem(systemIndex);
            int[] indices = system.getCoupledIndices(getSite(systemIndex, index));
            assert (indices != null);
            // Returns the array SpinSystem produces; the assert is checked only when assertions
            // are enabled.
            return indices;
        }
    }

    public final int getCouplingCount()
    {
        synchronized (this)
        {
            int couplingCount = 0;
            // getSystemCount and getSpinSystem re-enter the monitor already held here, which Java
            // allows.
            for (int sysCnt = 0; sysCnt < getSystemCount(); sysCnt++)
            {
                SpinSystem system = getSpinSystem(sysCnt);
                int siteCount = system.getSpinDefCount();
                for (int siteCnt = 0; siteCnt < siteCount; siteCnt++)
                {
                    SpinDef site = system.getSpinDef(siteCnt);
                    couplingCount += system.getCoupledIndices(site).length;
                }
            }
            // Each coupling is counted from both of its sites, so the sum is halved; 3 sites fully
            // coupled give 6 counts and 3 couplings.
            return couplingCount / 2;
        }
    }

    //  site stuff

    public final int getSpinCount(int systemIndex, int siteIndex)
    {
        synchronized (this)
        {
            return getSpinSystem(systemIndex).getSpinDef(siteIndex).getSpinCount();
        }
    }

    // watch idempotency
    public final void setSpinCount(final int systemIndex, final int siteIndex, int value)
    {
        boolean changed = false;
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            // An equal count publishes nothing.
            if (site.getSpinCount() != value)
            {
                site.setSpinCount(value);
                changed = true;
            }
        }
        if (changed)
        {
            changeNotifier.publish(listener -> ((SpinSystemListener)listener).spinDefChanged(systemIndex, siteIndex));
        }
    }

    /** @return the number of spins (protons) of the system, or of all for -1 */
    public final int getSpinCount(int systemIndex)
    {
        synchronized (this)
        {
            int cnt;
            // -1 totals getDimension over all systems: two systems of dimension 3 and 4 give 7.
            if (systemIndex == -1)
            {
                cnt = 0;
                for (SpinSystem sys : (List<SpinSystem>)spinSystems)
                {
                    cnt += sys.getDimension();
                }
            }
            else
            {
                cnt = getSpinSystem(systemIndex).getDimension();
            }
            return cnt;
        }
    }

    public final int getSpinDefCount(int systemIndex)
    {
        synchronized (this)
        {
            int count;
            if (systemIndex == -1)
            {
                // -1 totals the site count over all systems.
                count = 0;
                for (SpinSystem sys : (List<SpinSystem>)spinSystems)
                {
                    count += sys.getSpinDefCount();
                }
            }
            else
            {
                count = getSpinSystem(systemIndex).getSpinDefCount();
            }
            return count;
        }
    }

    public final double getWidth(final int systemIndex, final int siteIndex)
    {
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            return site.getWidth();
        }
    }

    public final void setWidth(final int systemIndex, final int siteIndex, double value)
    {
        boolean changed = false;
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            // An equal width publishes nothing.
            if (site.getWidth() != value)
            {
                site.setWidth(value);
                changed = true;
            }
        }
        if (changed)
        {
            changeNotifier.publish(listener -> ((SpinSystemListener)listener).spinDefWidthChanged(systemIndex, siteIndex));
        }
    }

    public final double getCenterPpm(final int systemIndex, final int siteIndex)
    {
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            return site.getCenterPpm();
        }
    }

    public final void setCenterPpm(final int systemIndex, final int siteIndex, double value)
    {
        boolean changed = false;
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            // An equal shift publishes nothing.
            if (site.getCenterPpm() != value)
            {
                site.setCenterPpm(value);
                changed = true;
            }
        }
        if (changed)
        {
            changeNotifier.publish(listener -> ((SpinSystemListener)listener).spinDefShiftChanged(systemIndex, siteIndex));
        }
    }

    public final int getSplitCount()
    {
        synchronized (this)
        {
            int splitCount = 0;
            // Sums the per-site split counts over every site of every system.
            for (int sysCnt = 0; sysCnt < getSystemCount(); sysCnt++)
            {
                final int siteCount = getSpinDefCount(sysCnt);
                for (int siteCnt = 0; siteCnt < siteCount; siteCnt++)
                {
                    splitCount += getSplitCount(sysCnt, siteCnt);
                }
            }
            return splitCount;
        }
    }

    public final int getSplitCount(int systemIndex, int siteIndex)
    {
        synchronized (this)
        {
            return getSpinSystem(systemIndex).getSpinDef(siteIndex).getSplitCount();
        }
    }

    public final void setSplitProperty(int systemIndex, int siteIndex, int splitIndex, int propertyIndex, double value)
    {
        int index2;
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            // A site with 2 splits and -1 resolves to split index 2.
            if (splitIndex == -1)
            {
                // -1 uses the site's current split count as the split index.
                index2 = site.getSplitCount();
            }
            else
            {
                index2 = splitIndex;
            }
            site.setSplitProperty(index2, propertyIndex, value);
        }
        // Publishes on every call, even if the value did not change, with the resolved split
        // index.
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).splitChanged(systemIndex, siteIndex, index2));
    }

    public final void setSiteFlag(final int systemIndex, final int siteIndex, int value)
    {
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            // No change check, so every call publishes.
            site.setFlag(value);
        }
        // The event carries the flag value itself rather than a property index.
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).siteFlagChanged(systemIndex, siteIndex, value));
    }

    public final int getSiteFlag(final int systemIndex, final int siteIndex, int propIndex)
    {
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            // propIndex selects which flag to read, whereas setSiteFlag takes no index.
            int flagValue = site.getFlag(propIndex);
            return flagValue;
        }
    }

    /////////////

    public final double getSiteProperty(final int systemIndex, final int siteIndex, int propIndex)
    {
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            return site.getProperty(propIndex);
        }
    }

    public final void setSiteProperty(final int systemIndex, final int siteIndex, int propIndex, double value)
    {
        boolean changed = false;
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            // Exact comparison; an equal value publishes nothing.
            if (site.getProperty(propIndex) != value)
            {
                site.setProperty(propIndex, value);
                changed = true;
            }
        }
        if (changed)
        {
            changeNotifier.publish(listener -> ((SpinSystemListener)listener).sitePropertyChanged(systemIndex, siteIndex, propIndex));
        }
    }

    //////////////////////////////////////
    //
    //             NOT PUBLIC!!
    //
    ///////////////////////////////////////

    protected final SpinSystem getSpinSystem(int index)
    {
        synchronized (this)
        {
            // The only system-index check in this class; every index-based method reaches a system
            // through here.
            if (index < 0 || spinSystems.size() <= index)
            {
                throw new IllegalArgumentException(index + " is a bad index");
            }
            return (SpinSystem)spinSystems.get(index);
        }
    }

    protected final SpinDef getSite(int ssIndex, int atomIndex)
    {
        synchronized (this)
        {
            return getSpinSystem(ssIndex).getSpinDef(atomIndex);
        }
    }

    /////////////////////////////////////////
    //
    //             Undo support
    //
    /////////////////////////////////////////

    public final Object saveSite(final int systemIndex, final int siteIndex)
    {
        synchronized (this)
        {
            SpinDef original = getSite(systemIndex, siteIndex);
            // Returned as a plain Object so callers hold an opaque memento rather than the model's
            // own site.
            SpinDef copy = new SpinDef(original);
            return copy;

        }
    }

    public final void restoreSite(final int systemIndex, final int siteIndex, Object savedSite)
    {
        // Anything that is not a SpinDef, including null, is rejected with
        // IllegalArgumentException.
        if (!(savedSite instanceof SpinDef))
        {
            throw new IllegalArgumentException("invalid memento");
        }
        // Copied again so the same memento can be restored more than once without the model
        // sharing that instance.
        SpinDef cpy = new SpinDef((SpinDef)savedSite);
        // Goes through the add path, so it publishes spinDefAdded for siteIndex.
        addSpinDef(systemIndex, siteIndex, cpy);
    }

    public final Object saveSystem(final int systemIndex)
    {
        synchronized (this)
        {
            SpinSystem theSys = getSpinSystem(systemIndex);
            // Built by SpinSystem's copy constructor and returned as an opaque memento.
            SpinSystem copy = new SpinSystem(theSys);
            return copy;

        }
    }

    public final void restoreSystem(int index, Object system)
    {
        if (!(system instanceof SpinSystem))
        {
            throw new IllegalArgumentException("invalid memento");
        }
        // Copied so the memento stays reusable; insertSystem then validates the index (-1 appends)
        // and publishes systemAdded.
        SpinSystem copySys = new SpinSystem((SpinSystem)system);
        insertSystem(index, copySys);
    }
}
