/*
 * Keeps one CompoundSelectionLine2 per enabled compound of the current channel map, both in a map
 * from compound id to line and in the manager's line list. Fit-model and metaprofile changes call
 * updateLayoutInsets, which schedules one shared coalescing task. That task compares the ids that
 * already have lines with the enabled compounds, then removes the lines whose compounds dropped
 * out and adds lines for new ones. dispose removes and disposes every line before detaching the
 * listeners.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.app.sublinecache.SubLineManager;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase.ChangeKind;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.utils.events.CoalescingTask;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one compound selection line for each enabled compound of the current channel map.
 */
class ProfilerLineManager extends SubLineManager {
    /** The application context. */
    private final ProfilerApplication host;

    /**
     * Keys are the compound ids that currently own a line; addLine and removeLine keep this map
     * and getLines() in step.
     */
    private final Map linesByCompound = Maps.newHashMap();

    private ChangeListener2 compoundListener;
    private StateListener metaprofileListener;

    /**
     * Created lazily on the first update and reused for every later schedule.
     */
    private CoalescingTask updateTask = null;

    public ProfilerLineManager(ProfilerApplication host) {
        super(host);
        this.host = host;

        // The first update is scheduled after the listeners exist, so compounds already enabled at
        // construction get lines.
        addListeners();
        updateLayoutInsets();
    }

    @Override
    public void dispose() {
        // Lines are removed and disposed before the listeners go; a task still scheduled at that
        // point returns early once disposed is set.
        removeAllLines();
        removeListeners();

        super.dispose();
    }

    private void addListeners() {
        compoundListener = new ModelListener() {
            @Override
            public void concentrationChanged(CompoundId compound, Concentration old, Concentration value, boolean adjusting) {
                if (!adjusting) {
                    updateLayoutInsets();
                }
            }

            @Override
            public void modelChanged(boolean adjusting) {
                if (!adjusting) {
                    updateLayoutInsets();
                }
            }
        };
        host.getOverlayLines().getLines().addListener(false, compoundListener);

        metaprofileListener = obj -> updateLayoutInsets();
        host.getOverlayLines().addListener(metaprofileListener, ChangeKind.METAPROFILE);
    }

    private void removeListeners() {
        host.getOverlayLines().getLines().removeListener(compoundListener);
        host.getOverlayLines().removeListener(metaprofileListener);
    }

    /**
     * Schedules adding lines for newly enabled compounds and removing lines of compounds no longer enabled.
     */
    private void updateLayoutInsets() {
        if (updateTask == null) {
            updateTask = new CoalescingTask() {
                @Override
                public void run() {
                    // A task scheduled before dispose may still run, and the disposed check stops
                    // it from touching lines.
                    if (disposed) {
                        return;
                    }
                    // The keys are copied so that removeLine can change the map while the loop
                    // runs.
                    Set set = new HashSet(ProfilerLineManager.this.linesByCompound.keySet());
                    ChannelMap channels = host.getOverlayLines().getChannelMap();
                    Set newIds;
                    // No channel map means no enabled compounds, so every existing line is
                    // removed.
                    if (channels == null) {
                        newIds = ImmutableSet.of();
                    } else {
                        // Only compounds whose channel entry is enabled get a line. For example,
                        // with lines for A and B and enabled compounds B and C, A's line is
                        // removed, C's is added and B's is kept.
                        newIds = ImmutableSet.copyOf(channels.getMap().keySet()
                                                                      .stream()
                                                                      .filter(compound -> channels.get(compound).isEnabled())
                                                                      .iterator());
                    }
                    for (CompoundId oldId : (Set<CompoundId>) set) {
                        if ( !newIds.contains(oldId) ) {
                            removeLine(oldId);
                        }
                    }
                    for (CompoundId newId : (Set<CompoundId>) newIds) {
                        if ( !set.contains(newId) ) {
                            addLine(newId);
                        }
                    }
                }
            };
        }
        updateTask.schedule();
    }

    private void addLine(CompoundId compoundId) {
        FxThreads.ensureFx(true);

        Preconditions.checkArgument(compoundId != null);
        // A compound that already has a line is rejected, so the map never holds two lines for one
        // id.
        Preconditions.checkArgument( !linesByCompound.containsKey(compoundId) );

        CompoundSelectionLine2 line = new CompoundSelectionLine2(host, compoundId);
        linesByCompound.put(compoundId, line);
        getLines().add(line);
    }

    private void removeLine(CompoundId compound) {
        FxThreads.ensureFx(true);

        Preconditions.checkArgument(compound != null);

        CompoundSelectionLine2 line = (CompoundSelectionLine2) linesByCompound.get(compound);
        assert line != null : "line should be there to remove!";
        // The line leaves the view and the map before it is disposed.
        getLines().remove(line);
        linesByCompound.remove(compound);
        line.dispose();
    }

    private void removeAllLines() {
        // Iterates over an immutable copy of the keys because removeLine deletes from the map.
        Iterator iter = ((Set) ImmutableSet.copyOf(linesByCompound.keySet())).iterator();
        while (iter.hasNext()) {
            CompoundId key = (CompoundId) iter.next();
            removeLine(key);
        }

        assert linesByCompound.isEmpty();
    }

}
