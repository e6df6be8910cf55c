/*
 * Builds a JavaFX menu that lists every compound set from the library's set folders, sorted by a
 * CompoundSetFactory comparator and preceded by the shared item for creating a new set. Choosing a
 * set submits an AddToCompoundSetCommand for the compounds selected at that moment. Two listeners
 * keep the menu current: selection changes re-run updateDisabledState, and any set added, removed
 * or changed schedules a coalescing task that calls rebuildItems. The constructor registers both
 * listeners before the first build, and reset detaches them and empties the menu.
 */
package bratenia.ccma.libman;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.CompoundSetFactory;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.libman.operations.library.undo.AddToCompoundSetCommand;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.legacyuuid.CompoundSetListener;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.libman.compound.CompoundSelection;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.utils.events.CoalescingTask;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

public final class AddToCompoundSetMenu extends ExtendedMenu
{
    // Attributes
    private final LibmanTool libman;

    // Menu items that can be swept through for disable updates
    private final HashSet<CompoundSetMenuItem> menuItems = new HashSet<>();

    // Special menu item for creating new compound set
    private final ActionItem compoundSetsItem;

    // Coalescing task for compound set changes, triggers rebuild of items list
    private CoalescingTask compoundSetListener = new CoalescingTask()
    {
        @Override
        public void run()
        {
            // Rebuilding also reapplies the disabled state, because rebuildItems ends with
            // updateDisabledState.
            rebuildItems();
        }
    };

    // Used to update disabled state
    private StateListener selectionListener;
    /**
     * Both listener fields keep the exact instances that were added, so unregisterListeners can
     * remove the same objects.
     */
    private CompoundSetListener compoundSetChangeListener;


    //-----------------------------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------------------------

    public AddToCompoundSetMenu( final LibmanTool libman )
    {
        this.libman = libman;
        // The check comes after the assignment, but it still fails before libman is dereferenced
        // anywhere else.
        Preconditions.checkNotNull( this.libman );

        setText( LibManResources.editCSAddActionName$ );
        setGraphic( IconLoader.loadIcon( "/graphics/icons/libman/24x24/add.to.compoundset.png" ) );

        // The create-set item wraps the library's newCSLibraryAction. It is built once and
        // re-added first by every rebuild.
        compoundSetsItem = new ActionItem( this.libman.getActions().newCSLibraryAction );

        // Register listeners, then build initial menu content
        registerListeners();
        // rebuildItems needs libman and compoundSetsItem to be set already, so it must stay after
        // their assignment.
        rebuildItems();
    }

    public void reset()
    {
        // registerListeners is only called from the constructor, so after reset no later selection
        // or set change reaches this menu.
        unregisterListeners();
        getItems().clear();
    }


    //-----------------------------------------------------------------------------------------
    // Event Handlers
    //-----------------------------------------------------------------------------------------

    private void registerListeners()
    {
        // When the selection changes, update the disabled state
        selectionListener = id -> updateDisabledState();
        // The listener is registered for the USER_INPUT cause and the SELECTED_COMPOUNDS_LM change
        // of the selection model.
        libman.getCompoundSetModel().addListener( selectionListener, ChangeSource.UpdateCause.USER_INPUT,
                                                  CompoundSelection.Change.SELECTED_COMPOUNDS_LM );

        // When the list of compound sets changes, schedule a rebuild of the menu items
        compoundSetChangeListener = new CompoundSetListener()
        {
            @Override
            public void setAdded( final CompoundSet compoundSet, final String undoText )
            {
                // All three callbacks ignore the set and undo text, because the menu is always
                // rebuilt whole from the library.
                compoundSetListener.schedule();
            }

            @Override
            public void setRemoved( final CompoundSet compoundSet, final String undoText )
            {
                compoundSetListener.schedule();
            }

            @Override
            public void setChanged( final CompoundSet compoundSet, final String undoText )
            {
                compoundSetListener.schedule();
            }
        };
        // The set library is reached through a static accessor, so this listener stays attached
        // until unregisterListeners removes it.
        LibraryDatabase.getSetLibrary().addListener( compoundSetChangeListener );
    }

    private void unregisterListeners()
    {
        libman.getCompoundSetModel().removeListener( selectionListener );
        LibraryDatabase.getSetLibrary().removeListener( compoundSetChangeListener );
    }


    //-----------------------------------------------------------------------------------------
    // Utility Methods
    //-----------------------------------------------------------------------------------------

    public void rebuildItems()
    {
        // Grab sorted list of compound sets
        final Set<ListCompoundSet> compoundSets = new TreeSet<>( new CompoundSetFactory() );
        // The TreeSet orders the sets by the comparator and also uses it for equality. If two
        // folders compare as equal, only the first one added is kept.
        compoundSets.addAll( LibraryDatabase.getSetLibrary().getFolders() );

        final List<MenuItem> items = getItems();
        // Clearing replaces every set entry with a new one on each rebuild. Only compoundSetsItem
        // is reused.
        items.clear();
        items.add( compoundSetsItem );

        // The separator appears only when at least one set follows, so an empty library gives a
        // menu holding just the create item.
        if ( compoundSets.isEmpty() == false )
            items.add( new SeparatorMenuItem() );

        // menuItems is cleared so that the disable sweep reaches only the actions behind the
        // current entries.
        menuItems.clear();
        for (ListCompoundSet compoundSet : compoundSets)
        {
            final CompoundSetMenuItem csMenuItem = new CompoundSetMenuItem( compoundSet );
            // The menu shows an ActionItem wrapping the action, while menuItems keeps the action
            // itself, whose disable flag is swept.
            items.add( new ActionItem( csMenuItem ) );
            menuItems.add( csMenuItem );
        }

        // The new entries take the current selection state at once instead of waiting for the next
        // selection change.
        updateDisabledState();
    }


    //-----------------------------------------------------------------------------------------
    // Update State
    //-----------------------------------------------------------------------------------------

    private void updateDisabledState()
    {
        final CompoundSelection selection = libman.getCompoundSetModel();
        // The menu is usable only if the model is enabled and has at least one selected compound.
        // For example, an enabled model with zero selected compounds disables everything.
        final boolean isSelection = selection.isEnabled() && selection.getSelectedCompounds().isEmpty() == false;

        // The create item is disabled along with the set entries, so creating a set from this menu
        // also needs a selection.
        compoundSetsItem.setDisable( !isSelection );
        setDisable( !isSelection );

        for (CompoundSetMenuItem menuItem : menuItems)
            menuItem.setDisable( !isSelection );
    }


    //-----------------------------------------------------------------------------------------
    // Virtual Menu Item
    //-----------------------------------------------------------------------------------------

    private class CompoundSetMenuItem extends MenuAction
    {
        //-------------------------------------------------------------------------------------
        // Constructor
        //-------------------------------------------------------------------------------------

        public CompoundSetMenuItem( final ListCompoundSet compoundSet )
        {
            setText( compoundSet.getName() );
            setGraphic( compoundSet.getIcon( true ));
            Preconditions.checkNotNull( compoundSet );

            addActionHandler( event -> {
                // The selection is read when the item fires, not when it was built, so the command
                // gets whatever is selected at click time.
                final Set idSet = libman.getCompoundSetModel().getSelectedCompounds();

                // The command is built from the tool, this entry's set and the selected ids, then
                // handed to libman.submit.
                libman.submit( AddToCompoundSetCommand.create( libman, compoundSet, idSet ));
            });
        }
    }


}
