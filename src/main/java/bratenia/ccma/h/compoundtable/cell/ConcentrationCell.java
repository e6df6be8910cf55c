/*
 * Renders a compound's concentration in the overlay's current unit and lets the user edit it in
 * place with a number field whose range depends on the unit and the compound's scale. Handlers are
 * attached to whichever table the cell sits in: Enter on the selected row starts editing, a mouse
 * press on another cell commits or reverts the open edit, and a unit change on the overlay cancels
 * it. A confirmed value goes through commitValue, which turns it into a Concentration, or the
 * unknown concentration for the unknown marker, and runs it as a command on the application. The
 * nested converter maps placeholder words to that marker and formats the marker back as empty
 * text.
 */
package bratenia.ccma.h.compoundtable.cell;

import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.field.ValueConverter;
import bratenia.ccma.app.ui.controls.field.status.ParseStatus;
import bratenia.ccma.table.ConfigurableTableView;
import bratenia.ccma.common.ui.table.columns.cell.ValueCell;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.core.units.ConcUnit;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.core.units.Scale;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.commands.table.compound.ConcentrationActions;
import bratenia.ccma.h.compoundtable.CompoundTable;
import bratenia.ccma.profiler.compoundtable.columns.ColumnKey;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.events.FxThreads;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.TextAlignment;

/**
 * Displays the relevant information for a Compound Concentration.
 *
 */
class ConcentrationCell extends ValueCell
{
    /**
     * Starts in millimoles per litre, but toRenderString resets its unit to the overlay's unit
     * before every format.
     */
    private final ConcentrationFormat concFormat = new ConcentrationFormat( ConcUnit.MMOL_PER_LITRE );
    /**
     * Created on the first editable startEdit and reused by every later edit of this cell.
     */
    private ConcentrationEditor editor = null;

    /**
     * Built once in registerListeners and moved between tables by tableViewListener.
     */
    private StateListener cancelHandler = null;
    private EventHandler keyHandler = null;
    private ChangeListener tableViewListener;
    private EventHandler mouseFilter = null;
    /**
     * Range templates with minimum 0 and no upper bound; startEdit keeps their remaining settings
     * and replaces the bounds. The mmol and mg templates are identical, while the micromol one
     * differs only in its last two arguments.
     */
    private static final ExpressionValue mmolRange = ExpressionValue.of( 0, Double.POSITIVE_INFINITY, 4, 4 );
    private static final ExpressionValue mgRange = ExpressionValue.of( 0, Double.POSITIVE_INFINITY, 4, 4 );
    private static final ExpressionValue umolRange = ExpressionValue.of( 0, Double.POSITIVE_INFINITY, 1, 1 );


    ConcentrationCell()
    {
        super(true);
        setEditable(true);
        setAlignment(Pos.BASELINE_RIGHT);
        // Table-level handlers are attached only when the tableView property changes to a table,
        // through tableViewListener.
        registerListeners();
    }


    @Override
    public void dispose()
    {
        unregisterListeners();
        super.dispose();
    }


