/*
 * Shows the library compounds of the session's active compound set and keeps the table's row
 * selection in two-way sync with the session's CompoundSelection. Table selection changes are
 * pushed into the selection, selection changes are mirrored back into highlighted rows, and
 * active-set changes or finished library updates reload the rows through updateActiveCsets. It
 * also lets the user drag selected compounds out, drop XCPD or PACK files onto the table,
 * double-click a row to send it to the compound builder, and open a shared row context menu. The
 * constructor wires all listeners through unbindSelection, and dispose removes them through
 * unbindModel and clears the handlers on every row the row factory created.
 */
package bratenia.ccma.libman.compoundtable;

import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetManagerListener;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.table.ValidatingTableView;
import bratenia.ccma.core.ui.table.column.SpectrumData;
import bratenia.ccma.core.ui.table.row.CompoundTableRow;
import bratenia.ccma.common.FileDropHandler;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.libman.LibraryActions;
import bratenia.ccma.d.b.a.batch.CompoundSetDragAction;
import bratenia.ccma.libman.compound.CompoundSelection;
import bratenia.utils.events.FxThreads;

import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

/**
 * LibMan page's compound table
 */
public final class CompoundTable extends ValidatingTableView {

    /**
     * Drag payload format; the content placed under it is the selection's set of selected
     * compounds.
     */
    public static final DataFormat COMPOUND_SET_FORMAT = new DataFormat("application/x-java-compoundkey-set");

    private CompoundTableContextMenu contextMenu = null;
    private StateListener activeSetListener;
    private StateListener selectedSetListener;
    private SetManagerListener libraryListener;
    private ListChangeListener selectionChangeListener;
    private DialogEventFilter mouseClickHandler;
    private ChangeListener selectionListener;
    /**
     * Every row the row factory creates is added here in creation order and never removed, so
     * dispose can detach handlers from all of them.
     */
    private Set rowList = new LinkedHashSet();

    public CompoundTable(final LibmanTool session) {
        super(session, EnumSet.allOf(SpectrumData.class), "libman.compoundtable.columns");
        // export, remove, add to set and drag all take several compounds
        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Despite its name, this call wires all selection, library, drop and click listeners.
        unbindSelection();

        // Initialize drag and drop functionality
        final DialogEventFilter dragDetectedHandler = (Event raw) -> {
            MouseEvent event = (MouseEvent)raw;
            Set<Compound> selectedItems = session.getSelection().getSelectedCompounds();
            // A drag starts only when compounds are selected; otherwise the event is not consumed
            // and continues as normal.
            if (!selectedItems.isEmpty()) {

                Dragboard dragboard = startDragAndDrop(TransferMode.COPY);
                ClipboardContent content = new ClipboardContent();
                content.put(COMPOUND_SET_FORMAT, selectedItems);
                dragboard.setContent(content);

                event.consume();
            }
        };

        setRowFactory(param -> {
            CompoundTableRow row = new CompoundTableRow();

            // Add drag functionality to row.
            row.setOnDragDetected(dragDetectedHandler);

            // Set context menu of each row.
            row.setContextMenu(getRowContextMenu());
            // Add to rowset.
            rowList.add(row);
            // Use that row from now on.
            return row;
        });

        // Initialize to the initial set.
        setTextField(session.getSelection().getActiveCompoundSet());
    }

    @Override
    public void dispose() {
        unbindModel();

        // The context menu exists only if getRowContextMenu was called, which the row factory does
        // for each row.
        if (contextMenu != null) {
            contextMenu.reset();
        }
        {for (Object obj : rowList) {
            CompoundTableRow tableRow = (CompoundTableRow) obj;
            tableRow.setOnDragDetected(null);
            tableRow.setContextMenu(null);
            tableRow.dispose();
        }}

        // Dispose base table.
        super.dispose();
    }

