package bratenia.ccma.cache;

import bratenia.utils.range.Range;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.core.model.compound.CompoundSettings;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetChangeTracker;
import bratenia.ccma.legacyuuid.SetManagerListener;
import bratenia.ccma.refcomps.update.ClearSelectionCommand;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.baseline.ConcentrationBound;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.h.compoundtable.CompoundTable;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.StopWatch;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.control.SortEvent;

/**
 * Transient cache of compounds with data post-processed to support display and analysis.
 * Compounds are loaded asynchronously. Recently used compounds are retained up to the
 * preferred maximum number; compounds visible or selected in the table and those in the
 * channel map are kept beyond that.
 */
public final class CompoundCache {
	
	/**
	 * Current system context.
	 */
	private final OverlayLines context;
	
	/**
	 * Compounds currently loaded, by identifier.
	 */
	private final Map<CompoundId, Compound> entries = new HashMap<>(250);
	
	/**
	 * Retained cache holding recently used compounds.
	 */
	private final Map<CompoundId, Compound> retainedEntries = new HashMap<>(250);
	
	/**
	 * Concentration results of the loaded compounds.
	 */
	private final Map<CompoundId, Concentration> resultsByCompound = Maps.newHashMap();
	
	/**
	 * Compounds waiting to be loaded.
	 */
	private final Deque<CompoundId> loadQueue = Lists.newLinkedList();
	
	/**
	 * Observers of this cache.
	 */
	private final Set<SelectionObserver> listeners = Sets.newHashSet();
	
	/**
	 * Number of compounds loaded by the running loader so far.
	 */
	private int pendingLoads = 0;
	
	/**
	 * Whether a loader thread is running. Guarded by the load queue lock.
	 */
	private boolean loaderRunning = false;
	
	/**
	 * Reference to the compound table that this cache is intended to support.
	 */
	private CompoundTable table = null;
	
	private StateListener selectionListener;
	private ChangeListener2 sourceListener;
	private SetChangeTracker libraryListener;
	private EventHandler sortHandler = null;

	/**
	 * Creates a compound cache for the given application state.
	 * @param context The application state that this cache is designed to work for.
	 */
	public CompoundCache(OverlayLines context) {
		Preconditions.checkArgument(context != null);
		
		this.context = context;
		registerListeners();
	}
	
	public void clear() {
		unregisterListeners();
		listeners.clear();

		synchronized (loadQueue) {
			loadQueue.clear();
		}
		
		synchronized (entries) {
			this.entries.clear();
			this.retainedEntries.clear();
			this.resultsByCompound.clear();
		}
	}

