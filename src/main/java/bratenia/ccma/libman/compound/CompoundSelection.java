package bratenia.ccma.libman.compound;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.LegacyUuids;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetChangeTracker;
import bratenia.ccma.legacyuuid.SetManagerListener;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.utils.events.BackgroundTask2;
import bratenia.utils.events.FxThreads;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * CompoundSelection object that holds global selections for the Library Manager.
 */
public final class CompoundSelection extends DocumentState
{
  // Types
  /** Enum that defines the library manager state changes */
  public enum Change
  {
    /** The active compound set selection. */
    ACTIVE_COMPOUNDSET,
    /** The compound selection state has changed. */
    SELECTED_COMPOUNDS_LM,
    /** The ability to update the compounds has changed. */
    CAN_UPDATE_COMPOUNDS,
  }

  // Listeners
  /** The listeners for the sidebar view visiblity state. */
  private class SidebarPersistence implements StateListener
  {
    /** Create a new instance and initialize the visibility states. */
    public SidebarPersistence()
    {
      // Initialize the state to the persisted value.
      setLeftSidebarVisible(Preferences.getBoolean("libman.show.sidebar.left"));
      // The initial visibility comes from preferences before any listener is registered, so
      // setting these does not write the values straight back.
      setRightSidebarVisible(Preferences.getBoolean("libman.show.sidebar.right"));
    }

    /** Register with the sidebar state for modifications.  */
    public void registerSidebars()
    {
      // Register as a listener to both sidebars.
      addStateListener(this, SidebarState.Action.SHOW_LEFT_SIDEBAR);
      // Only these two actions are watched; stateChanged ignores any other source.
      addStateListener(this, SidebarState.Action.SHOW_RIGHT_SIDEBAR);
    }

    /** Unregister from the sidebar states.  */
    public void unregisterSidebars()
    {
      // Removes this listener from every action it was registered for.
      removeStateListener(this);
    }

    /** {@inheritDoc} */
    @Override
    public void stateChanged(Object source)
    {
      // Save the sidebar state when a sidebar is shown/hidden.
      if (SidebarState.Action.SHOW_LEFT_SIDEBAR.equals(source))
      {
        // Left sidebar shown/hidden.
        Preferences.putBoolean("libman.show.sidebar.left", isLeftSidebarVisible());
      }
      else if (SidebarState.Action.SHOW_RIGHT_SIDEBAR.equals(source))
      {
        // Right sidebar shown/hidden.
        Preferences.putBoolean("libman.show.sidebar.right", isRightSidebarVisible());
      }
    }
  }

  // Business logic
  /** The persistence manager for the sidebar state. */
  private SidebarPersistence sidebarPersistence;
  /** The selected compound set. */
  private CompoundSet activeCompoundSet = CompoundSet.ALL_SETS;
  /** The selected compounds. */
  private Set<Compound> selectedCompounds = ImmutableSet.of();
  /** Whether the compounds can be updated. */
  private boolean canUpdateCompounds = false;
  /** The listener for library compound changes. */
  private SetChangeTracker compoundListener;

  // Constructors
  /** Create a new instance of the state. */
  public CompoundSelection()
  {
    // Listeners go in before the first refresh so a library change during construction still
    // triggers a recheck.
    installListeners();
    // The flag starts false and is only corrected once the background check completes.
    refreshCanUpdateCompounds();
  }

  // Methods
  /** {@inheritDoc} */
  @Override
  public void dispose()
  {
    // Clean up our references
    setSelectedCompounds((Set<Compound>)null);

    // Detach event listeners
    removeListeners();

    super.dispose();
  }

  /** The commands change the selection from the module's task thread too; its listeners are controls. */
  @Override
  protected void fireChange(final Object what)
  {
    FxThreads.runOnFx(() -> super.fireChange(what));
  }

  /** {@inheritDoc} */
  @Override
  public void reset()
  {
    // Invoke the super class to reset all states.
    super.reset();
  }

  /**
   * Get the active compound sets selection.
   * @return The active compound set.
   * There will always be an active compound set.
   */
  public CompoundSet getActiveCompoundSet()
  {
    // The field starts as ALL_SETS and the setter rejects null, so this holds unless a subclass
    // breaks it.
    assert(activeCompoundSet != null);
    return activeCompoundSet;
  }

  /**
   * Sets the active compound set selection.
   * @param compoundSet The new compound set selection.
   */
  public void setActiveCompoundSet(final CompoundSet compoundSet)
  {
    // Null is rejected here on the calling thread, because inside the FX-thread lambda the failure
    // would surface away from the caller.
    if (compoundSet == null)
    {
      throw new IllegalArgumentException();
    }

    FxThreads.runOnFxThread(() ->
    {
      // Only a real change fires ACTIVE_COMPOUNDSET, so setting the same set twice notifies
      // nobody.
      if (!activeCompoundSet.equals(compoundSet))
      {
        activeCompoundSet = compoundSet;
        fireChange(Change.ACTIVE_COMPOUNDSET);
      }
    });
  }

