/*
 * Holds the selection and display state of the overlay view: the selected compounds, clusters
 * within the single selected compound, a hovered cluster, the active compound sets, a few view
 * flags and the concentration unit. Each setter drops null elements, applies the change on the FX
 * thread, and only when the value differs stores it and calls notifyChanged with a ChangeEvent.
 * Selections cascade: a new compound selection clears the cluster selection and hover, and every
 * cluster is checked against the selected compound's details. SettingsSync loads view settings
 * from preferences at construction and writes each later change back. The final group of methods
 * exposes base-class state under the names the Profiler's tools use.
 */
package bratenia.ccma.overlaylines;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.overlay.OverlayModel;
import bratenia.ccma.overlay.OverlayState.OverlayOption;
import bratenia.ccma.sidebar.SidebarState.Action;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.analysis.app.source.DataSource;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.compound.CompoundDetails;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.units.ConcUnit;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.PeakIndexCache;
import bratenia.ccma.cache.SelectionListener;
import bratenia.ccma.cache.SelectionObserver;
import bratenia.ccma.profiler.cache.prefs.units.ConcUnitPreference;
import bratenia.utils.ObjectUtils;
import bratenia.ccma.graph.control.ChangeSource.UpdateCause;
import bratenia.utils.range.Range;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class OverlayLines extends CnxDocumentBase
{
   /**
    * Identifies lines in the legend model; isShowSpectrum looks up SPEC_LINE_ID there.
    */
   public enum LineId
   {
      SPEC_LINE_ID,
      SUM_LINE_ID,
      SEL_LINE_ID
   }

   public static final Object LOCK = new Object();

   /**
    * Passed to notifyChanged by the setters below; SettingsSync listens for CONC_UNIT,
    * SHOW_NAVIGATOR_PR and ENFORCE_XFORMS to persist them.
    */
   public enum ChangeEvent
   {
      SHOW_NAVIGATOR_PR,
      ENFORCE_XFORMS,
      CONC_UNIT,
      ACTIVE_CSET_UUIDS,
      ACTIVE_CSET_CONTENTS,
      SELECTED_COMPOUNDS_PR,
      SELECTED_CLUSTERS_PR,
      HOVERED_CLUSTER
   }

   // default state
   private static final Set defaultCompounds = Collections.emptySet();
   /**
    * The defaults are what reset restores; a null hovered cluster means nothing is hovered.
    */
   private static final Cluster defaultCluster = null;
   private static final Set defaultCsets = Collections.emptySet();
   private static final Set defaultClusters = Collections.emptySet();

   /**
    * Starts as the shared empty set and is replaced, never modified, by an ImmutableSet copy on
    * each change.
    */
   private Set selectedCompounds = defaultCompounds;
   private Set selectedClusters = defaultClusters;
   private Cluster hoveredCluster = defaultCluster;

   private Set activeCsets = defaultCsets;

   private boolean showNavigator = true;
   private boolean enforceXforms = true;

   private ConcUnit concUnit = ConcUnit.MMOL_PER_LITRE;

   // transient cache
   private final CompoundCache compoundSelection;
   private final PeakIndexCache clusterState;

   // view state
   private final LineShape lines = new LineShape(this);

   private final SettingsSync settingsSync;
   /**
    * Kept in a field so removeListeners detaches the same instance that registerListeners added.
    */
   private SelectionObserver selectionObserver;

   /**
    * The caches and SettingsSync are built before registerListeners, because registration uses
    * both; SettingsSync's constructor loads the preferences before its listener is added.
    */
   public OverlayLines()
   {
      super("profiler.color.overlaylines");
      compoundSelection = new CompoundCache(this);
      clusterState = new PeakIndexCache(this);
      settingsSync = new SettingsSync();

      registerListeners();
   }

   /**
    * Clears the dataset first, then every selection, then detaches listeners and empties the
    * caches, before the base class tears down.
    */
   @Override
   public void tearDown()
   {
      // clear caches
      onDatasetChanged((SpectralAxis) null);

      // clear selections
      setSelectedClusters(null);
      setHoveredCluster(null);
      setSelectedCompounds(null);

      // unregister listeners
      removeListeners();

      // clean up caches
      compoundSelection.clear();
      clusterState.clear();
      lines.reset();

      super.tearDown();
   }

   /**
    * Active sets are reset through setActiveCsets so that the content and UUID change events fire
    * when the sets were not already empty.
    */
   @Override
   public void reset()
   {
      setHoveredCluster(defaultCluster);
      setSelectedClusters(defaultClusters);
      setSelectedCompounds(defaultCompounds);
      setActiveCsets(Collections.unmodifiableSet(defaultCsets));

      // reset DocumentBase
      super.reset();
   }


   private void registerListeners()
   {
      // settings sync
      settingsSync.register();

      // compound and cluster selection
      selectionObserver = new SelectionListener()
      {
         @Override
         public void onSelectionChanged(final Compound compound, final boolean selected)
         {
            // Only a change to a compound that is currently selected matters: its cluster
            // selection and hover were validated against that compound's details, so both are
            // dropped.
            if (isSelected(compound))
            {
               setSelectedClusters(null);
               setHoveredCluster(null);
            }
         }
      };

      // clear cluster selections when a selected compound changes
      // in the compound selection cache
      compoundSelection.addListener(selectionObserver);
   }

   private void removeListeners()
   {
      settingsSync.unregister();
      compoundSelection.removeListener(selectionObserver);
   }


   public CompoundCache getCompoundSelection()
   {
      assert (compoundSelection != null);
      return compoundSelection;
   }

   public PeakIndexCache getClusterState()
   {
      assert (clusterState != null);
      return clusterState;
   }

   public LineShape getLines()
   {
      assert (lines != null);
      return lines;
   }

   public boolean isShowNavigator()
   {
      return showNavigator;
   }

   public void setShowNavigator(final boolean showNavigator)
   {
      // Compares with the current flag inside the FX-thread task, so setting the same value twice
      // fires SHOW_NAVIGATOR_PR at most once.
      FxThreads.runOnFxThread(() ->
      {
         if (showNavigator != this.showNavigator)
         {
            this.showNavigator = showNavigator;
            notifyChanged(ChangeEvent.SHOW_NAVIGATOR_PR);
         }
      });
   }

   public Set getSelectedCompounds()
   {
      return selectedCompounds;
   }

   /**
    * A null argument means an empty selection; otherwise Guava's Sets.filter gives a live view of
    * the argument without null elements, copied into an immutable set only when the change is
    * applied.
    */
   public void setSelectedCompounds(final Set compounds)
   {
      final Set filtered;
      if (compounds == null)
      {
         filtered = Collections.emptySet();
      }
      else
      {
         filtered = Sets.filter(compounds, new Predicate()
         {
            @Override
            public boolean apply(final Object given)
            {
               return ((Compound) given != null);
            }
         });
      }

      FxThreads.runOnFxThread(() ->
      {
         if (!ObjectUtils.equal(filtered, selectedCompounds))
         {
            // clear downstream selections
            setSelectedClusters(null);
            // Clusters and hover are cleared before the new compounds are stored, since both
            // belong to the previous selection.
            setHoveredCluster(null);

            selectedCompounds = ImmutableSet.copyOf(filtered);
            notifyChanged(ChangeEvent.SELECTED_COMPOUNDS_PR);
         }
      });
   }

   public boolean isSelected(final Compound compound)
   {
      // A null compound is reported as unselected without querying the set.
      return ((compound == null) ? false : selectedCompounds.contains(compound));
   }

   /**
    * Returns a compound only when exactly one is selected; with none or two or more selected the
    * result is null.
    */
   public Compound getSingleCompound()
   {
      final Compound compound;

      final Set selected = getSelectedCompounds();
      if (selected.size() == 1)
      {
         compound = (Compound) Iterables.get(selected, 0);
      }
      else
      {
         compound = null;
      }

      return compound;
   }

   /**
    * Looks up the details of the single selected compound in the compound cache; null whenever
    * getSingleCompound is null.
    */
   public bratenia.ccma.compound.Compound getSelectedCompoundDetails()
   {
      final bratenia.ccma.compound.Compound details;

      final Compound compound = getSingleCompound();
      if (compound == null)
      {
         details = null;
      }
      else
      {
         details = getCompoundSelection().getEntry(compound);
      }

      return details;
   }

   public Set getSelectedClusters()
   {
      return selectedClusters;
   }

   /**
    * Same null handling as setSelectedCompounds, but each cluster must pass validateCluster, which
    * needs exactly one selected compound.
    */
   public void setSelectedClusters(final Set clusters)
   {
      final Set filtered;
      if (clusters == null)
      {
         filtered = Collections.emptySet();
      }
      else
      {
         filtered = Sets.filter(clusters, new Predicate()
         {
            @Override
            public boolean apply(final Object given)
            {
               return ((Cluster) given != null);
            }
         });
      }

      FxThreads.runOnFxThread(() ->
      {
         // Uses Set equality, so with {c1} selected, passing {c1, null} filters to {c1} and fires
         // no event.
         if (!selectedClusters.equals(filtered))
         {
            // validate clusters
            selectedClusters = Sets.newHashSet();
            final CompoundDetails details = getSelectedCompoundDetails();
            // A non-empty cluster selection requires details for a single selected compound.
            assert (filtered.isEmpty() || (details != null));

            for (Object c : filtered)
            {
               final Cluster cluster = (Cluster) c;
               validateCluster(cluster);
               selectedClusters.add(cluster);
            }

            selectedClusters = ImmutableSet.copyOf(selectedClusters);
            notifyChanged(ChangeEvent.SELECTED_CLUSTERS_PR);
         }
      });
   }

   public boolean isClusterSelected(final Cluster cluster)
   {
      return ((cluster == null) ? false : selectedClusters.contains(cluster));
   }

   public Cluster getHoveredCluster()
   {
      return hoveredCluster;
   }

   /**
    * A null cluster clears the hover and skips validation; any other cluster must belong to the
    * single selected compound.
    */
   public void setHoveredCluster(final Cluster cluster)
   {
      FxThreads.runOnFxThread(() ->
      {
         if (!ObjectUtils.equal(cluster, OverlayLines.this.hoveredCluster))
         {
            if (cluster != null)
            {
               validateCluster(cluster);
            }

            OverlayLines.this.hoveredCluster = cluster;
            notifyChanged(ChangeEvent.HOVERED_CLUSTER);
         }
      });
   }

   /**
    * Throws IllegalArgumentException unless exactly one compound is selected, its details contain
    * the cluster's peak, and the cluster refers to that same compound.
    */
   private void validateCluster(final Cluster cluster)
   {
      final CompoundDetails compound = getSelectedCompoundDetails();
      if (compound == null)
      {
         throw new IllegalArgumentException();
      }

      // check contains peak
      if (!compound.containsPeak(cluster.getPeak()))
      {
         throw new IllegalArgumentException();
      }

      // check compound match
      if (!compound.getCompound().equals(cluster.getCompound()))
      {
         throw new IllegalArgumentException("unexpected selected compound: " +
             compound.getCompound() + " vs. " + cluster.getCompound());
      }
   }

   /**
    * Clear selections upon a data file change
    *
    */
   @Override
   public void onDatasetChanged(final SpectralAxis newAxis)
   {
      // clear downstream selections
      setSelectedClusters(null);
      // Clearing clusters and hover before the compounds keeps them from being validated against a
      // compound that is about to be deselected.
      setHoveredCluster(null);
      setSelectedCompounds(null);

      super.onDatasetChanged(newAxis);
   }

   public boolean isEnforceXforms()
   {
      return enforceXforms;
   }

   public void setEnforceXforms(final boolean enforceXforms)
   {
      FxThreads.runOnFxThread(() ->
      {
         if (enforceXforms != OverlayLines.this.enforceXforms)
         {
            OverlayLines.this.enforceXforms = enforceXforms;
            notifyChanged(ChangeEvent.ENFORCE_XFORMS);
         }
      });
   }

   public ConcUnit getConcUnit()
   {
      assert (concUnit != null);
      return concUnit;
   }

   /**
    * Null is rejected on the calling thread, before any FX-thread work is scheduled.
    */
   public void setConcUnit(final ConcUnit concUnit)
   {
      if (concUnit == null)
      {
         throw new IllegalArgumentException();
      }

      FxThreads.runOnFxThread(() ->
      {
         if (!concUnit.equals(OverlayLines.this.concUnit))
         {
            OverlayLines.this.concUnit = concUnit;
            notifyChanged(ChangeEvent.CONC_UNIT);
         }
      });
   }

   /**
    * Returns a fresh HashSet so callers cannot alter the stored sets.
    */
   public Set<CompoundSet> getActiveCsets()
   {
      assert (activeCsets != null);
      return new HashSet(activeCsets);
   }

   /**
    * Nulls are filtered as for the compound selection; unlike the other setters this one applies
    * the change immediately when already on the FX thread.
    */
   public void setActiveCsets(final Set csets)
   {
      final Set filtered;
      if (csets == null)
      {
         filtered = Collections.emptySet();
      }
      else
      {
         filtered = Sets.filter(csets, new Predicate<Object>()
         {
            @Override
            public boolean apply(final Object input)
            {
               return ((CompoundSet) input != null);
            }
         });
      }

      final Runnable apply = () -> // now when on the FX thread: its callers read the sets back at once
      {
         if (!activeCsets.equals(filtered))
         {
            // The UUIDs are taken before and after the swap; ACTIVE_CSET_CONTENTS fires on any
            // change, ACTIVE_CSET_UUIDS only when the UUID sets differ, so replacing a set by a
            // different one with the same UUID fires only the first.
            final Set origUuids = getActiveCsetUuids();
            activeCsets = ImmutableSet.copyOf(filtered);
            final Set newUuids = getActiveCsetUuids();

            notifyChanged(ChangeEvent.ACTIVE_CSET_CONTENTS);

            if (!(origUuids.equals(newUuids)))
            {
               notifyChanged(ChangeEvent.ACTIVE_CSET_UUIDS);
            }
         }
      };
      if (FxThreads.isFxThread()) apply.run(); else FxThreads.runLater(apply);
   }

   /**
    * Collects into a set, so sets sharing a UUID yield one entry; an empty result means no active
    * sets.
    */
   public Set getActiveCsetUuids()
   {
      final Set uuids = Sets.newHashSet();

      for (Object csetObj : activeCsets)
      {
         final CompoundSet cset = (CompoundSet) csetObj;
         uuids.add(cset.getUuid());
      }

      return uuids;
   }

   /**
    * Mirrors view settings to preferences in both directions: reads them once in the constructor
    * and writes each change back in stateChanged.
    */
   private class SettingsSync implements StateListener
   {
      public SettingsSync()
      {
         // synchronize view settings with preferences
         // set preferred concentration unit

         setConcUnit(ConcUnitPreference.load());
         Unit xunit = Unit.fromKey(Preferences.getString("profiler.xscale"));
         // Unit.fromKey gives null for a missing or unknown key, in which case PPM is used; YScale
         // falls back to SI the same way.
         setXUnit((xunit != null) ? xunit : Unit.PPM);
         final YScale yUnit = YScale.fromKey(Preferences.getString("profiler.yscale"));
         setYUnit((yUnit != null) ? yUnit : YScale.SI);

         setShowNavigator(Preferences.getBoolean("profiler.show.navigator"));
         setLeftSidebarVisible(Preferences.getBoolean("profiler.show.sidebar.left"));
         setRightSidebarVisible(Preferences.getBoolean("profiler.show.sidebar.right"));
         setShowOverview(Preferences.getBoolean("profiler.show.overview"));
         setStackSliderVisible(Preferences.getBoolean("profiler.show.stackslider"));
         setShowGridlines(Preferences.getBoolean("profiler.show.gridlines"));
         setEnforceXforms(Preferences.getBoolean("profiler.transforms.enforce"));
      }

      /**
       * Listens for exactly the ten properties its constructor loads, so each loaded setting is
       * also persisted when it changes.
       */
      public void register()
      {
         addListener(this,
             ChangeEvent.CONC_UNIT,
             GraphProperty.XSCALE,
             GraphProperty.YSCALE,
             ChangeEvent.SHOW_NAVIGATOR_PR,
             Action.SHOW_LEFT_SIDEBAR,
             Action.SHOW_RIGHT_SIDEBAR,
             GraphProperty.SHOW_OVERVIEW,
             OverlayOption.SHOW_STACK_SLIDER,
             GraphProperty.SHOW_GRIDLINES,
             ChangeEvent.ENFORCE_XFORMS);
      }

      public void unregister()
      {
         OverlayLines.this.removeListener(this);
      }

      /**
       * Each event writes the current value under the same key the constructor read; null x or y
       * units are not stored, leaving the previous preference in place.
       */
      @Override
      public void stateChanged(final Object what)
      {
         if (ChangeEvent.CONC_UNIT.equals(what))
         {
            ConcUnitPreference.store(getConcUnit());
         }
         else if (GraphProperty.XSCALE.equals(what))
         {
            final Unit xunit = getXUnit();
            if (xunit != null)
            {
               Preferences.setString("profiler.xscale", xunit.getKey());
            }
         }
         else if (GraphProperty.YSCALE.equals(what))
         {
            final YScale yUnit = getYUnit();
            if (yUnit != null)
            {
               Preferences.setString("profiler.yscale", yUnit.getKey());
            }
         }
         else if (ChangeEvent.SHOW_NAVIGATOR_PR.equals(what))
         {
            Preferences.setBoolean("profiler.show.navigator", isShowNavigator());
         }
         else if (Action.SHOW_LEFT_SIDEBAR.equals(what))
         {
            Preferences.setBoolean("profiler.show.sidebar.left", isLeftSidebarVisible());
         }
         else if (Action.SHOW_RIGHT_SIDEBAR.equals(what))
         {
            Preferences.setBoolean("profiler.show.sidebar.right", isRightSidebarVisible());
         }
         else if (GraphProperty.SHOW_OVERVIEW.equals(what))
         {
            Preferences.setBoolean("profiler.show.overview", isShowOverview());
         }
         else if (OverlayOption.SHOW_STACK_SLIDER.equals(what))
         {
            Preferences.setBoolean("profiler.show.stackslider", isStackSliderVisible());
         }
         else if (GraphProperty.SHOW_GRIDLINES.equals(what))
         {
            Preferences.setBoolean("profiler.show.gridlines", isShowGridlines());
         }
         else if (ChangeEvent.ENFORCE_XFORMS.equals(what))
         {
            Preferences.setBoolean("profiler.transforms.enforce", isEnforceXforms());
         }
      }
   }

   /**
    * getSpectrum and asSource both return the line shape, so the overlay model and the data source
    * are one object.
    */
   @Override
   public OverlayModel getSpectrum()
   {
      return this.getLines();
   }

   @Override
   public DataSource asSource()
   {
      return this.getLines();
   }


   // The names the Profiler's tools use for the state above.

   public ChannelMap getChannels()
   {
      // getChannels and getActiveMetaprofile both return the base document's metaprofile.
      return getMetaprofile();
   }

   /** The loaded compounds, by which their profiles (peaks placed on the spectrum) are found. */
   public CompoundCache getProfiles()
   {
      return getCompoundSelection();
   }

   /** The line model whose listeners hear of fits and concentration changes. */
   public LineShape getFitModel()
   {
      return getLines();
   }

   /** @return one of the active compound sets, or null when none is active */
   public CompoundSet getSelectedCompoundSet()
   {
      // Takes the first set in the stored set's iteration order.
      return activeCsets.isEmpty() ? null : (CompoundSet) activeCsets.iterator().next();
   }

   /** @return whether the spectrum line is shown */
   public boolean isShowSpectrum()
   {
      // The spectrum counts as shown only if the legend holds its line and that line is visible.
      return getLegendModel().containsLine(LineId.SPEC_LINE_ID) && getLegendModel().isVisible(LineId.SPEC_LINE_ID);
   }

   /** @return whether any overlaid spectrum is shown */
   public boolean isShowOverlay()
   {
      // True when the legend has the overlay colour group and at least one line in it is visible.
      return getLegendModel().hasGroup(bratenia.ccma.overlay.OverlayState.COLOR_KEY)
          && getLegendModel().getLines(bratenia.ccma.overlay.OverlayState.COLOR_KEY).stream()
          .anyMatch(getLegendModel()::isVisible);
   }

   public ChannelMap getActiveMetaprofile()
   {
      return getMetaprofile();
   }

   /** The spectrum shown, or null when none is open. */
   public SpectralAxis getCurrentSpectrum()
   {
      return getSpectralAxis();
   }

   public boolean isDocumentLoaded()
   {
      return isOpen();
   }

   public boolean isShowNavigatorPanel()
   {
      return isShowNavigator();
   }

   public boolean isShowStackSlider()
   {
      return isStackSliderVisible();
   }

   /** The unit in which positions on the x axis are shown. */
   public Unit getLocationUnit()
   {
      return getXUnit();
   }

   /**
    * Converts the selected region of the base document into the requested unit.
    */
   public Range getSelectedRange(final Unit unit)
   {
      return getRegionInUnits(unit);
   }

   public DocumentState.DocumentFile getOutputFile()
   {
      return getFile();
   }

   /** Marks a batch of edits, during which the profile counts as busy. */
   public void beginBatch(final String name)
   {
      // beginBatch and endBatch pass the same name to beginUpdate and endUpdate, so each begin
      // should be matched by an end with that name.
      beginUpdate(name);
   }

   public void endBatch(final String name)
   {
      endUpdate(name);
   }

   /** Holds user input off while the holder edits the profile. */
   public void addEditToken(final String holder)
   {
      // Delegates to the base document's lock; removeEditToken unlocks with the same holder
      // string.
      lock(holder);
   }

   public void removeEditToken(final String holder)
   {
      unlock(holder);
   }

   /** Adds a listener of the given kind of change, told only for changes of the given cause. */
   public void addDocumentListener(final StateListener listener, final ChangeKind kind, final UpdateCause cause)
   {
      // The base method takes cause before kind, the reverse of this method's parameter order.
      addListenerForCause(listener, cause, kind);
   }
}
