/*
 * Removes compounds from the library, removes a compound set, or removes compound references from
 * a list set, and supports undo for the parts that don't touch the library. ofComps targets given
 * compounds within a set; ofSet targets a whole set, optionally together with its compounds. run
 * works through its steps in order: it deletes compounds inside a database operation with a
 * cancellable progress window, rewrites a list set without the removed members, and removes the
 * set (or, when undoing, re-adds it), possibly after asking about a now-empty set. It then builds
 * a status message and posts it through FxThreads.runLater. copy builds the inverse edit and
 * asserts that no library deletion was involved.
 */
package bratenia.ccma.d.b.a.batch;

import static bratenia.ccma.libman.LibManResources.*;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetLibrary;
import bratenia.ccma.refcomps.update.ClearSelectionCommand;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.libman.LibManWindow;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.libman.compound.CompoundSelection;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import java.util.Set;
import java.util.UUID;

public final class RemoveCompsCommand extends AbstractTask
{
  private final LibmanTool context;
  /**
   * Raw set of compounds; null only when ofSet is called without removeComps.
   */
  private final Set comps;
  private final CompoundSet targetComp;
  private final boolean removeComps;
  /**
   * Not final because run overwrites it after deletion and after the confirm prompt; copy captures
   * the final value, so undo re-adds a set only if one was really removed.
   */
  private boolean removeSet;
  /**
   * True only on the first run; copies pass false so undo and redo never show the confirm prompt
   * again.
   */
  private final boolean checkRemovable;
  
  static RemoveCompsCommand ofComps(
      LibmanTool context,
      Set comps,
      CompoundSet targetComp,
      boolean removeComps)
  {
    return new RemoveCompsCommand(context, comps, targetComp, removeComps, false, true, false);
  }
  
  static RemoveCompsCommand ofSet(
      LibmanTool context,
      CompoundSet targetComp,
      boolean removeComps)
  {
    final Set comps;
    if (removeComps)
    {
      // When compounds are deleted too, the set's members are collected now so removeEach has
      // something to delete.
      comps = LibraryDatabase.getCompoundLibrary().findCompounds(targetComp, false);
    }
    else
    {
      comps = null;
    }
    return new RemoveCompsCommand(context, comps, targetComp, removeComps, true, true, false);
  }
  
  private RemoveCompsCommand(
      LibmanTool context,
      Set comps,
      CompoundSet targetComp,
      boolean removeComps,
      boolean removeSet,
      boolean checkRemovable,
      boolean undoing)
  {
    super(false, !removeComps, undoing);
    checkNotNull(context);
    // ofSet without removeComps passes null compounds, so only a non-null target set keeps this
    // check from failing.
    checkState(comps != null || targetComp != null);
    
    this.context = context;
    this.comps = comps;
    this.targetComp = targetComp;
    this.removeComps = removeComps;
    this.removeSet = removeSet;
    this.checkRemovable = checkRemovable;
    
    // The flag passed to pluralize selects the alternate menu text only when references are
    // removed from a list set without deleting compounds or the set.
    boolean isListSet = !this.removeComps && !this.removeSet && this.targetComp instanceof ListCompoundSet;
    setUndoName(pluralize(removeUndoMenuName$, isListSet));
    setRedoName(pluralize(removeRedoMenuName$, isListSet));
  }
  
