/*
 * Shows compounds in a multi-select, editable table and keeps its row selection, concentration
 * column headers, sorting and disabled state in step with the profiler's overlay lines. The
 * constructor registers the listeners through bindListeners, then fires the active-set and
 * concentration-unit listeners once so the table starts from the current overlay state. dispose
 * removes those listeners through unbindListeners before it releases the rows, the context menu
 * and the lazily built models. Selection flows both ways: an overlay selection change selects and
 * scrolls to matching rows, and a table selection change pushes the selected compounds back to the
 * overlay, with two shared flags stopping each direction from echoing the other.
 */
package bratenia.ccma.h.compoundtable;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.table.ValidatingTableView;
import bratenia.ccma.common.ui.table.columns.CommonColumnKey;
import bratenia.ccma.common.ui.table.columns.cell.ColumnModel;
import bratenia.ccma.common.ui.table.columns.model.TableModelBase;
import bratenia.ccma.common.ui.table.columns.state.TableState;
import bratenia.ccma.common.ui.table.row.RowBase;
import bratenia.ccma.profiler.CompoundsMenu;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.compoundtable.columns.ColumnKey;
import bratenia.ccma.h.compoundtable.cell.DefaultColumnModel;
import bratenia.ccma.profiler.compoundtable.table.model.CompoundTableModel;
import bratenia.ccma.profiler.compoundtable.columns.state.CompoundTableState;
import bratenia.ccma.profiler.compoundtable.row.RowContext;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;

/**
 * Implements the compound table.
 *
 */
public final class CompoundTable extends ValidatingTableView
{
    /**
     * Every row the row factory creates, kept so dispose can clear its context menu and dispose
     * it.
     */
    private List rows = new LinkedList();
    /**
     * Created on the first getTableContextMenu call and shared by all rows; dispose checks for
     * null because it may never have been built.
     */
    private CompoundsMenu contextMenu = null;
    /**
     * The listener fields hold the exact instances registered in bindListeners, so unbindListeners
     * can remove those same objects.
     */
    private StateListener activeCsetsListener;
    private StateListener selectedCompoundsListener;
    private StateListener concUnitListener;
    private StateListener spectrumListener;
    private ListChangeListener selectionChangeListener;
    private ChangeListener autoSortListener;
    /**
     * These three are filled by the matching create methods on first call and stay null until
     * then, which dispose checks.
     */
    private TableState tableState;
    private TableModelBase columnMenu;
    private ColumnModel defaultModel;


    public CompoundTable(ProfilerApplication context)
    {
        // The column key set is the union of every CommonColumnKey value and every ColumnKey
        // value.
        super(context, Sets.union(EnumSet.allOf(CommonColumnKey.class), EnumSet.allOf(ColumnKey.class)),
                "profiler.compoundtable.columns");
        Preconditions.checkNotNull(context);

        // Each new row gets the one shared context menu and is recorded for dispose.
        setRowFactory(table ->
        {
            RowBase row = new RowContext(getProfiler());
            row.setContextMenu(getTableContextMenu());
            rows.add(row);
            return row;
        });

        // Allow editing of table cells.
        setEditable(true);
        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // The listener fields are assigned inside bindListeners, so it must run before the two
        // calls below; both handlers ignore their argument and read the overlay directly, so
        // stateChanged(null) applies the current active sets and unit label.
        bindListeners();
        activeCsetsListener.stateChanged(null);
        concUnitListener.stateChanged(null);
    }


    @Override
    public void dispose()
    {
        // Listeners go first so overlay and selection events stop reaching handlers before the
        // parts those handlers use are disposed.
        unbindListeners();

        if(contextMenu != null)
            contextMenu.dispose();

        for(Iterator it = rows.iterator(); it.hasNext();)
        {
            RowBase row = (RowBase)it.next();
            // Each row only drops its reference to the shared menu here; the menu itself is
            // disposed once above.
            row.setContextMenu(null);
            row.dispose();
        }

        if(columnMenu != null)
            columnMenu.dispose();

        if(defaultModel != null)
            defaultModel.dispose();

        if(tableState != null)
            tableState.dispose();

        super.dispose();
    }


