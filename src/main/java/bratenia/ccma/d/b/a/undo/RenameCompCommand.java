/*
 * Creates a new list compound set with a default name, adds it to the set library, makes it active
 * and starts inline name editing in the compound set list; undo removes it again. create builds
 * the set with a random UUID, and run adds or removes it depending on the undo flag. EditListener
 * records the name committed or cancelled and then unregisters itself. absorb uses that name to
 * fold a following RenameEdit into this command by reloading the renamed set, so undo removes the
 * set under its new name. copy shares the same listener and flips the undoing flag.
 */
package bratenia.ccma.d.b.a.undo;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetLibrary;
import bratenia.ccma.a.b.compoundset.CompoundSetList;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.libman.compound.CompoundSelection;
import bratenia.ccma.d.compoundset.CompoundSetListView;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.events.Sleeper;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import java.util.Set;
import java.util.UUID;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.ListView;

/**
 * Creates or renames a {@link ListCompoundSet}.
 */
public final class RenameCompCommand extends AbstractTask
{
  public static final String DEFAULT_NAME = LibManResources.newCSDefaultCSName$;
  private final LibmanTool context;
  private ListCompoundSet comp;
  
  /**
   * The compound set to rename.
   */
  private ListCompoundSet originalComp;
  
  /**
   * Listener that updates #newName when editing finishes.
   */
  private EditListener editListener;
  
  /**
   * Creates a command for entering a name and creating a new
   * user-defined compound set.
   */
  public static RenameCompCommand create(LibmanTool context, Set includedCompounds)
  {
    checkNotNull(context);
    
    UUID uuid = UUID.randomUUID();
    ListCompoundSet newComp = new ListCompoundSet(uuid, DEFAULT_NAME, includedCompounds);
    
    context.getSearchPanel().select(CompoundSetList.LIST_SIDEBAR);
    
    return new RenameCompCommand(context, newComp, null, new EditListener(), false);
  }
  
  private RenameCompCommand(
    LibmanTool context,
    ListCompoundSet comp,
    ListCompoundSet originalComp,
    EditListener editListener,
    boolean undoing)
  {
    super(true, true, undoing);
    checkNotNull(context);
    checkNotNull(comp);
    
    setUndoName(LibManResources.newCSUndoMenuName$);
    setRedoName(LibManResources.newCSRedoMenuName$);
    
    this.context = context;
    this.comp = comp;
    this.originalComp = originalComp;
    this.editListener = editListener;
  }
  
  @Override
  public void run()
  {
    super.run();
    FxThreads.setSuspended(true);
    CompoundSelection selection = context.getSelection();
    final CompoundSetListView list = context.getCompoundSetPanel();
    
    final SetLibrary setLibrary = LibraryDatabase.getSetLibrary();
    // True only until the shared listener has seen an edit end, so a redo after the rename re-adds
    // the set without starting another edit.
    boolean requestFocus = !editListener.editDone;
    
    boolean undoing = isUndoing();
    
    comp = originalComp == null ?
        comp :
        originalComp;
    
    if (!undoing)
    {
      // The library may give the set a different unique name; keeping the returned instance lets
      // undo remove exactly what was added.
      comp = (ListCompoundSet)setLibrary.addSetWithUniqueName(comp, requestFocus, "libman.undoable.change");
      
      if (requestFocus)
      {
        selection.setActiveCompoundSet(comp);
        // start editing the new name once the list has shown the new set
        new NamedThread("rename-starter"){@Override public void run()
        {
          // Waits briefly, then starts editing on the FX thread only if the new set is still
          // active; if the user picked another set in the meantime, no edit starts.
          Sleeper.sleep(100L);
          FxThreads.runLater(()-> {
            if (selection.getActiveCompoundSet().equals(comp))
            {
              new EditNameCommand(context, comp).run();
              // The handlers are added after editing starts, and the listener removes both of them
              // on the first commit or cancel.
              list.addEventHandler(ListView.editCancelEvent(), editListener);
              list.addEventHandler(ListView.editCommitEvent(), editListener);
            }
          });
        }}.start();
      }
    }
    else
    {
      setLibrary.removeSetNamed(comp, "libman.undoable.change");
    }
  }
  
  @Override
  public boolean absorb(UndoableEdit edit)
  {
    boolean absorbed = false;
    
    if (edit instanceof RenameEdit && originalComp == null)
    {
      // Merges only a RenameEdit into a command with no original set, and only when the committed
      // name differs; the set is then reloaded by UUID so comp carries the new name.
      boolean nameChanged = editListener.newName != null && !editListener.newName.equals(comp.getName());
      if (nameChanged)
      {
        comp = (ListCompoundSet)LibraryDatabase.getSetLibrary().getSet(comp.getUuid());
        absorbed = true;
      }
    }
    
    return absorbed;
  }
  
  @Override
  public UndoableEdit copy()
  {
    return new RenameCompCommand(context, comp, originalComp, editListener, !isUndoing());
  }
  
  /**
   * Listens for when editing of the compound set name is finished and
   * stores the new name.
   */
  private static class EditListener implements EventHandler
  {
    private boolean editDone = false;
    private String newName;
    
    /**
     * Called when editing is done.  
     */
    public void handleEdit(ListView.EditEvent e)
    {
      editDone = true;
      CompoundSet cs = (CompoundSet)e.getNewValue();
      // A null new value leaves newName null, so absorb will not merge the rename.
      newName = cs == null ? null : cs.getName();
      e.getSource().removeEventHandler(ListView.editCancelEvent(), this);
      e.getSource().removeEventHandler(ListView.editCommitEvent(), this);
    }
    
    @Override
    public void handle(Event event)
    {
      handleEdit((ListView.EditEvent)event);
    }
  }
}