    private void unbindSelection() {
        // Shared by the two selection listeners: while it is set, selectedSetListener ignores
        // notifications, so pushing the table's selection into CompoundSelection does not clear
        // and reselect the rows it came from.
        final AtomicBoolean inListChange = new AtomicBoolean(false);

        final CompoundSelection selection = bindSelection().getSelection();

        activeSetListener = state -> {
            setTextField(selection.getActiveCompoundSet());
        };
        selection.notifyStateChanged(activeSetListener, CompoundSelection.Change.ACTIVE_COMPOUNDSET);
        // compounds added to or removed from the library, one by one or at the end of a bulk
        // update, join or leave the rows (only after such a change: the table's own reads mark the
        // library busy too)
        libraryListener = new SetManagerListener() {
            // Records that an add or remove was seen; rows reload only when a not-busy signal
            // arrives after one. Example: a bulk import of 50 compounds reported busy sets pending
            // 50 times with no reload, then the final updatingChanged(false) reloads once; a
            // single add reported not busy reloads at once.
            private boolean pending = false;

            @Override
            public void compoundAdded(BaseCompound compound, String source, boolean busy) {
                pending = true;
                updatingChanged(busy);
            }

            @Override
            public void compoundRemoved(BaseCompound compound, String source, boolean busy) {
                // Removals are handled exactly like additions.
                compoundAdded(compound, source, busy);
            }

            @Override
            public void updatingChanged(boolean busy) {
                if (!busy && pending) {
                    pending = false;
                    setTextField(selection.getActiveCompoundSet());
                }
            }
        };
        // Registration, and removal in unbindModel, go through FxThreads.runOnFxThread rather than
        // running on the calling thread.
        FxThreads.runOnFxThread(() -> LibraryDatabase.getCompoundLibrary().addListener(libraryListener));


        selectedSetListener = state -> {
            if (!inListChange.get()) {
                Set<Compound> selectedCompounds = selection.getSelectedCompounds();
                getSelectionModel().clearSelection();
                if (!selectedCompounds.isEmpty()) {
                    // Collects each selected compound's row index while topRow tracks the
                    // smallest; indices 7, 2 and 5 give topRow 2, so the view scrolls to the
                    // highest selected row.
                    int[] rows = new int[selectedCompounds.size()];
                    int idx = 0;
                    int topRow = Integer.MAX_VALUE;
                    for (Compound compound : selectedCompounds) {
                        rows[idx] = getRowIndex(compound);
                        topRow = rows[idx] < topRow ? rows[idx] : topRow;
                        ++idx;
                    }
                    // All indices come from the array; the first argument -1 is not a row index.
                    getSelectionModel().selectIndices(-1, rows);
                    scrollTo(topRow);
                }
            }
        };
        selection.notifyStateChanged(selectedSetListener, CompoundSelection.Change.SELECTED_COMPOUNDS_LM);


        selectionChangeListener = (ListChangeListener.Change c) -> {
            // Changes during a table update are skipped; selectionListener replays the selection
            // once updating ends.
            if (updatingProperty().get()) {
                return;
            }

            inListChange.set(true);

            // Rows hold BaseCompound objects, but the selection stores the Compound each one
            // wraps; the HashSet collapses duplicates and drops row order.
            final Set<Compound> selectedCompounds = Sets.newHashSet(
                Collections2.transform(getSelectionModel().getSelectedItems(), t -> {
            return ((BaseCompound) t).getCompound();
        }));
            selection.setSelectedCompounds(selectedCompounds);
            inListChange.set(false);
        };
        getSelectionModel().getSelectedIndices().addListener(selectionChangeListener);


        // Push the current selection once the table has finished updating
        selectionListener = (ObservableValue observable, Object oldValue, Object newValue) -> {
            if (!(Boolean)newValue) {
                // The change argument is null here; this is safe only because
                // selectionChangeListener never reads its argument.
                selectionChangeListener.onChanged(null);
            }
        };
        updatingProperty().addListener(selectionListener);


        // Only files with the XCPD or PACK extension are accepted for dropping.
        FileDropHandler fileDropHandler = new FileDropHandler(true, FileType.XCPD.getExtension(),
            FileType.PACK.getExtension()) {
            @Override
            protected void onFilesDropped(List filePathList) {
                // The dropped paths are turned into an array and run as one CompoundSetDragAction
                // through the session.
                CompoundSetDragAction action = new CompoundSetDragAction(
                    bindSelection(), (Path[])filePathList.toArray(new Path[0]));
                bindSelection().execute(action);
            }
        };
        setOnDragOver(fileDropHandler);
        setOnDragDropped(fileDropHandler);

// Initialize "Send to Compound Builder" on double click
        mouseClickHandler = (Event raw) -> {
            MouseEvent event = (MouseEvent)raw;
            if (event.getButton() == MouseButton.PRIMARY) {
                LibraryActions actions = bindSelection().getActions();
                MenuAction sendToCompoundBuilder = actions.sendToCompoundBuilderAction;
                // Requires a primary-button double click and an enabled action; single clicks and
                // other buttons pass through untouched.
                if (!sendToCompoundBuilder.isDisable() && event.getClickCount() == 2) {
// Determine if the mouse is over a table row.
// If not, prevent event from being processed.
                    Node node = (Node)event.getTarget();
                    while (node != null) {
                        if (node instanceof CompoundTableRow) {
                            sendToCompoundBuilder.fire();
                            event.consume();
                            return;
                        }
                        node = node.getParent();
                    }
                }
            }
        };
        addEventHandler(MouseEvent.MOUSE_CLICKED, mouseClickHandler);
    }