    private void registerListeners()
    {
        // Registered on the table, so every concentration cell of that table sees each Enter; only
        // a visible cell in a visible column whose compound equals the selected row's compound
        // starts the edit and consumes the key.
        keyHandler = event ->
        {
            KeyEvent keyEvent = (KeyEvent)event;
            if ((keyEvent.getCode() == KeyCode.ENTER))
            {
                ConfigurableTableView tableView = (ConfigurableTableView)getTableView();
                BaseCompound row = (BaseCompound)tableView.getSelectionModel().getSelectedItem();

                if( row != null && isVisible() && getTableColumn() != null &&
                    getTableColumn().isVisible() && row.getCompound().equals( getCompound() ))
                {
                    tableView.edit(getTableRow().getIndex(), getTableColumn());
                    keyEvent.consume();
                }
            }
        };
        // Registered on the overlay for CONC_UNIT, so a unit change ends any open edit.
        cancelHandler = value -> cancelEdit();
        // A filter on the table runs before the target's own handlers. It walks up from the press
        // target until it reaches a TableView; the first TableCell found decides, and a press on
        // another cell commits or reverts the edit, then cancels if still editing. A press inside
        // this cell or outside any cell leaves the edit open. editor is non-null here because
        // startEdit creates it before entering the editing state.
        mouseFilter  = event ->
        {
            MouseEvent mouseEvent = (MouseEvent)event;
            if (isEditing())
            {
                EventTarget target = mouseEvent.getTarget();
                if( target instanceof Node )
                {
                    Node node = (Node)target;
                    while( node != null && !(node instanceof TableView) )
                    {
                        if (node instanceof TableCell)
                        {
                            if (node != this )
                            {
                                editor.commitOrRevert();
                                if (isEditing())
                                {
                                    cancelEdit();
                                }
                            }
                            return;
                        }
                        node = node.getParent();
                    }
                }
            }
        };
        // Moves the key handler, the unit listener and the mouse filter from the old table to the
        // new one; the unit listener is skipped when that table has no owner.
        tableViewListener = (observable, oldValue, newValue) ->
        {
            TableView oldView = (TableView)oldValue;
            TableView newView = (TableView)newValue;

            if (oldView != null)
            {
                oldView.removeEventHandler(KeyEvent.KEY_PRESSED, keyHandler);
                ProfilerApplication application = (ProfilerApplication)((ConfigurableTableView)oldView).getTableOwner();
                if (application != null)
                {
                    application.getOverlayLines().removeListener(cancelHandler);
                }
                oldView.removeEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
            }
            if (newView != null)
            {
                newView.addEventHandler(KeyEvent.KEY_PRESSED, keyHandler);
                ProfilerApplication application = (ProfilerApplication)((ConfigurableTableView)newView).getTableOwner();
                if (application != null)
                {
                    application.getOverlayLines().addListener(cancelHandler, OverlayLines.ChangeEvent.CONC_UNIT);
                }
                newView.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
            }
        };
        tableViewProperty().addListener(tableViewListener);
    }


    private void unregisterListeners()
    {
        // Detaches from the current table, then stops following tableView changes.
        ConfigurableTableView tableView = (ConfigurableTableView)getTableView();
        if (tableView != null)
        {
            tableView.removeEventHandler(KeyEvent.KEY_PRESSED, keyHandler);
            ProfilerApplication application = (ProfilerApplication)tableView.getTableOwner();
            application.getOverlayLines().removeListener(cancelHandler);
            tableView.removeEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
        }
        tableViewProperty().removeListener(tableViewListener);
    }


    @Override
    protected String toRenderString(Double d)
    {
        String formattedNumberString = null;
        // -1.213494232421553E7 marks an unknown concentration
        if (d.doubleValue() == -1.213494232421553E7)
        {
            formattedNumberString = Messages.unknownTableText$;
        }
        else
        {
            // The unit is read at each render so the text follows the overlay's current unit.
            ConcUnit unit = ((ProfilerApplication) getOwner()).getOverlayLines().getConcUnit();
            concFormat.setUnit( unit );
            formattedNumberString = concFormat.format(d);
        }

        return formattedNumberString;
    }