	private void registerListeners() {
		selectionListener = changed -> {
			if (GraphState.GraphProperty.SPECTRUM.equals(changed)) {
				clearAll(false);
				scheduleRefresh();
			} else if (CnxDocumentBase.ChangeKind.METAPROFILE.equals(changed)) {
				// A spectrum or metaprofile change invalidates every loaded compound. Retained
				// entries are kept (false) so they can be reprocessed without reloading from the
				// library.
				clearAll(false);
				scheduleRefresh();
			} else if (OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR.equals(changed)) {
				//	Load the selected compounds, if any:
				Set compoundsSelected = context.getSelectedCompounds();
				// The selected compounds are prepended to the load queue, ahead of work already
				// waiting.
				synchronized(entries) {
					if (!compoundsSelected.isEmpty()) {
						loadCompounds(Lists.newArrayList(compoundsSelected));
					}
				}
			} else if (OverlayLines.ChangeEvent.ACTIVE_CSET_CONTENTS.equals(changed)) {
				scheduleRefresh();
			}
		};
		context.addListener(
				selectionListener, 
				GraphState.GraphProperty.SPECTRUM, 
				CnxDocumentBase.ChangeKind.METAPROFILE,
				OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR,
				OverlayLines.ChangeEvent.ACTIVE_CSET_CONTENTS);
		
		sourceListener = new ModelListener() {
			@Override
			public void clusterChanged(Cluster cluster, bratenia.ccma.core.values.Cluster oldValue,
					bratenia.ccma.core.values.Cluster newValue, boolean isDuringUndoRedo) {
				CompoundId id = cluster.getCompoundId();
				synchronized (entries) {
					Compound e = entries.get(id);
					if (e != null) {
						e.setClusterFit(cluster.getCluster(), newValue);
					}
				}
			}
			
			@Override
			public void concentrationChanged(CompoundId representing, 
					Concentration old, Concentration to, 
					boolean b) {
				synchronized (entries) {
					Compound e = entries.get(representing);
					if (e == null) {
						// A compound that is not loaded is only loaded when it gains a non-empty
						// concentration. Loading is queued on the FX thread, as scheduleRefresh
						// does.
						if (!to.isEmpty()) {
							FxThreads.runOnFxThread(new Runnable() { 
								@Override public void run() { 
									loadCompounds(Arrays.asList(representing));
								}
							});
						}
					}
					else {
						e.setConcentration(to);
					}
				}
			}
		};
		
		context.getLines().addListener(true, sourceListener);		
		libraryListener = new SetManagerListener() {
			@Override
			public void compoundModified(BaseCompound definition, String set, boolean complete) {
				// A modified library definition is also dropped from the retained entries, so the
				// next load reads it again instead of reusing the stale copy.
				evict(definition.getId(), true);
			}
			
			@Override
			public void compoundAdded(BaseCompound definition, String set, boolean complete) {
				if (!complete) {
					scheduleRefresh();
				}
			}
			
			@Override
			public void libraryReloaded(boolean complete) {
				if (!complete) {
					scheduleRefresh();
				}
			}
		};
		FxThreads.runLater(new Runnable() {
			@Override public void run() { LibraryDatabase.getDefault().addListener(libraryListener); }
		});
	}
	
	private void unregisterListeners() {
		context.removeListener(selectionListener);
		context.getLines().removeListener(sourceListener);
		LibraryDatabase.getDefault().removeListener(libraryListener);
		
		if (table != null) {
			final EventType sortEvent = SortEvent.<CompoundTable>sortEvent();
			table.removeEventHandler(sortEvent, sortHandler);
		}
	}
	
	/**
	 * Sets the linked table.
	 * @param profileTable The compound table this cache should try to keep up-to-date.
	 */
	public void setTable(CompoundTable profileTable) {
		Preconditions.checkNotNull(profileTable);
		// The sort handler is registered only once and removed in unregisterListeners, which
		// assumes a single table.
		Preconditions.checkState(table == null, "This method can only be called once");
		
		table = profileTable;
		scheduleRefresh();
		
		sortHandler = event -> scheduleRefresh();
		final EventType sortEvent = SortEvent.<CompoundTable>sortEvent();
		table.addEventHandler(sortEvent, sortHandler);
	}
	
	/**
	 * Determines if this cache is currently loading one or more entries.
	 * This is the result of an asynchronous load.
	 * @return True if loading. False if not loading.
	 */
	public boolean isLoading() {
		// pendingLoads is updated by the loader thread outside any lock, so this is only a hint.
		return pendingLoads > 0;
	}
	
	/**
	 * Gets the entry from the cache.
	 * @param source Source of the lookup.
	 * @return Compound present there. Can be null.
	 */
	public Compound getEntry(final CompoundId source) {
		if (source == null) {
			return null;
		}

		Compound toGet;
		synchronized (entries) {
			toGet = entries.get(source);
		}
		return toGet;
	}
	
	/**
	 * The profile (peaks placed on the spectrum) of a loaded compound, or null.
	 */
	public bratenia.ccma.core.model.compound.CompoundProfile getProfile(final CompoundId source) {
		return getEntry(source);
	}

	/**
	 * Same as {@link #getEntry(CompoundId)}: the loaded compound, or null.
	 */
	public Compound getCompound(final CompoundId source) {
		return getEntry(source);
	}

	/**
	 * Whether no compound is loaded.
	 */
	public boolean isEmpty() {
		synchronized (entries) {
			return entries.isEmpty();
		}
	}

