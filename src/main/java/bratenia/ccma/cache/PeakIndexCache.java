package bratenia.ccma.cache;

import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.baseline.PeakFilter;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Cache of the peak index sets of compounds. Entries are invalidated when the spectrum,
 * the metaprofile, the compound cache or the profile model changes.
 */
public final class PeakIndexCache {
	
	/**
	 * System context.
	 */
	final OverlayLines context;
	
	/**
	 * Listeners attached to the cache.
	 */
	private final Set<PeakIndexListener> listeners = Sets.newHashSet();
	
	/**
	 * The cache.
	 */
	private final Map<CompoundId, ImmutableSet> cache = Maps.newHashMap();
	
	private StateListener selectionListener = null;
	private ChangeListener2 compoundListener = null;
	private SelectionObserver indexListener = null;
	
	/**
	 * Creates a peak index cache for the given application state.
	 * @param context The application state that this cache is designed to work for.
	 */
	public PeakIndexCache(OverlayLines context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}
		
		this.context = context;
		registerListeners();
	}

	public void clear() {
		unregisterListeners();
		listeners.clear();
		cache.clear();
	}
	
	private void registerListeners() {
		selectionListener = property -> {
			// A spectrum or metaprofile change drops every cached index set and tells listeners
			// everything is dirty.
			cache.clear();
			invalidateAll();
		};
		context.addListener(
				selectionListener, 
				GraphState.GraphProperty.SPECTRUM, 
				CnxDocumentBase.ChangeKind.METAPROFILE);
		
		indexListener = new SelectionObserver() {
			@Override
			public void entryChanged(CompoundId compound, boolean isSelected) {
				invalidate(compound);
			}
			
			@Override
			public void loadingStarted() {}

			@Override
			public void loadingFinished() {}
		};
		context.getCompoundSelection().addListener(indexListener);
		
		compoundListener = new ModelListener() {
			@Override
			public void modelChanged(boolean isDuringUndoRedo) {
				// Changes made during undo or redo are ignored. The cache relies on the compound
				// cache's entryChanged to invalidate after reloads.
				if (!isDuringUndoRedo) {
					invalidateAll();
				}
			}
			
			@Override
			public void clusterChanged(Cluster i,
					bratenia.ccma.core.values.Cluster oldValue,
					bratenia.ccma.core.values.Cluster newValue,
					boolean isDuringUndoRedo) {
				if (!isDuringUndoRedo) {
					invalidate(i.getCompoundId());
				}
			}
			
			@Override
			public void concentrationChanged(CompoundId source, 
					Concentration result,
					Concentration result2,
					boolean isDuringUndoRedo) {
				if (!isDuringUndoRedo) {
					invalidate(source);
				}
			}
		};
		context.getLines().addListener(false, compoundListener);
	}
	
	private void unregisterListeners() {
		context.removeListener(selectionListener);
		context.getCompoundSelection().removeListener(indexListener);
		context.getLines().removeListener(compoundListener);
	}
	
	/**
	 * Get the indices.
	 * @param f Compound of interest.
	 * @return Set of indices.
	 */
	public ImmutableSet getPeakIndices(final CompoundId f) {
		// Must run on the FX thread. The map is not synchronized, and this call is the only writer
		// apart from listener callbacks.
		FxThreads.checkFxThread(true);
		Preconditions.checkNotNull(f);
		
		ImmutableSet toReturn = ImmutableSet.of();
		// The result is computed once per compound and kept until it is invalidated. If the
		// compound is not loaded yet, the lookup returns null and that result is still cached.
		if (!cache.containsKey(f)) {
			/* Compute the peak indices */
			Compound compound = context.getCompoundSelection().getEntry(f);
			SpectralAxis axis = context.getSpectralAxis();
			cache.put(f, ImmutableSet.copyOf(PeakFilter.findPeakIndices(compound, axis)));
		}
		toReturn = cache.get(f);
		
		/* Return the peak indices for the requested compound */
		return toReturn;
	}
	
	/**
	 * Adds the given listener to the list of objects under management.
	 * @param listener The listener to add.  No changes on null.
	 */
	public void addListener(PeakIndexListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Removes the given listener from the list of managed objects.
	 * @param listener The listener to remove.  No changes on null.
	 */
	public void removeListener(PeakIndexListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Determines if the peak occurs in the compound at the given index.
	 * @param f Compound to check.
	 * @param offset Offset within the compound to check.
	 * @return True if peak present. False otherwise.
	 */
	public boolean containsPeak(CompoundId f, int offset) {
		return getPeakIndices(f).contains(offset);
	}
	
	/**
	 * Same as {@link #containsPeak(CompoundId, int)}: whether the cluster with the given index of
	 * the compound matches the spectrum.
	 */
	public boolean containsCluster(CompoundId f, int cluster) {
		return containsPeak(f, cluster);
	}

	/**
	 * What the compound table's "matched" column shows for a compound: the number of its
	 * clusters that match the spectrum, or null when the compound is not loaded or is not fitted
	 * by its peaks.
	 */
	public Integer getMatch(CompoundId f) {
		Preconditions.checkNotNull(f);
		final Compound r = context.getCompoundSelection().getEntry(f);
		if (r == null || r.getAnalysisMethod() != AnalysisMethod.PEAK_BASED) {
			return null;
		}
		return getPeakIndices(f).size();
	}

	/**
	 * Invalidates one compound in particular.
	 * @param f Compound to remove from cache.
	 */
	private final void invalidate(CompoundId f) {
		if (f == null) {
			// A null id is rejected, so listeners always receive a real compound.
			throw new IllegalArgumentException();
		}

		cache.remove(f);
		for (PeakIndexListener l : listeners) {
			l.peakIndicesInvalidated(f);
		}
	}
	
	/**
	 * Clears the entire cache. Tells "listeners" that everything's dirty.
	 */
	private final void invalidateAll() {
		cache.clear();
		for (PeakIndexListener l : listeners) {
			l.allPeakIndicesInvalidated();
		}
	}
}