    private void unbindModel() {
        final LibmanTool session = bindSelection();
        session.getSelection().removeStateListener(activeSetListener);
        session.getSelection().removeStateListener(selectedSetListener);
        FxThreads.runOnFxThread(() -> LibraryDatabase.getCompoundLibrary().removeListener(libraryListener));
        getSelectionModel().getSelectedIndices().removeListener(selectionChangeListener);
        updatingProperty().removeListener(selectionListener);
        setOnDragOver(null);
        setOnDragDropped(null);
        removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseClickHandler);
    }

    @Override
    public ContextMenu getRowContextMenu() {
        if (contextMenu == null) {
            contextMenu = new CompoundTableContextMenu(bindSelection());
        }
        return contextMenu;
    }

    /** Shows the library compounds of the given set. */
    private void setTextField(final bratenia.ccma.compoundsets.CompoundSet set) {
        // The table always shows exactly one set, the one passed in.
        updateActiveCsets(com.google.common.collect.ImmutableSet.of(set));
    }

    /** Every column of the library table shows text. */
    @Override
    protected bratenia.ccma.common.ui.table.columns.cell.ColumnModel createDefaultModel() {
        return new bratenia.ccma.common.ui.table.columns.cell.ColumnModel();
    }

    /** The name column shows each library compound's name. */
    @Override
    protected bratenia.ccma.common.ui.table.columns.model.TableModelBase createValueModel() {
        return new bratenia.ccma.common.ui.table.columns.model.TableModelBase(this) {
            @Override
            public boolean bindColumn(final javafx.scene.control.TableColumn column) {
                // The STATUS column always shows an empty sorted set, the name column shows the
                // compound's name, and every other column makes this return false.
                if (column.getUserData() == bratenia.ccma.client.ui.table.column.StandardColumns.STATUS) {
                    // library compounds carry no row warnings
                    column.setCellValueFactory(cell -> new javafx.beans.property.ReadOnlyObjectWrapper<Object>(
                        com.google.common.collect.ImmutableSortedSet.of()));
                    return true;
                }
                if (!SpectrumData.NAME.getId().equals(column.getId())) {
                    return false;
                }
                column.setCellValueFactory(cell -> new javafx.beans.property.ReadOnlyObjectWrapper<Object>(
                    ((BaseCompound) ((javafx.scene.control.TableColumn.CellDataFeatures) cell).getValue()).getName()));
                return true;
            }
        };
    }

    /**
     * The context handed to the base constructor is the session, so it is cast back to LibmanTool
     * here and in getContext.
     */
    public LibmanTool bindSelection() {
        return (LibmanTool)super.getContext();
    }

    @Override
    public ApplicationContext getContext() {
        return bindSelection();
    }
}