	/**
	 * The fit settings of a loaded compound, or null when it is not loaded.
	 * @param source Source of the lookup.
	 */
	public CompoundSettings getSettings(final CompoundId source) {
		final Compound entry = getEntry(source);
		if (entry == null) {
			return null;
		}
		return new CompoundSettings() {
			@Override
			public AnalysisMethod getAnalysisMethod() {
				return entry.getAnalysisMethod();
			}

			@Override
			public int getTransformCount() {
				// A cluster has a transform window when at least one side of its bounds is finite.
				int count = 0;
				final int clusters = entry.getClusterCount();
				for (int cluster = 0; cluster < clusters; cluster++) {
					final Range bounds = entry.getBounds(cluster);
					if (!Double.isInfinite(bounds.getMin()) || !Double.isInfinite(bounds.getMax())) {
						count++;
					}
				}
				return count;
			}
		};
	}

	/**
	 * The highest concentration the loaded compound can have in the spectrum (the bound computed
	 * when it was loaded), or {@link Concentration#EMPTY} when it is not loaded.
	 * @param source Source of the lookup.
	 */
	public Concentration getMaximumConcentration(final CompoundId source) {
		return getResult(source);
	}

	/**
	 * Gets the concentration result of a loaded compound.
	 * @param source Source of the lookup.
	 * @return The result, or {@link Concentration#EMPTY} if none is present.
	 */
	public Concentration getResult(CompoundId source) {
		if (source == null) {
			return Concentration.EMPTY;
		}
		
		synchronized (entries) {
			Concentration result = resultsByCompound.get(source);
			if (result == null)
				result = Concentration.EMPTY;
			return result;
		}
	}
	
	/**
	 * Queues the given compounds for loading into the cache.
	 * @param compounds The compounds to load.
	 */
	private void loadCompounds(List<CompoundId> compounds) {
		if (compounds == null || compounds.isEmpty()) {
			return;
		}
		
		synchronized (loadQueue) {
			//	Reverse iteration causes all the elements to be pushed onto the stack in the
			//	source sequence:
			for (int i = compounds.size() - 1; i >= 0; i--) {
				loadQueue.addFirst(compounds.get(i));
			}
			
			//	Spin up a thread to process these items:
			if (!loaderRunning) {
				loaderRunning = true;
				new LoaderThread().start();
			}
		}
	}
	
	/**
	 * Rebuilds the load queue from the compounds visible or selected in the table and
	 * those in the channel map.
	 */
	private void scheduleRefresh() {
		FxThreads.runOnFxThread(new Runnable() {
			@Override
			public void run() {
				final ChannelMap scm = context.getChannelMap();
				
				final int tableCount = (table == null ? 0 : table.getItems().size());
				final int channelCount = (scm == null || scm.size() == 0) ? 0 : scm.size();
				
				// With no visible table rows and no channel map there is nothing to keep loaded.
				// Pending loads are dropped, but loaded entries stay.
				if (tableCount <= 0 && channelCount == 0) {
					/* Clear the load queue */
					synchronized (loadQueue) {
						loadQueue.clear();
					}
				} else {
					List<CompoundId> visible = new ArrayList<>();
					if (table != null) {
						visible.addAll(table.getVisibleCompoundIds());
					}
					if (scm != null) {
						visible.addAll(scm.getCompoundIds());
					}
					/*  Add selected analytes */
					if (table != null) {
						visible.addAll(table.getSelectedCompoundIds());
					}
					
					//	Now modify the loading queue:
					synchronized (loadQueue) {
						//	Pitch everything in it.
						loadQueue.clear();

						//	Now ensure that we're hanging onto whatever's appropriate to
						//	hang onto.
						evictStale(visible);
						
						//	Now add everything interesting:
						loadCompounds(visible);
					}
				}
			}
		});
	}
	
	/**
	 * Stores an entry into the cache, together with its concentration result.
	 * @param entry The entry to store.
	 */
	private void storeEntry(Compound entry, SpectralAxis axis, ChannelMap channels) {
		Preconditions.checkArgument(entry != null);
		Preconditions.checkArgument(axis != null);
		
		entry.setSpectralAxis(axis);
		entry.setChannelMap(channels);
		
		final Concentration result = 
				ConcentrationBound.calculateConcentration(axis, entry);
		final CompoundId id = entry.getId();
		
		synchronized (entries) {
			/* Assert the Integrity of the cache */
			assert entries.containsKey(id) == resultsByCompound.containsKey(id);
			
			/* Put the entry into the compound cache */
			entries.put(id, entry);
			
			/* Store the result */
			resultsByCompound.put(id, result);
			
			/* Store a reference to the entry (will hang around for a while). */
			retainedEntries.put(id, entry);
		}
		FxThreads.runLater(new Runnable() {
			// Listeners are notified on the FX thread after the lock is released.
			public void run() {
				for (SelectionObserver l : listeners) {
					l.entryChanged(id, true);
				}
			}
		});
	}
	