    @Override
    public void startEdit()
    {
        ProfilerApplication application = (ProfilerApplication) getOwner();
        OverlayLines overlay = application.getOverlayLines();
        ChannelMap channelMap = overlay.getChannelMap();
        CompoundLibrary compoundLibrary = LibraryDatabase.getLibrary();
        Compound compound = getCompound();
        // baseCompound is null when the row has no compound or the library has no entry for it;
        // the analysis method then comes from the channel map instead.
        BaseCompound baseCompound = (compound == null) ? null : compoundLibrary.getCompound( compound );
        AnalysisMethod method = (baseCompound == null ? channelMap.getMethod( compound ) : baseCompound.getMethod());
        // Only a non-empty row of a peak-based compound whose concentration may be edited in the current unit
        if (getItem() != null && !getTableRow().isEmpty() && isEditable() && method == AnalysisMethod.PEAK_BASED &&
            canEditConcentration() && compound != null)
        {
            if (editor == null)
            {
                editor = new ConcentrationEditor();
            }

            ConcUnit unit = overlay.getConcUnit();
            // Library compounds take the scale of their meta compound, all others count as LINEAR.
            // canEditConcentration rejects milligrams per decilitre on a linear scale, so the
            // assert holds whenever this branch is reached.
            Scale scale = (baseCompound != null ? MetaCompoundRegistry.getById( baseCompound.getMetaCompoundId() ).getScale() : Scale.LINEAR);
            assert( !scale.isLinear() || unit != ConcUnit.MG_PER_DLITRE );

            double min = 0;
            // The upper bound depends on both the unit and the scale.
            double max = Concentration.Conversion.convert(unit, scale);

            ExpressionValue range = null;
            // The switch keeps the unit's template settings with the new bounds; a unit other than
            // these three leaves range null, which only the assert reports when assertions are
            // enabled.
            switch( unit )
            {
                case MMOL_PER_LITRE:
                    range = ExpressionValue.of( min, max, mmolRange );
                    break;
                case MG_PER_DLITRE:
                    range = ExpressionValue.of( min, max, mgRange );
                    break;
                case MICROMOL_PER_LITRE:
                    range = ExpressionValue.of( min, max, umolRange );
                    break;
            }
            assert( range != null );

            // The range is set before the current item is loaded into the editor.
            editor.valueProperty().set(range);
            editor.setValue((Number) getItem());

            // The text is hidden and only the editor shows; focus is requested on a later FX
            // pulse, after this call has installed the editor as the graphic.
            setText(null);
            setGraphic(editor);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            FxThreads.runLater(() -> editor.requestFocus());

            ConfigurableTableView tableView = (ConfigurableTableView)getTableView();
            // Brings the concentration column into view and registers the editor with the table as
            // its text field.
            tableView.scrollToColumn(tableView.getColumn(ColumnKey.CONCENTRATION));

            ((CompoundTable)tableView).setTextField(editor);

            // The base editing state is entered last, only after every check above passed; when
            // any check fails the call does nothing.
            super.startEdit();
        }
    }


    public void commitValue(Double d)
    {
        Double i = d;
        // The cell is committed with d, but the concentration sent below is built from the
        // editor's own value.
        super.commitEdit(i); // commit change in the cell
        ProfilerApplication application = (ProfilerApplication) getOwner();
        Compound compound = getCompound();
        CompoundLibrary compoundLibrary = LibraryDatabase.getLibrary();
        BaseCompound baseCompound = compoundLibrary.getCompound( compound );
        Scale scale = (baseCompound != null ? MetaCompoundRegistry.getById( baseCompound.getMetaCompoundId() ).getScale() : Scale.LINEAR);
        ConcUnit unit = application.getOverlayLines().getConcUnit();

        Number value = editor.getValue();
        // Example: an empty editor gives null, which becomes the unknown marker and then
        // Concentration.UNKNOWN; 5.2 with the unit set to millimoles per litre becomes
        // Concentration.of(5.2, MMOL_PER_LITRE, scale, false).
        double dValue = ( value == null ? -1.213494232421553E7 : value.doubleValue());

        Concentration setNewConc = Concentration.UNKNOWN;
        if ( dValue != -1.213494232421553E7 ){
            setNewConc = Concentration.of( dValue, unit, scale, false );
        }
        application.execute(ConcentrationActions.setConcentration( application, compound, setNewConc, true ));

        // Restores text display and clears the text field through the compounds pane.
        setGraphic(null);
        setContentDisplay(ContentDisplay.TEXT_ONLY);
        application.getCompoundsPane().setTextField( null );

        // Redraws now and once more on a later FX pulse.
        updateItem( (Double) getItem(), isEmpty());
        FxThreads.runLater(() ->
        {
            updateItem( (Double) getItem(), isEmpty());
        });
    }


    @Override
    public void cancelEdit()
    {
        // Restores text display and redraws from the current item.
        super.cancelEdit();
        setGraphic(null);
        setContentDisplay(ContentDisplay.TEXT_ONLY);
        ((ProfilerApplication) getOwner()).getCompoundsPane().setTextField(null);
        updateItem( (Double) getItem(), isEmpty());
    }


    /**
     * Only milligrams per decilitre restricts editing: it is allowed then only for a compound
     * whose scale is non-linear. A compound outside the library counts as LINEAR, so it cannot be
     * edited in that unit, and a row without a compound cannot either.
     */
    private boolean canEditConcentration()
    {
        boolean canEdit = true;
        ProfilerApplication application = (ProfilerApplication) getOwner();
        ConcUnit unit = application.getOverlayLines().getConcUnit();

        if (unit == ConcUnit.MG_PER_DLITRE)
        {
            canEdit = false;
            Compound compound = getCompound();
            if ( compound != null )
            {
                CompoundLibrary compoundLibrary = LibraryDatabase.getLibrary();
                BaseCompound baseCompound = compoundLibrary.getCompound( compound );
                Scale scale = (baseCompound != null ? MetaCompoundRegistry.getById( baseCompound.getMetaCompoundId() ).getScale() : Scale.LINEAR);
                canEdit = !scale.isLinear();
            }
        }
        return canEdit;
    }


