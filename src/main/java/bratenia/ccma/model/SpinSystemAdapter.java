/*
 * Turns the broad SpinSystemListener notices into calls on empty hook methods, so a subclass
 * overrides only the hooks it needs. Several notices fan out to more than one hook in a fixed
 * order, and some pass through other notices of this class: shift and width changes both go
 * through spinDefChanged. Those inner calls are virtual, so a subclass that overrides
 * spinDefChanged itself also changes what shift and width notices reach.
 */
package bratenia.ccma.model;

/**
 * A SpinSystemListener that does nothing by itself: each notice is passed on to the narrower
 * hooks below (by spin system, spin definition, split or coupling), which a subclass overrides.
 */
public abstract class SpinSystemAdapter implements SpinSystemListener
{
    @Override
    public void spinSystemAdded(final int spinsysId)
    {
        onSpinAdded(spinsysId);
        // Start equals end, so hooks that work on a range see just the one system index.
        onSpinSystemsChanged(spinsysId, spinsysId);
    }

    @Override
    public void spinSystemRemoved(final int spinsysId)
    {
        onSpinRemoved(spinsysId);
        // The removed index is also reported as a changed range, so range hooks fire on removal
        // too.
        onSpinSystemsChanged(spinsysId, spinsysId);
    }

    @Override
    public void spinSystemChanged(final int spinsysId)
    {
        onSpinSystemsChanged(spinsysId, spinsysId);
    }

    @Override
    public void spinDefAdded(final int spinsysId, final int spinDefId)
    {
        // Three hooks fire in this order for one notice; a subclass overriding several of them is
        // called once for each.
        spinDefAdded(spinsysId, spinDefId, -1);
        spinAdded(spinsysId, spinDefId);
        onPeakAdded(spinsysId, spinDefId);
    }

    @Override
    public void spinDefRemoved(final int spinsysId, final int spinDefId)
    {
        spinDefRemoved(spinsysId, spinDefId, -1);
        spinRemoved(spinsysId, spinDefId);
        onPeakRemoved(spinsysId, spinDefId);
    }

    @Override
    public void spinDefChanged(final int spinsysId, final int spinDefId)
    {
        // This spinSystemChanged is the two-argument hook, not the listener method of the same
        // name; its second argument is the definition index, not the end of a range.
        childSystemChanged(spinsysId, spinDefId);
        spinDefReplaced(spinsysId, spinDefId);
        spinSystemChanged(spinsysId, spinDefId);
    }

    @Override
    public void spinDefShiftChanged(final int spinsysId, final int spinDefId)
    {
        // A shift change reaches five hooks in all: peakMoved with -1 for the whole definition,
        // spinDefMoved, then the three hooks of spinDefChanged.
        peakMoved(spinsysId, spinDefId, -1);
        spinDefMoved(spinsysId, spinDefId);
        spinDefChanged(spinsysId, spinDefId);
    }

    @Override
    public void spinDefWidthChanged(final int spinsysId, final int spinDefId)
    {
        // Width has no hook of its own and is handled as a general definition change.
        spinDefChanged(spinsysId, spinDefId);
    }

    @Override
    public void splitAdded(final int spinsysId, final int spinDefId, final int splitId)
    {
        // Order: peakReordered, then peakAdded, then onSplitChanged, which ends every split
        // notice.
        peakReordered(spinsysId, spinDefId, splitId);
        peakAdded(spinsysId, spinDefId, splitId);
        onSplitChanged(spinsysId, spinDefId, splitId);
    }

    @Override
    public void splitChanged(final int spinsysId, final int spinDefId, final int splitId)
    {
        peakChanged(spinsysId, spinDefId, splitId);
        onSplitChanged(spinsysId, spinDefId, splitId);
    }

    @Override
    public void splitRemoved(final int spinsysId, final int spinDefId, final int splitId)
    {
        // The index is the one the split had; a publisher that removes before notifying, as
        // Simulation does, leaves no split at it.
        peakRemoved(spinsysId, spinDefId, splitId);
        onSplitChanged(spinsysId, spinDefId, splitId);
    }

    @Override
    public void couplingAdded(final int spinsysId, final int spinDefId, final int coupledSpinDefId)
    {
        // All three coupling notices end here, so onCouplingChanged cannot tell adding, removing
        // and changing apart; a subclass that needs the kind overrides the listener methods
        // instead.
        onCouplingChanged(spinsysId, spinDefId, coupledSpinDefId);
    }

    @Override
    public void couplingRemoved(final int spinsysId, final int spinDefId, final int coupledSpinDefId)
    {
        onCouplingChanged(spinsysId, spinDefId, coupledSpinDefId);
    }

    @Override
    public void couplingChanged(final int spinsysId, final int spinDefId, final int coupledSpinDefId)
    {
        onCouplingChanged(spinsysId, spinDefId, coupledSpinDefId);
    }

    // hooks: spin systems (first to last index changed)
    public void onSpinSystemsChanged(final int start, final int end) { }
    public void onSpinAdded(final int spinsysId) { }
    public void onSpinRemoved(final int spinsysId) { }

    // hooks: spin definitions (third argument of the three-argument forms is unused: -1)
    public void spinDefAdded(final int spinsysId, final int spinDefId, final int unused) { }
    public void spinDefRemoved(final int spinsysId, final int spinDefId, final int unused) { }
    public void spinAdded(final int spinsysId, final int spinDefId) { }
    public void spinRemoved(final int spinsysId, final int spinDefId) { }
    public void onPeakAdded(final int spinsysId, final int spinDefId) { }
    public void onPeakRemoved(final int spinsysId, final int spinDefId) { }
    public void childSystemChanged(final int spinsysId, final int spinDefId) { }
    public void spinDefReplaced(final int spinsysId, final int spinDefId) { }
    public void spinSystemChanged(final int spinsysId, final int spinDefId) { }
    public void spinDefMoved(final int spinsysId, final int spinDefId) { }

    // hooks: splits (-1: the whole spin definition) and couplings
    public void peakMoved(final int spinsysId, final int spinDefId, final int splitId) { }
    public void peakReordered(final int spinsysId, final int spinDefId, final int splitId) { }
    public void peakAdded(final int spinsysId, final int spinDefId, final int splitId) { }
    public void peakReplaced(final int spinsysId, final int spinDefId, final int splitId) { }
    public void peakChanged(final int spinsysId, final int spinDefId, final int splitId) { }
    public void peakRemoved(final int spinsysId, final int spinDefId, final int splitId) { }
    /**
     * Called after the more specific peak hook of each split notice.
     */
    public void onSplitChanged(final int spinsysId, final int spinDefId, final int splitId) { }
    public void onCouplingChanged(final int spinsysId, final int spinDefId, final int coupledSpinDefId) { }
}
