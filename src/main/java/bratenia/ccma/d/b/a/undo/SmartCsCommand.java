/*
 * Creates a new smart compound set or edits an existing one through SmartCsDialog, and undoes and
 * redoes that change. The first run has applyChanges set: it shows the dialog inside a selection
 * change, stores the result in the set library and makes it active. Copies skip the dialog and
 * replay the stored state with the undo flag flipped. For a new set, undo removes the set and redo
 * adds it again. For an edit, each run saves the current stored definition into smartComp before
 * writing its own, so successive copies swap between the old and new definitions.
 */
package bratenia.ccma.d.b.a.undo;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.SmartCompoundSet;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetLibrary;
import bratenia.ccma.a.b.compoundset.CompoundSetList;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.argpanes.SmartCsDialog;
import bratenia.ccma.libman.compound.CompoundSelection;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

public final class SmartCsCommand extends AbstractTask
{
  private final LibmanTool context;
  
  /**
   * The existing/new compound set whose definition is to be displayed in the
   * {@link SmartCsDialog} for editing the old definition or the initial definition
   * if creating a new smart compound set.
   */
  private SmartCompoundSet smartComp;
  
  /**
   * Chooses between add/remove and in-place update in run, and which menu names are used.
   */
  private final boolean isNewSmartCs;
  
  /**
   * True only for the command built by a factory; copies pass false so no dialog is shown and the
   * active set is left alone.
   */
  private final boolean applyChanges;
  
  
  public static SmartCsCommand createNew(LibmanTool context)
  {
    context.getSearchPanel().select(CompoundSetList.LIST_SIDEBAR);
    return new SmartCsCommand(context, null, true, true, false);
  }
  
  public static SmartCsCommand editExisting(LibmanTool context, CompoundSet initComp)
  {
    return new SmartCsCommand(context, initComp, true, false, false);
  }

  private SmartCsCommand(
      LibmanTool context,
      CompoundSet initComp,
      boolean applyChanges,
      boolean isNewSmartCs,
      boolean undoing)
  {
    super(false, true, undoing);
    checkNotNull(context);
    // Only smart compound sets, or null when creating a new one, are accepted.
    checkArgument(initComp == null || initComp instanceof SmartCompoundSet);
    
    this.context = context;
    this.smartComp = (SmartCompoundSet)initComp;
    this.applyChanges = applyChanges;
    this.isNewSmartCs = isNewSmartCs;
    
    setUndoName(this.isNewSmartCs ? LibManResources.newSmartCSUndoMenuName$ : LibManResources.editSmartCSUndoMenuName$);
    setRedoName(this.isNewSmartCs ? LibManResources.newSmartCSRedoMenuName$ : LibManResources.editSmartCSRedoMenuName$);
  }
  
  @Override
  public void run()
  {
    super.run();
    
    FxThreads.setSuspended(false);
    
    /*
     * The change on the selection, when begun, is ended in the finally block.
     */
    CompoundSelection selection = context.getSelection();
    final String transactionId = getClass().getName();
    try
    {
      if (applyChanges)
        selection.beginChange(transactionId);
      
      final SmartCompoundSet result;
      
      if (applyChanges)
      {
        SmartCsDialog dialog = new SmartCsDialog(context, smartComp);
        dialog.show();
        if (!dialog.isCancelled())
        {
          result = (SmartCompoundSet)dialog.getResult();
        }
        else
        {
          result = null;
          // Cancelling the dialog stores nothing and leaves the library unchanged.
          setCancelled(true);
        }
      }
      else
      {
        result = this.smartComp;
      }
      
      if (!isCancelled())
      {
        FxThreads.runAndWait(() -> {
          SetLibrary setLibrary = LibraryDatabase.getSetLibrary();
          
          assert result != null;
          
          if (isNewSmartCs)
          {
            if (!isUndoing())
            {
              setLibrary.addSetWithUniqueName(result, false, "libman.undoable.change");
              smartComp = result;
            }
            else
            {
              setLibrary.removeSetNamed(result, "libman.undoable.change");
            }
          }
          else
          {
            // Saves the definition being replaced, so the next copy restores it; for example an
            // edit from X to Y leaves smartComp = X, and its copy writes X back.
            smartComp = (SmartCompoundSet)setLibrary.getSet(smartComp.getUuid());
            setLibrary.updateSet(result, "libman.undoable.change");
          }
          
          // Only the first run changes the active set.
          if (applyChanges)
            selection.setActiveCompoundSet(result);
        });
      }
    }
    finally
    {
      if (applyChanges)
        selection.endChange(transactionId);
    }
  }
  
  @Override
  public UndoableEdit copy()
  {
    return new SmartCsCommand(context, smartComp, false, isNewSmartCs, !isUndoing());
  }
}