  @Override
  public void run()
  {
    FxThreads.setSuspended(false);
    
    super.run();
    
    final CompoundSelection selection = context.getSelection();
    final LibManWindow window = context.getDialog();
    
    selection.beginChange(getClass().getName());
    
    DelayedWindow dialog = DelayedWindow.EMPTY;
    String statusText = null;
    int removeCount = 0;
    // Computed from the constructor's removeSet before run changes it: references are edited only
    // for a list set that is not itself being removed.
    boolean removeRefs = !removeSet && targetComp instanceof ListCompoundSet;
    
    try
    {
      if (removeComps)
      {
        dialog = DelayedWindow.create(removeCompsDelayText$, window, DelayedWindow.CloseMode.CANCEL, true);
        removeCount = removeEach(dialog);
        dialog.close();
        
        // -1 signals a database failure, which cancels the command and clears the selection.
        if (removeCount == -1)
        {
          setCancelled(true);
          context.execute(new ClearSelectionCommand(context));
        }
        
        // Keeps removeSet only if the set library still contains the set after the compounds were
        // deleted.
        if (!isCancelled() && removeSet)
        {
          removeSet = (Boolean)new BackgroundTask()
          {
            private Boolean lookup()
            {
              return LibraryDatabase.getSetLibrary().containsSet(targetComp.getUuid());
            }
            
            @Override
            public Object call()
            {
              return lookup();
            }
          }.runAndGet();
        }
      }
      
      if (!isCancelled() && removeRefs)
      {
        FxThreads.runAndWait(() -> {
          CompoundSet newVal;
          // Redo builds a copy without the given compounds, for example members {A,B,C} minus {B}
          // gives a set with the same UUID and name holding {A,C}. Undo writes the original
          // targetComp back.
          if (!isUndoing())
          {
            Set comps = RemoveCompsCommand.this.comps;
            ListCompoundSet.UuidSortedSet newMembers = new ListCompoundSet.UuidSortedSet(targetComp.getMembers());
            for (Object o : comps)
            {
              newMembers.remove(o);
            }
            newVal = new ListCompoundSet(targetComp.getUuid(), targetComp.getName(), newMembers);
          }
          else
          {
            newVal = targetComp;
          }
          
          LibraryDatabase.getSetLibrary().updateSet(newVal, "libman.undoable.change");
        });
      }
      
      // Only on the first run: asks whether to remove the set, and confirmRemoveSet prompts only
      // when no members remain.
      if (!isCancelled() && checkRemovable && !removeSet)
      {
        removeSet = confirmRemoveSet(targetComp.getUuid());
      }
      
      if (!isCancelled() && removeSet)
      {
        FxThreads.runAndWait(() -> {
          SetLibrary setLibrary = LibraryDatabase.getSetLibrary();
          if (!isUndoing())
          {
            // Removes the stored version fetched by UUID, while undo re-adds targetComp under a
            // unique name.
            setLibrary.removeSetNamed(LibraryDatabase.getSetLibrary().getSet(targetComp.getUuid()), "libman.undoable.change");
          }
          else
          {
            setLibrary.addSetWithUniqueName(targetComp, false, "libman.undoable.change");
          }
        });
      }
      
      if (isCancelled())
      {
        statusText = removeCanceledStatusBarText$;
      }
      else
      {
        if (removeComps)
        {
          statusText = printf(pluralize(removeCompsFromLibraryStatusMsg$, removeCount > 1), removeCount);
        }
        if (removeSet)
        {
          String delegate = printf(isUndoing() ? removeCompSetUndoStatusMsg$ : removeCompSetStatusMsg$,
              targetComp.getName());
          // When compounds were deleted as well, the set message and the deletion count are merged
          // into one combined message.
          statusText = removeComps
              ? printf(removeCombinedStatusMsg$, delegate, statusText)
              : delegate;
        }
        else if (removeRefs)
        {
          int count = comps.size();
          String delegate = printf(pluralize(isUndoing() ? removeCompsFromSetUndoStatusMsg$ : removeCompsFromSetStatusMsg$, count > 1), count, targetComp.getName());
          statusText = removeComps ? printf(removeCombinedStatusMsg$, delegate, statusText) : delegate;
        }
      }
    }
    finally
    {
      selection.endChange(getClass().getName());
      
      dialog.close();
      
      // Copied into a final local for the runnable; it stays null if an exception escaped before
      // any message was built.
      final String finalStatusText = statusText;
      FxThreads.runLater(new Runnable()
      {
        @Override
        public void run()
        {
          context.getStatusBar().setMessage(finalStatusText);
        }
      });
    }
  }
  
  @Override
  public UndoableEdit copy()
  {
    // Inverse edit with compound deletion off, no confirm prompt, the current removeSet, and the
    // undoing flag flipped.
    assert !removeComps;
    return new RemoveCompsCommand(context, comps, targetComp, false, removeSet, false, !isUndoing());
  }
  
  /**
   * Removes the compounds from the library; returns the number removed, or -1 on failure.
   */
  private int removeEach(DelayedWindow dialog)
  {
    final LibraryDatabase database = LibraryDatabase.getInstance();
    final int[] counts = { 0 };
    
    boolean ok = database.perform(new LibraryDatabase.Performable()
    {
      @Override
      public boolean perform()
      {
        boolean ok = true;
        BoundedCounter counter = new BoundedCounter(dialog.getGauge(), comps.size());
        for (Compound compId : (Set<Compound>)comps)
        {
          // Stops at the first failed removal or stop request, with markDone ending the progress
          // display.
          if (!ok || dialog.getCancelToken().isStopped())
          {
            markDone();
            break;
          }
          if (database.hasCompound(compId))
          {
            // Only compounds present in the database are counted; for example 3 compounds with 1
            // missing returns 2. Any failed removal makes the method return -1 instead.
            counts[0]++;
            ok &= database.removeCompound(compId, null);
          }
          counter.increment();
        }
        // Checked again after the loop so a stop that arrives after the last item still cancels
        // the command.
        if (dialog.getCancelToken().isStopped())
        {
          markDone();
          setCancelled(true);
        }
        return ok;
      }
    }, true);
    
    return ok ? counts[0] : -1;
  }
  
  private boolean confirmRemoveSet(final UUID uuid)
  {
    // Yields the set only if it still exists and findCompounds returns no members for it;
    // otherwise there is no prompt and the result is false.
    CompoundSet set = (CompoundSet)new BackgroundTask()
    {
      public CompoundSet lookup()
      {
        SetLibrary setLibrary = LibraryDatabase.getSetLibrary();
        CompoundLibrary cpdLibrary = LibraryDatabase.getCompoundLibrary();
        
        CompoundSet set = null;
        
        if (setLibrary.containsSet(uuid))
        {
          set = setLibrary.getSet(uuid);
          
          Set<Compound> SSMembers = cpdLibrary.findCompounds(set, true);
          
          if (!SSMembers.isEmpty())
            set = null;
        }
        
        return set;
      }
      
      @Override
      public Object call()
      {
        return lookup();
      }
    }.runAndGet();
    
    if (set != null)
    {
      String text = printf(removeCompoundSetDialogText$, set.getName());
      String ok = MessageDialog.askYesNo(context.getDialog(), text, removeCompSetConfirmDialogTitle$, MessageDialog.INFO_ICON, true);
      // True only when the user answers with the yes button.
      return ok == MessageDialog.YES_BUTTON_NAME;
    }
    else
    {
      return false;
    }
  }

}
