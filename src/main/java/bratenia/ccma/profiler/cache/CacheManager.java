/*
 * Connects the profile cache and the overlay lines to two sets of listeners. When the cache's
 * bases change, each compound is passed to areaChanged, and a filter change calls areasChanged. A
 * load event on the compound selection calls compoundUpdated, and a selected-compounds change
 * calls selectionUpdated. The constructor registers on all three sources, and dispose must undo
 * that when the Profiler closes.
 */
package bratenia.ccma.profiler.cache;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.cache.ProfileCache;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.units.ConcentrationResult;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the Profiler's line areas: it reads them from the profile cache's solver and tells the
 * compound table and the info lines when they, the loaded compounds or the selection change.
 */
public final class CacheManager implements LineController {
    private final ProfilerApplication context;
    /**
     * Copy-on-write sets let a listener add or remove listeners while an event is being sent,
     * without a ConcurrentModificationException, and a second add of the same listener is ignored.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Set<SelectionListener> selectionListeners = new CopyOnWriteArraySet<>();
    private final ProfileCache.Listener profileListener;
    private final bratenia.ccma.cache.SelectionListener compoundListener;
    private final StateListener selectionListener;

    public CacheManager(ProfilerApplication context) {
        Preconditions.checkNotNull(context);
        this.context = context;
        profileListener = new ProfileCache.Listener() {
            @Override
            public void onBasesChanged(Set bases) {
                // The set is raw, so each element is cast to Compound, and an element of another
                // type throws ClassCastException.
                for (Object compound : bases) {
                    listeners.forEach(l -> l.areaChanged((Compound) compound));
                }
            }

            @Override
            public void onFilterChanged(Range range) {
                // The new range is not used; any filter change tells every listener that all areas
                // changed.
                listeners.forEach(Listener::areasChanged);
            }
        };
        context.getProfileCache().addListener(profileListener);
        compoundListener = new bratenia.ccma.cache.SelectionListener() {
            @Override
            public void onCompoundLoaded(Compound compound, boolean loaded) {
                // The loaded flag is ignored, so loading and unloading a compound both notify.
                selectionListeners.forEach(l -> l.compoundUpdated(compound));
            }
        };
        context.getOverlayLines().getCompoundSelection().addListener(compoundListener);
        selectionListener = change -> selectionListeners.forEach(SelectionListener::selectionUpdated);
        context.getOverlayLines().addListener(selectionListener, OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR);
    }

    @Override
    public ConcentrationResult getArea(Compound compound) {
        // Always the area over the full range, whatever filter the cache has.
        return context.getProfileCache().getStore().getConcentrationOf(Range.FULL, compound);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addSelectionListener(SelectionListener listener) {
        selectionListeners.add(listener);
    }

    @Override
    public void removeSelectionListener(SelectionListener listener) {
        selectionListeners.remove(listener);
    }

    public void dispose() {
        context.getProfileCache().removeListener(profileListener);
        context.getOverlayLines().getCompoundSelection().removeListener(compoundListener);
        context.getOverlayLines().removeListener(selectionListener);
        // After the sources are detached, clearing the sets drops the remaining listeners, so no
        // later event reaches them.
        listeners.clear();
        selectionListeners.clear();
    }
}