    private void bindListeners()
    {
        // updatingTable is set while a table selection change is handled and updatingCompounds
        // while an overlay selection change is handled; each handler skips its push when the other
        // flag is set. AtomicBoolean serves as a mutable holder the lambdas can capture.
        final AtomicBoolean updatingTable = new AtomicBoolean(false);
        final AtomicBoolean updatingCompounds = new AtomicBoolean(false);
        final OverlayLines overlay = getProfiler().getOverlayLines();

        activeCsetsListener = value -> updateActiveCsets(overlay.getActiveCsets());

        overlay.addListener(activeCsetsListener, OverlayLines.ChangeEvent.ACTIVE_CSET_CONTENTS);

        selectedCompoundsListener = value ->
        {
            // Example: the overlay selects two compounds; clearSelection and selectIndices below
            // fire selectionChangeListener, which sees updatingCompounds set and does not write
            // the same selection back to the overlay.
            updatingCompounds.set(true);
            if (!updatingTable.get())
            {
                Set compounds = overlay.getSelectedCompounds();
                getSelectionModel().clearSelection();

                if (!compounds.isEmpty())
                {
                    int[] indices = new int[compounds.size()];
                    int indexer = 0;
                    int minimum = Integer.MAX_VALUE;
                    for (Iterator i = compounds.iterator(); i.hasNext();)
                    {
                        indices[indexer] = indexOf( (Compound)i.next() );
                        // Tracks the smallest row index so scrollTo brings the topmost selected
                        // row into view, e.g. indices {7, 3} scroll to 3.
                        minimum = ( indices[indexer] < minimum ) ? indices[indexer] : minimum;

                        indexer++;
                    }

                    getSelectionModel().selectIndices(-1, indices);
                    scrollTo(minimum);
                }

            }
            updatingCompounds.set(false);
        };

        overlay.addListener(selectedCompoundsListener, OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR);

        // Kept in a field so that it can be removed again on dispose.
        selectionChangeListener = change ->
        {
            updatingTable.set(true);
            // Nothing is pushed to the overlay while the selection lock is set
            if( selectionLockProperty().get() ){
                return;
            }
            if (!updatingCompounds.get())
            {
                // Each selected item is cast to BaseCompound and mapped to its Compound; Guava's
                // transform gives a live view, which newHashSet copies into an independent set for
                // the overlay.
                overlay.setSelectedCompounds(Sets.newHashSet(Collections2.transform(getSelectionModel().getSelectedItems(),
                        item ->
                        {
                            return ( (BaseCompound)item).getCompound();
                        })));

            }
            updatingTable.set(false);
        };
        getSelectionModel().getSelectedIndices().addListener(selectionChangeListener);

        autoSortListener = (value, oldValue, newValue) ->
        {
            // Resynchronize the selection once the lock is released
            if ( !(Boolean) newValue ){
                // The change argument is never read by the selection listener, so passing null
                // reruns it to push the selection held back while the lock was set.
                selectionChangeListener.onChanged(null);
            }
        };
        selectionLockProperty().addListener(autoSortListener);

        concUnitListener = value ->
        {
            // Both headers take the label of the overlay's current unit.
            TableColumn concColumn = getColumn(ColumnKey.CONCENTRATION);
            concColumn.setText(Messages.printf(Messages.cmpTableConcColumnHeaderUnitText$,
                    overlay.getConcUnit().getLabel()));

            TableColumn concMaxColumn = getColumn(ColumnKey.MAXIMUM_CONC);
            concMaxColumn.setText(Messages.printf(Messages.cmpTableMaxConcHeaderUnitText$,
                    overlay.getConcUnit().getLabel()));

            // The re-sort runs on a later FX pulse, and only when either concentration column is
            // part of the sort order.
            FxThreads.runLater(() ->
            {
                boolean doSort =    getSortOrder().contains(concMaxColumn) ||
                                    getSortOrder().contains(concColumn);
                if (doSort)
                {
                    sort();
                }
            });
        };
        overlay.addListener(concUnitListener, OverlayLines.ChangeEvent.CONC_UNIT);

        spectrumListener = value ->
        {
            ObservableList sortOrder = getSortOrder();
            // A spectrum change drops the maximum-concentration column from the sort order, then
            // recomputes the disabled state, which also depends on whether a spectrum is present.
            sortOrder.remove(getColumn(ColumnKey.MAXIMUM_CONC));
            updateDisabled();
        };
        overlay.addListener(spectrumListener, GraphState.GraphProperty.SPECTRUM);


    }


    /**
     * Mirrors every registration in bindListeners; a listener added there but not removed here
     * stays attached after dispose.
     */
    private void unbindListeners()
    {
        OverlayLines overlay = getProfiler().getOverlayLines();

        overlay.removeListener(activeCsetsListener);
        overlay.removeListener(selectedCompoundsListener);
        getSelectionModel().getSelectedIndices().removeListener(selectionChangeListener);
        selectionLockProperty().removeListener(autoSortListener);
        overlay.removeListener(concUnitListener);
        overlay.removeListener(spectrumListener);
    }


    @Override
    protected void updateDisabled()
    {
        // The base class decides first; the OR keeps any disable it set and adds the
        // missing-spectrum case.
        super.updateDisabled();
        // The table is also disabled while no spectrum is present
        setDisable(isDisable() || (getProfiler().getOverlayLines().getSpectrum() == null));
    }


    @Override
    protected ColumnModel createDefaultModel()
    {
        // Built once and cached, so repeated calls return the same instance and dispose releases
        // exactly that one.
        if (defaultModel == null)
        {
            defaultModel = new DefaultColumnModel();
        }
        return defaultModel;
    }


    @Override
    protected TableModelBase createValueModel()
    {
        if (columnMenu == null)
        {
            // Cached the same way; the model is built with the profiler and this table.
            columnMenu = new CompoundTableModel(getProfiler(), this);
        }
        return columnMenu;
    }


    @Override
    protected TableState createTableState()
    {
        if (tableState == null)
        {
            tableState = new CompoundTableState();
        }
        return tableState;
    }


    @Override
    public ContextMenu getTableContextMenu()
    {
        if (contextMenu == null)
        {
            // One menu shared by every row, created on demand.
            contextMenu = new CompoundsMenu(getProfiler());
        }
        return contextMenu;
    }


    /**
     * The Profiler that owns this table.
     */
    public ProfilerApplication getProfiler()
    {
        // Narrows the owner; a ClassCastException follows if the owner is not a
        // ProfilerApplication.
        return (ProfilerApplication) getTableOwner();
    }


    @Override
    public ApplicationContext getTableOwner()
    {
        // Only narrows the declared return type of the inherited owner.
        return (ApplicationContext) super.getTableOwner();
    }

}
