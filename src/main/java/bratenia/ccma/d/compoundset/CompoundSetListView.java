/*
 * The list of compound sets in the library tool, with the built-in ALL_SETS entry always added.
 * Selection runs both ways: picking a row sets the model's active set, and a change to the active
 * set in the model selects and scrolls to that row. An updating flag and a refreshing flag keep
 * either direction from echoing back. The view also listens to the compound library, maps the
 * Delete key to set removal, and accepts compound drops and profile-file drops on its blank area.
 * Listeners are attached once in the constructor and detached in clearAll.
 */
package bratenia.ccma.d.compoundset;

import bratenia.ccma.a.b.compoundset.CompoundSetList;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.common.ui.controls.events.DragEventHandler;
import bratenia.ccma.core.ui.widgets.handlers.KeyEventHandler;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetChangeTracker;
import bratenia.ccma.legacyuuid.SetManagerListener;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.common.FileDropHandler;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.libman.compoundtable.CompoundTable;
import bratenia.ccma.libman.control.commands.undo.NewCsFromProfileCommand;
import bratenia.ccma.d.b.a.undo.RenameCompCommand;
import bratenia.ccma.libman.compound.CompoundSelection;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.InvalidationListener;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;

/**
 * {@link CompoundSet CompoundSet} list view for the LibManTool
 */
public final class CompoundSetListView extends CompoundSetList {

    private final LibmanTool model;
    /**
     * True only while the base class rebuilds the items, so the selection listener ignores the
     * selection churn that causes.
     */
    private boolean refreshing = false;
    private InvalidationListener selectionListener;
    private StateListener activeSetListener;
    private KeyEventHandler keyHandler;
    /**
     * Kept as a field so unregisterListeners can detach it from the shared library database.
     */
    private SetChangeTracker compoundSetListener;

    /**
     * Constructs a new CompoundSetListView
     * @param libmanTool the LibmanTool
     *
     */
    public CompoundSetListView(LibmanTool libmanTool) {
        Preconditions.checkNotNull(libmanTool);

        this.model = libmanTool;
        setEditable(true);

        // ALL_SETS is an extra item alongside the library's sets and is the fallback selection
        // whenever nothing else is selected.
        getExtraItems().add(CompoundSet.ALL_SETS);

        // One menu instance is shared by every cell and by the blank area. Its prepareFor rebuilds
        // the contents for each click.
        CompoundSetContextMenu contextMenu = new CompoundSetContextMenu(model);
        setCellFactory(list -> {
            CompoundSetListCell cell = new CompoundSetListCell(model);
            cell.setContextMenu(contextMenu);
            return cell;
        });

        getWrapper().setOnContextMenuRequested((event) -> {
                contextMenu.show(this, event.getScreenX(), event.getScreenY());
        });

        registerListeners();
        // Listeners are registered first, so this initial selection is also pushed into the model
        // as the active set.
        getSelectionModel().select(CompoundSet.ALL_SETS);
        getStyleClass().add("libman-compoundset-list");

        // Keeps the selection bar in accent color even when the list lacks focus, so the active
        // set stays visible.
        setStyle("-fx-selection-bar-non-focused: -fx-accent;");
    }

    @Override
    public void clearAll() {
        // Detaching from the library database and the model's selection comes first. Without it,
        // both would keep references to this view after it is cleared.
        unregisterListeners();
        getWrapper().setOnContextMenuRequested(null);
        super.clearAll();
    }

    @Override
    protected void refreshItems() {
        CompoundSet selected = getSelectionModel().getSelectedItem();
        // We're going to remove the selection and quickly re-add.  The selection listener is disabled meanwhile so
        // it doesn't push the selection into the model and cause the active set to bounce around during this
        // internal cleanup work.

        refreshing = true;
        super.refreshItems();
        refreshing = false;
        
        if(selected != null) {
            // Rebuilt items may be new objects, so the old selection is looked up again by its
            // uuid.
            selected = findItem(selected.getUuid());            
        }
        
        // Example: if the selected set was deleted, findItem returns null, so ALL_SETS is selected
        // and scrolled into view. A surviving set is reselected without scrolling.
        boolean changed = selected == null;
        CompoundSet newSelected = selected == null ? CompoundSet.ALL_SETS : selected;
        getSelectionModel().select(newSelected);
        
        if(changed) {
            scrollTo(newSelected);            
        }
    }

