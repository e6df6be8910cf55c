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
     * Starts with one empty spin system when the package constructor is used; removeSystem keeps
     * at least one.
     */
    private final List spinSystems = Lists.newArrayList();
    private EventBus changeNotifier = new EventBus();

    SpinSystemModel() // probably should get rid of this
    {
        // -1 means append, so a new model holds exactly one empty spin system.
        addSystem(-1);
    }

    public SpinSystemModel(SpinSystemModel model)
    {
        synchronized (model)
        {
            for (SpinSystem spinSys1 : (List<SpinSystem>)model.spinSystems)
            {
                // A deep copy: each spin system is copied, not shared, while the listeners are not
                // copied.
                spinSystems.add(new SpinSystem(spinSys1));
            }
        }
    }

    ///////////////////////////////////////
    //
    //            Observer
    //
    ///////////////////////////////////////

    public final void notifyObservers(SpinSystemListener listener, boolean add)
    {
        // add chooses whether the listener is subscribed or not; the overload below only
        // unsubscribes.
        changeNotifier.subscribeWithFlag(add, listener);
    }

    public final void notifyObservers(SpinSystemListener listener)
    {
        changeNotifier.unsubscribe(listener);
    }

    public final EventBus getObservable()
    {
        return changeNotifier;
    }

    //////////////////////////////////////
    //
    //          Accessors and mutators
    //
    ///////////////////////////////////////

    public final double getValue(int systemIndex)
    {
        synchronized (this)
        {
            return getSpinSystem(systemIndex).getScale();
        }
    }

    public final void setValue(final int systemIndex, double value)
    {
        boolean changed = false;
        synchronized (this)
        {
            SpinSystem targetSys = getSpinSystem(systemIndex);
            if (targetSys.getScale() != value)
            {
                targetSys.setScale(value);
                changed = true;
            }
        }
        if (changed)
        {
            // Notified outside the lock, so listeners that read the model back do not run while
            // holding it.
            changeNotifier.publish(listener -> ((SpinSystemListener)listener).valueChanged(systemIndex));
        }
    }

    /** Same as getSystemCount. */
    public final int getSpinSystemCount()
    {
        return getSystemCount();
    }

    /** @return the number of splits (bonds' orders) of all systems */
    public final int getSplitCount()
    {
        return getTotalBonds();
    }

    /** @return the number of couplings of all systems */
    public final int getCouplingCount()
    {
        return countBonds();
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
            // -1 appends; any other index must be between 0 and the current size.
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
                // Checked only after a new SpinSystem may have been made; no notice goes out when
                // this throws.
                throw new IllegalArgumentException();
            }
            spinSystems.add(insertAt, system);
        }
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
            // At least one spin system is always kept; a model of one rejects removal before the
            // index is checked.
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
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).systemRemoved(index));
    }


    public final void addBond(int systemIndex, int index1, int index2, double weight, double value)
    {
        synchronized (this)
        {
            SpinDef site = new SpinDef();
            site.setIndex(index2);
            site.setWeight(weight);
            site.setAux(value);
            getSpinSystem(systemIndex).addSpinDef(site, index1);
        }
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).bondChanged(systemIndex, index1));
    }

    protected final void setBond(final int systemIndex, final int index1, SpinDef s2)
    {
        synchronized (this)
        {
            getSpinSystem(systemIndex).addSpinDef(s2, index1);
        }
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).bondChanged(systemIndex, index1));
    }

    public final void removeBond(final int systemIndex, final int index1)
    {
        synchronized (this)
        {
            final SpinSystem sys = getSpinSystem(systemIndex);
            sys.removeSpinDef(getSite(systemIndex, index1));
        }
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).bondRemoved(systemIndex, index1));
    }

    public final void setBondValue(final int systemIndex, final int index1, final int index2, double value)
    {
        synchronized (this)
        {
            final SpinSystem sys = getSpinSystem(systemIndex);
            sys.addCoupling(getSite(systemIndex, index1), getSite(systemIndex, index2), value);
        }
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).bondValueChanged(systemIndex, index1, index2));
    }

    public final void linkBond(final int systemIndex, final int index1, final int index2)
    {
        synchronized (this)
        {
            final SpinSystem sys = getSpinSystem(systemIndex);
            sys.removeCoupling(getSite(systemIndex, index1), getSite(systemIndex, index2));
        }
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).bondLinked(systemIndex, index1, index2));
    }

    public final double getBondValue(final int systemIndex, final int index1, final int index2)
    {
        synchronized (this)
        {
            final SpinSystem sys = getSpinSystem(systemIndex);
            return sys.getCoupling(getSite(systemIndex, index1), getSite(systemIndex, index2));
        }
    }

    public final void setBondWeight(final int systemIndex, final int index1, final int index2, double value)
    {
        boolean changed = false;
        synchronized (this)
        {
            final SpinSystem sys = getSpinSystem(systemIndex);
            final SpinDef atom1 = getSite(systemIndex, index1);
            final SpinDef atom2 = getSite(systemIndex, index2);
            // Nothing is done and nobody is notified when the weight is unchanged.
            if (value != sys.getCoupling(atom1, atom2))
            {
                sys.setCoupling(atom1, atom2, value);
                changed = true;
            }
            // else nothing!
        }
        if (changed)
        {
            changeNotifier.publish(listener -> ((SpinSystemListener)listener).bondWeightChanged(systemIndex, index1, index2));
        }
    }

    public final int[] getBondIndices(int systemIndex, int index)
    {
        synchronized (this)
        {
            SpinSystem system = getSpinSystem(systemIndex);
            int[] indices = system.getCoupledIndices(getSite(systemIndex, index));
            assert (indices != null);
            return indices;
        }
    }

    public final int countBonds()
    {
        synchronized (this)
        {
            int bondCount = 0;
            for (int sysCnt = 0; sysCnt < getSystemCount(); sysCnt++)
            {
                SpinSystem system = getSpinSystem(sysCnt);
                int siteCount = system.getSpinDefCount();
                for (int siteCnt = 0; siteCnt < siteCount; siteCnt++)
                {
                    SpinDef site = system.getSpinDef(siteCnt);
                    bondCount += system.getCoupledIndices(site).length;
                }
            }
            // Each bond is counted from both of its sites, so the sum is halved; 3 sites fully
            // coupled give 6 counts and 3 bonds.
            return bondCount / 2;
        }
    }

    //  site stuff

    public final int getSiteIndex(int systemIndex, int siteIndex)
    {
        synchronized (this)
        {
            return getSpinSystem(systemIndex).getSpinDef(siteIndex).getIndex();
        }
    }

    // watch idempotency
    public final void setSiteValue(final int systemIndex, final int siteIndex, int value)
    {
        boolean changed = false;
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            if (site.getIndex() != value)
            {
                site.setIndex(value);
                changed = true;
            }
        }
        if (changed)
        {
            changeNotifier.publish(listener -> ((SpinSystemListener)listener).siteValueChanged(systemIndex, siteIndex));
        }
    }

    public final int getSiteTotal(int systemIndex)
    {
        synchronized (this)
        {
            int cnt;
            // -1 totals across all systems instead of reading one.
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

    public final int getAtomCount(int systemIndex)
    {
        synchronized (this)
        {
            int count;
            if (systemIndex == -1)
            {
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

    public final double getSiteWeight(final int systemIndex, final int siteIndex)
    {
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            return site.getWeight();
        }
    }

    public final void setSiteWeight(final int systemIndex, final int siteIndex, double value)
    {
        boolean changed = false;
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            if (site.getWeight() != value)
            {
                site.setWeight(value);
                changed = true;
            }
        }
        if (changed)
        {
            changeNotifier.publish(listener -> ((SpinSystemListener)listener).siteWeightChanged(systemIndex, siteIndex));
        }
    }

    public final double getSiteAux(final int systemIndex, final int siteIndex)
    {
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            return site.getAux();
        }
    }

    public final void setSiteAux(final int systemIndex, final int siteIndex, double value)
    {
        boolean changed = false;
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            if (site.getAux() != value)
            {
                site.setAux(value);
                changed = true;
            }
        }
        if (changed)
        {
            changeNotifier.publish(listener -> ((SpinSystemListener)listener).siteAuxChanged(systemIndex, siteIndex));
        }
    }

    public final int getTotalBonds()
    {
        synchronized (this)
        {
            int bondCount = 0;
            for (int sysCnt = 0; sysCnt < getSystemCount(); sysCnt++)
            {
                final int siteCount = getAtomCount(sysCnt);
                for (int siteCnt = 0; siteCnt < siteCount; siteCnt++)
                {
                    bondCount += getBondOrder(sysCnt, siteCnt);
                }
            }
            return bondCount;
        }
    }

    public final int getBondOrder(int systemIndex, int siteIndex)
    {
        synchronized (this)
        {
            return getSpinSystem(systemIndex).getSpinDef(siteIndex).getOrder();
        }
    }

    public final void setBondProperty(int systemIndex, int siteIndex, int bondIndex, int propertyIndex, double value)
    {
        int index2;
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            if (bondIndex == -1)
            {
                // -1 uses the site's current order as the bond index.
                index2 = site.getOrder();
            }
            else
            {
                index2 = bondIndex;
            }
            site.setBondProperty(index2, propertyIndex, value);
        }
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).bondPropertyChanged(systemIndex, siteIndex, index2));
    }

    /**
     * Notifies even when the flag does not change.
     */
    public final void setSiteFlag(final int systemIndex, final int siteIndex, int value)
    {
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
            site.setFlag(value);
        }
        changeNotifier.publish(listener -> ((SpinSystemListener)listener).siteFlagChanged(systemIndex, siteIndex, value));
    }

    public final int getSiteFlag(final int systemIndex, final int siteIndex, int propIndex)
    {
        synchronized (this)
        {
            SpinDef site = getSpinSystem(systemIndex).getSpinDef(siteIndex);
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
            // The copy becomes the memento, so later edits to the live site do not change it.
            SpinDef copy = new SpinDef(original);
            return copy;

        }
    }

    public final void restoreSite(final int systemIndex, final int siteIndex, Object savedSite)
    {
        if (!(savedSite instanceof SpinDef))
        {
            throw new IllegalArgumentException("invalid memento");
        }
        // Copied again so the memento can be restored more than once.
        SpinDef cpy = new SpinDef((SpinDef)savedSite);
        setBond(systemIndex, siteIndex, cpy);
    }

    public final Object saveSystem(final int systemIndex)
    {
        synchronized (this)
        {
            SpinSystem theSys = getSpinSystem(systemIndex);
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
        SpinSystem copySys = new SpinSystem((SpinSystem)system);
        // Restores by inserting a copy at index, not by replacing what is there; listeners see a
        // systemAdded event.
        insertSystem(index, copySys);
    }
}