  /** Get the selected compounds from a library select.
   * @return An unmodifiable set of the selected compounds. This could be
   * empty.
   */
  public Set<Compound> getSelectedCompounds()
  {
    // The returned set is never null; it is an empty or unmodifiable set that is replaced, not
    // mutated, on each change.
    return selectedCompounds;
  }

  /** Sets the selected compounds for a library select.
   * @param compounds A set of the selected compounds, or null for none.
   * The set is copied.
   */
  public void setSelectedCompounds(final Set<Compound> compounds)
  {
    // Just to be uniquely paranoid, make a copy of the set to protect it.
    // We're going to set everyone's selection to this exact group, so
    // don't modify it.
    final Set<Compound> newSelection = (compounds == null)
      ? Collections.<Compound>emptySet()
      : Collections.unmodifiableSet(new HashSet<Compound>(compounds));

    // The copy is made before hopping threads, so later changes to the caller's set after this
    // call cannot affect the stored selection.
    FxThreads.runOnFxThread(() ->
    {
      // Set equality ignores order and set type, so passing the same members again fires no
      // SELECTED_COMPOUNDS_LM.
      if (!newSelection.equals(selectedCompounds))
      {
        selectedCompounds = newSelection;
        fireChange(Change.SELECTED_COMPOUNDS_LM);
      }
    });
  }

  /**
   * Check if the compounds can be updated.
   * @return enablity flag
   */
  /** @return whether the sets and compounds may be changed now: the library is not busy */
  public boolean canEditCurrentSet()
  {
    return !LibraryDatabase.getCompoundLibrary().isBusy();
  }

  public boolean isEnabled() { return canEditCurrentSet(); }

  public boolean canUpdateCompounds() { return isCanUpdateCompounds(); }

  /** Registrations under the names the views use. */
  public void notifyStateChanged(final StateListener listener, final Object... changes) { addListener(listener, changes); }

  public void notifyStateChangedBy(final StateListener listener, final ChangeSource.UpdateCause cause) { addListenerForCause(listener, cause); }

  public void removeStateListener(final StateListener listener) { removeListener(listener); }

  public boolean isCanUpdateCompounds()
  {
    return this.canUpdateCompounds;
  }

  /**
   * Refresh the enablement of the update compounds action.
   */
  private void refreshCanUpdateCompounds()
  {
    // Check the legacy IDs in the background.
    new BackgroundTask2<Boolean>()
    {
      @Override
      protected Boolean compute()
      {
        // The result is inverted: the flag is true when the legacy IDs are not upgradable.
        return !LegacyUuids.isUpgradable();
      }

      @Override
      protected void done(Boolean canUpdate)
      {
        // Overlapping refreshes can finish in any order; the last one to complete wins, and only
        // an actual flip fires the change.
        if (canUpdate.booleanValue() != canUpdateCompounds)
        {
          canUpdateCompounds = canUpdate;
          fireChange(Change.CAN_UPDATE_COMPOUNDS);
        }
      }
    }.start();
  }

  /**
   * Install our listeners for state changes.
   */
  private void installListeners()
  {
    // Attach the sidebar persistence.
    sidebarPersistence = new SidebarPersistence();
    sidebarPersistence.registerSidebars();

    // Attach compound change listener
    compoundListener = new SetManagerListener() {
      @Override
      public void compoundRemoved(BaseCompound item, String filename, boolean compoundQuantitationsModified) {
        // Refreshes are skipped when quantitations were modified, so only plain additions and
        // removals recheck the flag.
        if (!compoundQuantitationsModified) {
          refreshCanUpdateCompounds();
        }
      }

      @Override
      public void compoundAdded(BaseCompound item, String filename, boolean compoundQuantitationsModified) {
        if (!compoundQuantitationsModified) {
          refreshCanUpdateCompounds();
        }
      }

      @Override
      public void busyChanged(boolean itemChanges) {
        // A reload that reports item changes does not trigger a recheck.
        if (!itemChanges) {
          refreshCanUpdateCompounds();
        }
      };
    };
    // The listener is attached on the FX thread, so it may not be registered yet when the
    // constructor returns.
    FxThreads.runOnFxThread(() -> LibraryDatabase.getCompoundLibrary().addListener(compoundListener));
  }

  /**
   * Remove our state listeners.
   */
  private void removeListeners()
  {
    // Detach the sidebar persistence.
    sidebarPersistence.unregisterSidebars();

    // Detach compound change listener
    FxThreads.runOnFxThread(() -> LibraryDatabase.getCompoundLibrary().removeListener(compoundListener));
  }
}