    @Override
    public void commitEdit( Object object )
    {
        // The cast means a non-Double value throws ClassCastException.
        commitValue( (Double) object);
    }


    /**
     * A NumberField whose spec property holds the edit range; it starts with mmolRange until
     * startEdit sets the range for the current unit.
     */
    private class ConcentrationEditor extends NumberField
    {
        /** The range and format of the values the editor takes. */
        javafx.beans.property.ObjectProperty<bratenia.ccma.core.units.ExpressionValue> valueProperty()
        {
            return specProperty();
        }

        public ConcentrationEditor()
        {
            super( mmolRange );
            // The alignment call is made on the enclosing cell.
            ConcentrationCell.this.setTextAlignment(TextAlignment.RIGHT);

            getFieldStyleClass().addAll( "compound-selection-line", "cluster-axis-triangles", "compound-rects" );
            focusedProperty().addListener((ChangeListener<Boolean>) (focused, oldValue, newValue) ->
            {
                FxThreads.runLater(() ->
                {
                    // focused.getValue() is read when the deferred code runs, not taken from
                    // newValue, so regaining focus before then keeps the edit open.
                    if ( focused.getValue() == false )
                    {
                        commitOrRevert();
                        if (ConcentrationCell.this.isEditing())
                        {
                            cancelEdit();
                        }
                    }
                });
            });
            setOnAction(event ->
            {
                // Enter in the field cancels the edit when the compound is read-only, otherwise
                // commits the editor's value.
                if (ConcentrationCell.this.isEditing())
                {
                    ProfilerApplication app = (ProfilerApplication) ConcentrationCell.this.getOwner();
                    Set cmpds = Sets.newHashSet( ConcentrationCell.this.getCompound() );
                    if ( ConcentrationActions.isReadOnly( app, cmpds ) )
                    {
                        ConcentrationCell.this.cancelEdit();
                    }
                    else
                    {
                        ConcentrationCell.this.commitValue( getValue().doubleValue() );
                    }
                }
            });

            // Enter or Escape hands the focus back to the table.
            addEventFilter(KeyEvent.KEY_PRESSED, event ->
            {
                if ((event.getCode() == KeyCode.ENTER) || (event.getCode() == KeyCode.ESCAPE))
                {
                    // Deferred so the field's own handling of the key, such as the Enter action,
                    // finishes before the table takes focus.
                    FxThreads.runLater(() ->
                    {
                        ConcentrationCell.this.getTableView().requestFocus();
                    });
                }
            });
        }


        @Override
        protected ValueConverter createConverter()
        {
            return new ConcentrationConverter();
        }

    }


    private class ConcentrationConverter extends NumberField.NumberConverter
    {
        // Inputs that are read as an unknown concentration
        private final Set unknownValues =
                ImmutableSet.of(Messages.unknownTableText$, "", "---", "--", "-", "?", "??", "unknown", "na", "n/a",
                        "null", "none");

        @Override
        public ValueConverter.ConversionResult parseText( String text )
        {
            // Input is trimmed and lower-cased before the lookup, so " N/A " reads as the unknown
            // marker with a VALID status; "12.5" goes to the normal number parser.
            return unknownValues.contains( text.trim().toLowerCase() )
                    ? new ValueConverter.ConversionResult( -1.213494232421553E7, ParseStatus.VALID )
                    : super.parseText( text );
        }


        @Override
        public String formatNumber( Number number )
        {
            // The unknown marker is shown as empty text, and empty text parses back to the marker,
            // so an unknown value survives a round trip through the editor.
            return ( -1.213494232421553E7 == number.doubleValue() ? "" : super.formatNumber( number ));  //$NON-NLS-1$
        }


        @Override
        public String formatValue( Object value )
        {
            // Casts to Number, so a non-numeric value throws.
            return formatNumber( (Number)value );
        }

    }
}