    private void registerListeners() {
        CompoundSelection selection = model.getSelection();
        // Set while this view pushes its selection into the model. It stops activeSetListener from
        // selecting the same set again in response.
        AtomicBoolean updating = new AtomicBoolean(false);

        selectionListener = (x) -> {
            if(!refreshing) {
                CompoundSet selected = getSelectionModel().getSelectedItem();
                boolean fixedSelect = false;
                // A cleared selection is treated as ALL_SETS, and the list is reselected to match
                // after the model update.
                if(selected == null) {
                    selected = CompoundSet.ALL_SETS;
                    fixedSelect = true;
                }

                updating.set(true);
                selection.setActiveCompoundSet(selected);
                updating.set(false);

                if(fixedSelect) {
                    getSelectionModel().select(selected);
                }
            }
        };
        getSelectionModel().selectedItemProperty().addListener(selectionListener);

        activeSetListener = (change) -> {
            // Reacts only to active-set changes that come from elsewhere. Changes made by this
            // view's own selection listener are ignored.
            if(change.equals(CompoundSelection.Change.ACTIVE_COMPOUNDSET) &&
               !updating.get()) {

                CompoundSet active = selection.getActiveCompoundSet();
                getSelectionModel().select(active);
                scrollTo(active);
            }
        };

        selection.addListener(activeSetListener, CompoundSelection.Change.ACTIVE_COMPOUNDSET);

        keyHandler = (KeyEvent evt) -> {
            if(evt.getCode() == KeyCode.DELETE) {
                // Delete runs the same removal action as the context menu's remove item.
                model.getActions().removeCompSetAction.fire();
                evt.consume();
            }
        };
        addEventHandler(KeyEvent.KEY_PRESSED, keyHandler);

        compoundSetListener = new SetManagerListener() {
            // Records that a completed add or remove happened while the library was busy, so the
            // update can wait until busyChanged reports that it is done.
            private boolean pending = false;

            @Override
            public void compoundAdded(BaseCompound compound, String setUUID, boolean done) {
                if(!done) {
                    // In each of these callbacks, ALL_SETS's uuid is added to the selected-id
                    // collection, either at once or deferred through pending.
                    getSelectedIds().add(CompoundSet.ALL_SETS.getUuid());
                } else {
                    pending = true;
                }
            }

            @Override
            public void compoundRemoved(BaseCompound compound, String setUUID, boolean done) {
                if(!done) {
                    getSelectedIds().add(CompoundSet.ALL_SETS.getUuid());
                } else {
                    pending = true;
                }
            }

            @Override
            public void busyChanged(boolean done) {
                // Runs only after at least one completed add or remove was deferred, then clears
                // the flag so the next busy phase starts fresh.
                if(!done && pending) {
                    pending = false;
                    getSelectedIds().add(CompoundSet.ALL_SETS.getUuid());
                }
            }

        };
        LibraryDatabase.getCompoundLibrary().addListener(compoundSetListener);

        // Handles files of the CNX type dropped on the list. All dropped paths are passed together
        // to one NewCsFromProfileCommand.
        FileDropHandler fileDropHandler = new FileDropHandler(false, FileType.CNX.getExtension()) {
            @Override
            protected void onFilesDropped(List<Path> files) {
                model.execute(new NewCsFromProfileCommand(model, files.toArray(new Path[0])));
            }
        };

        getWrapper().setOnDragOver((evt) -> {
            Dragboard db = evt.getDragboard();
            // Compound drags take priority. Anything else is handed to the file drop handler,
            // which decides whether the files are acceptable.
            if(db.hasContent(CompoundTable.COMPOUND_SET_FORMAT)) {
                evt.acceptTransferModes(TransferMode.COPY);
                evt.consume();
            }
            else {
                fileDropHandler.onDragEvent(evt);
            }
        });

        getWrapper().setOnDragDropped(new DragEventHandler() {
            @Override
            public void handle(DragEvent evt) {
                Dragboard db = evt.getDragboard();
                if(db.hasContent(CompoundTable.COMPOUND_SET_FORMAT)) {
                    Set<String> ids = (Set<String>) db.getContent(CompoundTable.COMPOUND_SET_FORMAT);

                    // A drop on the blank area always goes to RenameCompCommand, like a drop on an
                    // empty cell.
                    RenameCompCommand cmd = RenameCompCommand.create(model, ids);
                    model.execute(cmd);
                    evt.setDropCompleted(true);
                    evt.consume();
                }
                else {
                    fileDropHandler.onDragEvent(evt);
                }
            }
        });
    }

    private void unregisterListeners() {
        // Mirrors registerListeners. The file drop handler has no field of its own and is released
        // by clearing the wrapper's drag handlers.
        getSelectionModel().selectedItemProperty().removeListener(selectionListener);
        model.getSelection().removeListener(activeSetListener);
        removeEventHandler(KeyEvent.KEY_PRESSED, keyHandler);
        LibraryDatabase.getCompoundLibrary().removeListener(compoundSetListener);
        getWrapper().setOnDragOver(null);
        getWrapper().setOnDragDropped(null);
    }

}