	/**
	 * Evicts the given entry, notifying listeners after the fact.
	 * @param id Entry to remove.
	 * @param removeFromRetainedList True if the entry should also be removed from the retained entries. False otherwise.
	 */
	private void evict(final CompoundId id, boolean removeFromRetainedList) {
		Compound evicted;
		synchronized (entries) {
			/* Assert the integrity of the cache */
			assert entries.containsKey(id) == resultsByCompound.containsKey(id);
			
			/* Fetch and remove the entry to be evicted */
			evicted = entries.remove(id);
			
			/* Remove the associated result */
			resultsByCompound.remove(id);
			
			/* Conditionally remove it from the retained entries */
			if (removeFromRetainedList) {
				retainedEntries.remove(id);
			}
		}
		
		// Removing an id that is not loaded sends no notification.
		if (evicted != null) {
			FxThreads.runLater(new Runnable() {
				public void run() {
					for (SelectionObserver l : listeners) {
						l.entryChanged(id, false);
					}
				}
			});
		}
	}
	
	/**
	 * Clears the load queue and evicts every loaded compound.
	 */
	private void clearAll(boolean clearFromRetained) {
		synchronized (loadQueue) {
			loadQueue.clear();
		}
		
		synchronized (entries) {
			/*  Evict each of the compounds in the cache */
			Set<CompoundId> toEvict = Sets.newHashSet(entries.keySet());
			for (CompoundId ie : toEvict) {
				evict(ie, clearFromRetained);
			}
			assert(entries.size() == 0);
			assert(resultsByCompound.size() == 0);
		}
	}
	
	/**
	 * Once more compounds are retained than the preferred maximum, evicts every retained
	 * compound that is neither in the given list nor in the channel map.
	 * @param exclude The compounds to keep.
	 */
	private void evictStale(List<CompoundId> exclude) {
		synchronized (entries) {
			final ChannelMap scm = context.getChannelMap();
			
			/*  Conditionally evict things! */
			if (this.retainedEntries.size() > Preferences.getInt("profiler.compoundcache.size")) {
				/*  Subtract the exclusion list from the retaining list */
				Set<CompoundId> toEvict = new HashSet<>(retainedEntries.keySet());
				toEvict.removeAll(exclude);
				
				for (CompoundId c : toEvict) {
					/* Skip over compounds found in the channel map */
					if (scm != null && scm.contains(c)) {
						continue;
					}
					
					/* Evict all of the compounds outlined above. */
					evict(c, true);
				}
			}
		}
	}
	
	/**
	 * Adds an observer of this cache to facilitate updating of their views.
	 * @param listener Listener who should know when things change here.
	 */
	public void addListener(SelectionObserver listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}
	
	/** Same as {@link #addListener(SelectionObserver)}. */
	public void addSelectionListener(SelectionObserver listener) {
		addListener(listener);
	}

	/** Same as {@link #addListener(SelectionObserver)}. */
	public void addObserver(SelectionObserver listener) {
		addListener(listener);
	}

	/** Same as {@link #removeListener(SelectionObserver)}. */
	public void removeSelectionListener(SelectionObserver listener) {
		removeListener(listener);
	}

	/** Same as {@link #removeListener(SelectionObserver)}. */
	public void removeObserver(SelectionObserver listener) {
		removeListener(listener);
	}

	/**
	 * Removing the listener will clean them from this list.
	 * @param listener Listener to remove.
	 */
	public void removeListener(SelectionObserver listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Thread that will load compounds asynchronously.
	 */
	private class LoaderThread extends NamedThread {
		private StopWatch stopwatch = new StopWatch();
		
		public LoaderThread() {
			super("CompoundCacheLoader");
			setDaemon(false);
			setPriority(MIN_PRIORITY);
		}
		
		@Override
		public void run() {
			int loadCount = 0;
			
			while (true) {
				CompoundId current = null;
				try {
					//	Extract the next thing to be loaded in from the queue:
					//	Or roll up shop if this thing has already finished its work:
					synchronized (loadQueue) {
						// Exit and reset of pendingLoads happen under the queue lock. This lets
						// loadCompounds start a new loader once this one reports that it is no
						// longer loading.
						if (loadQueue.isEmpty()) {
							if (pendingLoads > 0) {
								loadCount = pendingLoads;
								pendingLoads = 0;
							}
							loaderRunning = false;
							break;
						}
						
						// The head is read but not removed yet. A concurrent refresh may reorder
						// the queue, so the item is removed by value after loading.
						current = loadQueue.getFirst();
					}
					
					boolean isClear = loadOne(current);

					//	Now forget the highest-priority thing:
					synchronized (loadQueue) {
						// A library failure discards all queued work and clears the selection,
						// rather than retrying each item.
						if (!isClear) {
							loadQueue.clear();
							Log.log("ERROR: LibraryDatabase error encountered while loading compounds.");
							new ClearSelectionCommand().run();
						} else {
							loadQueue.remove(current);
						}
					}
				} catch (Throwable t) {
					Log.log("Exception loading compound: " + 
							current, t);
					synchronized (loadQueue) {
						loadQueue.remove(current);
					}
				}
			}
			if (loadCount > 0) {
				notifyLoaded(loadCount);
			}
		}
		
		private boolean loadOne(final CompoundId compound) {
			final LibraryDatabase database = LibraryDatabase.getInstance();
			boolean cov = database.perform(new LibraryDatabase.Performable() {
				@Override public boolean perform() {
					boolean haveEffectiveCompound;
					synchronized (entries) {
						// Null ids, ids already loaded, and ids unknown to the database are
						// treated as success without loading, so the queue advances.
						haveEffectiveCompound = !(compound == null || 
							entries.containsKey(compound)) && database.hasCompound(compound);
					}
					
					if (haveEffectiveCompound) {
						pendingLoads++;
						if (pendingLoads == 1) {
							//	Now ready to put something in cache: notify the observers:
							notifyLoadStarted();
						}

						Compound e;
						synchronized (entries) {
							e = retainedEntries.get(compound);
						}
						
						if (e == null) {
							//	Not retained: load it from the library database.
							e = database.loadCompound(compound);
							if (e == null) {
								return false;
							} else {
								e.initialize();
							}
						}
						
						SpectralAxis axis = context.getSpectralAxis();
						ChannelMap scm = context.getChannelMap();
							
						// Without a spectral axis and channel map, a loaded compound is not
						// stored, although it still counts toward pendingLoads.
						if (axis != null && scm != null) {
							storeEntry(e, axis, scm);
						}
					}
					
					return true;
				}
			}, false);
			return cov;
		}
		
		private void notifyLoadStarted() {
			assert(!Thread.holdsLock(entries) && !Thread.holdsLock(loadQueue));
			
			FxThreads.runLater(new Runnable() {
				public void run() {
					stopwatch.start();
					for (SelectionObserver l : listeners) {
						l.loadingStarted();
					}
				}
			});
		}
			
		private void notifyLoaded(final int loadCount) {
			assert(!Thread.holdsLock(entries) && !Thread.holdsLock(loadQueue));
			
			FxThreads.runLater(new Runnable() {
				public void run() {
					//	Log the load statistics from a separate thread:
					new NamedThread("cache-logger") {
						@Override public void run() {
							Log.log("-- CompoundCache loaded " + loadCount + " compounds in " + LoaderThread.this.stopwatch.elapsedMillis() + " ms (loaded: " + entries.size() + ", cached: " + retainedEntries.size() + "/" + Preferences.getInt("profiler.compoundcache.size") + ")");
						}
					}.start();
					
					//	Notify the observers that loading has finished:
					for (SelectionObserver l : listeners) {
						l.loadingFinished();
					}
				}
			});
		}
	}
}
