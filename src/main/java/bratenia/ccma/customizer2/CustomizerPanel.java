/*
 * Edits the customizer preferences: line visibility toggles, four line colours, an optional
 * initial zoom range, the recent-file count and a standard document directory. Controls are filled
 * from Preferences by load(), which the base class queues on the FX thread after construction, and
 * written back by save(). Each control change runs updateDirtyState(), which compares control
 * values with the stored ones, reports dirty and zoom-error state to the shared PrefsModel and
 * refreshes the set of colours in use. Listeners are attached in bindListeners() and detached in
 * unbindListeners(); save() wraps its writes in that pair, and dispose() detaches them.
 */
package bratenia.ccma.customizer2;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.application.prefs.PreferenceConstants;
import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.ui.colorpicker.ColorItemBase;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.RangeField;
import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.prefs.AppContext;
import bratenia.ccma.prefs.PrefMode;
import bratenia.ccma.prefs.PreferencesStage;
import bratenia.ccma.prefs.UiStrings;
import bratenia.ccma.prefs.model.PrefsModel;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

final class CustomizerPanel extends PanelBase
{
    private final CheckBox  sublineCheckBox         = new CheckBox( UiStrings.customizerSublineCheckbox$ );
    private final ColorItemBase  sublineColorPicker = new FixedHeightPane();

    private final CheckBox  complineCheckBox        = new CheckBox( UiStrings.customizerComplineCheckbox$ );
    private final ColorItemBase  complineColorPicker= new FixedHeightPane();

    private final ColorItemBase  selectlineColorPicker = new FixedHeightPane();
    private final ColorItemBase  overlayLinesColorPicker = new FixedHeightPane();

    /**
     * Colours currently assigned on this panel. Each picker's used-colour set is bound to mirror
     * it, and updateDirtyState() refills it. Because it is a set, two pickers with the same colour
     * contribute one entry.
     */
    private final ObservableSet     usedColors      = FXCollections.observableSet( new HashSet<>() );
    private DocumentDirPane         documentDirPicker = new DocumentDirPane();

    private final CheckBox          useZoomCheckBox = new CheckBox( UiStrings.printf( UiStrings.customizerUseZoomCheckboxText$, Unit.PPM.getSymbol() ) );
    private final RangeField        zoomRangeSlider;
    private final RecentFilesCombo  recentFilesCombo = new RecentFilesCombo();

    /**
     * These fields keep the exact listener instances added in bindListeners() so that
     * unbindListeners() can remove the same objects. Each bind creates fresh instances.
     */
    private ChangeListener          zoomListener;
    private InvalidationListener    refreshListener;
    private PreferenceListener      prefListener;

    CustomizerPanel( AppContext context )
    {
        // The base constructor has already queued load() to run later on the FX thread, so the
        // controls initialised below are in place before it reads any preference.
        super( context, PrefMode.CUSTOMIZER );
        Preconditions.checkNotNull( context );

        // ****** Init deps
        zoomRangeSlider = new RangeField( AppDefaults.ZOOM_RANGE, 0.01 );

        // ****** Bind deps
        Bindings.bindContent( sublineColorPicker.getPicker().getUsedColors(), usedColors );
        // bindContent copies usedColors into each picker's own set and keeps it in step with later
        // clears and additions.
        Bindings.bindContent( complineColorPicker.getPicker().getUsedColors(), usedColors );
        Bindings.bindContent( selectlineColorPicker.getPicker().getUsedColors(),  usedColors );
        Bindings.bindContent( overlayLinesColorPicker.getPicker().getUsedColors(), usedColors );
        // The zoom range field can be edited only while the initial-zoom checkbox is ticked.
        zoomRangeSlider.disableProperty().bind( Bindings.not( useZoomCheckBox.selectedProperty() ) );

        // ****** Build layout; bind listeners
        buildLayout();
        // Listeners are attached last, once every control has been placed in the layout.
        bindListeners();
    }

    // ************************************************************ PanelBase
    @Override
    public void save()
    {
        // Detaching first stops the preference listener on the four colour keys from calling
        // load() in response to the writes below. It also keeps the control handlers quiet until
        // bindListeners() re-attaches them at the end.
        unbindListeners();

        Preferences.putBoolean( "customizer.show.compline", complineCheckBox.isSelected() );
        Preferences.putBoolean( "customizer.show.subline", sublineCheckBox.isSelected() );

        Preferences.putColor( "customizer.color.compline", complineColorPicker.getPicker().getColor() );
        Preferences.putColor( "customizer.color.selectline", selectlineColorPicker.getPicker().getColor() );
        Preferences.putColor( "customizer.color.subline", sublineColorPicker.getPicker().getColor() );
        Preferences.putColor( "customizer.color.overlaylines", overlayLinesColorPicker.getPicker().getColor() );

        boolean useInitialZoom = useZoomCheckBox.isSelected();
        Preferences.putBoolean( "customizer.initial.zoom.enabled", useInitialZoom );
        assert zoomRangeSlider.isRangeValid();

        Range r = zoomRangeSlider.getRange();
        double zoomLeft = r.getLower();
        double zoomRight = r.getUpper();
        // The bounds are stored only while initial zoom is enabled, so unticking the box leaves
        // the previously saved bounds in Preferences. updateDirtyState() ignores zoom edits in the
        // same case.
        if( useInitialZoom )
        {
            Preferences.putDouble( "customizer.initial.zoom.left", zoomLeft );
            Preferences.putDouble( "customizer.initial.zoom.right", zoomRight );
        }
        // The combo holds Integer values 1 to 10, so this unboxing holds unless the value is null.
        Preferences.putInt( "customizer.recentfile.count", recentFilesCombo.getValue() );

        boolean useStandardDoc = documentDirPicker.useStandardProperty().get();
        Preferences.putBoolean( "customizer.documentdir.use.standard", useStandardDoc );
        // The directory is turned into text before the check but stored only when the standard
        // directory is in use. Otherwise the stored path is left as it was.
        String standardDir = documentDirPicker.directoryProperty().get().toString();
        if( useStandardDoc )
            Preferences.putString( "customizer.documentdir.standard", standardDir );

        // Re-attaching creates new listener instances and registers them again.
        bindListeners();
    }

    @Override
    public void dispose()
    {
        unbindListeners();
        documentDirPicker.dispose();
    }

    @Override
    protected void load()
    {
        // setSelected does not fire a checkbox's onAction, so these lines do not trigger dirty
        // updates. Property changes further down may fire listeners, and the closing
        // updateDirtyState() settles the state either way.
        complineCheckBox.setSelected( Preferences.getBoolean( "customizer.show.compline" ) );
        sublineCheckBox.setSelected( Preferences.getBoolean( "customizer.show.subline" ) );

        sublineColorPicker.getPicker().setColor( Preferences.getColor( "customizer.color.subline" ) );
        complineColorPicker.getPicker().setColor( Preferences.getColor( "customizer.color.compline" ) );
        selectlineColorPicker.getPicker().setColor( Preferences.getColor( "customizer.color.selectline" ) );
        overlayLinesColorPicker.getPicker().setColor( Preferences.getColor( "customizer.color.overlaylines" ) );

        useZoomCheckBox.setSelected( Preferences.getBoolean( "customizer.initial.zoom.enabled" ) );
        double zoomLeft = Preferences.getDouble( "customizer.initial.zoom.left" );
        double zoomRight = Preferences.getDouble( "customizer.initial.zoom.right" );
        zoomRangeSlider.setRange( new Range( zoomLeft, zoomRight ) );

        int recentCount = Preferences.getInt( "customizer.recentfile.count" );
        // Counts outside the combo's items 1 to 10 fall back to 5. For example, a stored 0 or 12
        // shows as 5, while 7 is kept.
        if( recentCount > 10 || recentCount < 1 )
            recentCount = 5;
        recentFilesCombo.setValue( recentCount );

        documentDirPicker.useStandardProperty().set( Preferences.getBoolean( "customizer.documentdir.use.standard" ) );
        Path standardDir = Paths.get( Preferences.getString( "customizer.documentdir.standard" ) );
        // A stored path that is not an existing directory is replaced by the default standard
        // document directory before it reaches the picker.
        if( !Files.isDirectory( standardDir ) )
            standardDir = Paths.get( PreferenceConstants.Defaults.DEFAULT_STANDARD_DOCDIR );
        documentDirPicker.directoryProperty().set( standardDir );

        // Recomputes dirty state against the values just loaded and refills usedColors, which the
        // picker sets mirror.
        updateDirtyState();
    }

    /**
     * Two grids, each with a checkbox or label followed by a colour picker, sit side by side above
     * the zoom row to form the first section. The recent-files row and the directory picker form
     * the second section. All spacing goes through UiScale so that it follows the UI scale.
     */
    private void buildLayout()
    {
        // Compline and Subline
        GridPane leftLinesGrid = new GridPane();
        leftLinesGrid.setHgap( UiScale.scale( 0.75 ) );
        leftLinesGrid.setVgap( UiScale.scale( 1.0 ) );
        leftLinesGrid.setAlignment( Pos.BASELINE_LEFT );
        // Complines
        leftLinesGrid.add( complineCheckBox, 0, 0 );
        leftLinesGrid.add( complineColorPicker, 1, 0 );

        // Sublines
        leftLinesGrid.add( sublineCheckBox, 0, 1 );
        leftLinesGrid.add( sublineColorPicker, 1, 1 );

        // Selected line, overlay lines
        GridPane rightLinesGrid = new GridPane();
        rightLinesGrid.setHgap( UiScale.scale( 0.75 ) );
        rightLinesGrid.setVgap( UiScale.scale( 1.0 ) );
        rightLinesGrid.setAlignment( Pos.BASELINE_LEFT );
        rightLinesGrid.add( new Label( UiStrings.customizerSelectlineLabel$ ), 0, 0 );
        rightLinesGrid.add( selectlineColorPicker, 1, 0 );
        rightLinesGrid.add( new Label( UiStrings.customizerOverlayLinesLabel$ ), 0, 1 );
        rightLinesGrid.add( overlayLinesColorPicker, 1, 1 );

        // Join the grids
        HBox linesHBox = new HBox( leftLinesGrid, rightLinesGrid );
        // Both grids grow equally, so the two picker groups share any extra width.
        HBox.setHgrow( leftLinesGrid, Priority.ALWAYS );
        HBox.setHgrow( rightLinesGrid, Priority.ALWAYS );
        linesHBox.setPadding( new Insets( 0, 0, UiScale.scale( 1.0 ), 0 ) );

        // Initial zoom
        HBox zoomHBox = new HBox( UiScale.scale( 1.0 ), useZoomCheckBox, zoomRangeSlider );
        zoomHBox.setAlignment( Pos.BASELINE_LEFT );
        
        // Grid section
        VBox gridSection = new VBox( UiScale.scale( 2.0 ), linesHBox, zoomHBox );

        // Recents pane
        StackPane recentLabelWrapper = new StackPane( new Label( UiStrings.customizerRecentFilesLabelText$ ) );
        recentLabelWrapper.setAlignment( Pos.BASELINE_LEFT );

        StackPane comboWrapper = new StackPane( recentFilesCombo );
        comboWrapper.setAlignment( Pos.BASELINE_LEFT );
        // The label wrapper and the combo wrapper both grow and split the row's width between
        // them.
        HBox.setHgrow( recentLabelWrapper, Priority.ALWAYS );
        HBox.setHgrow( comboWrapper, Priority.ALWAYS );

        HBox recentsHBox = new HBox( recentLabelWrapper, comboWrapper );
        recentsHBox.setAlignment( Pos.BASELINE_LEFT );
        
        // File section
        VBox fileSection = new VBox( UiScale.scale( 1.0 ), recentsHBox, documentDirPicker );

        getChildren().addAll(
            new SectionPane( UiStrings.customizerGraphPanelTitle$, gridSection ),
            new SectionPane( UiStrings.customizerFilePanelTitle$, fileSection )
        );
    }

    /**
     * Sets the panel's dirty flag by comparing each control with its stored preference. As side
     * effects, it reports zoom-field validity to the model and refreshes usedColors. It runs from
     * every control listener and at the end of load().
     */
    private void updateDirtyState()
    {
        PrefsModel model = getContext().getPrefsModel();

        // ****** Determine zoom dirty state before validity tests
        PreferencesStage prefsStage = getContext().getPreferencesStage();
        boolean zoomDirty = false;

        // Without a preferences stage, the zoom field's validity is not checked and zoomDirty
        // stays false, so edits to the zoom bounds cannot make the panel dirty.
        if( prefsStage != null )
        {
            FieldStatus zoomStatus = zoomRangeSlider.getStatus();
            // The class's simple name is the key under which this panel sets and clears its error
            // in the model.
            String rangeFieldMarker = getClass().getSimpleName();
            if( zoomStatus.isValid() == true )
            {
                model.setMessage( null );
                model.setError( false, rangeFieldMarker );

                Range r = zoomRangeSlider.getRange();
                double zoomLeft = r.getLower();
                double zoomRight = r.getUpper();
                // The bounds are compared exactly with !=. For example, stored bounds 0.5 and 2.0
                // against an entered range of 0.5 to 3.0 make rightLimitDirty true and so
                // zoomDirty true.
                boolean leftLimitDirty = zoomLeft != Preferences.getDouble( "customizer.initial.zoom.left" );
                boolean rightLimitDirty = zoomRight != Preferences.getDouble( "customizer.initial.zoom.right" );

                zoomDirty = leftLimitDirty || rightLimitDirty;
            }
            else
            {
                // An invalid range posts the field's status text as an error message and leaves
                // zoomDirty false.
                String status = zoomRangeSlider.getStatusText( false );
                model.setMessage( new StatusMessage( status, StatusLevel.ERR ) );
                model.setError( true, rangeFieldMarker );
            }
        }

        // ****** Determine overall panel dirty state (reverse test; true = testing for same-ness)
        boolean clean = true
            & complineCheckBox.isSelected() == Preferences.getBoolean( "customizer.show.compline" )
            & sublineCheckBox.isSelected() == Preferences.getBoolean( "customizer.show.subline" )
            & sublineColorPicker.getPicker().getColor().equals( Preferences.getColor( "customizer.color.subline" ) )
            & complineColorPicker.getPicker().getColor().equals( Preferences.getColor( "customizer.color.compline" ) )
            & selectlineColorPicker.getPicker().getColor().equals( Preferences.getColor( "customizer.color.selectline" ) )
            & overlayLinesColorPicker.getPicker().getColor().equals( Preferences.getColor( "customizer.color.overlaylines" ) )
            & useZoomCheckBox.isSelected() == Preferences.getBoolean( "customizer.initial.zoom.enabled" )
            & ( !useZoomCheckBox.isSelected() || !zoomDirty )
            & recentFilesCombo.getValue() == Preferences.getInt( "customizer.recentfile.count" )
            & documentDirPicker.useStandardProperty().get() == Preferences.getBoolean( "customizer.documentdir.use.standard" )
            & ( !documentDirPicker.useStandardProperty().get() || documentDirPicker.directoryProperty().get().toString().equals( Preferences.getString( "customizer.documentdir.standard" ) ) );

        // The non-short-circuit & above evaluates every comparison. Zoom bounds count only while
        // initial zoom is ticked, and the directory text counts only while the standard directory
        // is in use, which matches what save() writes. The combo's Integer value is unboxed to
        // compare with the stored int. Dirty state is reported under the CUSTOMIZER mode name.
        model.setDirty( !clean, PrefMode.CUSTOMIZER.toString() );

        // Colours currently chosen on this panel, shared with all of its colour pickers
        usedColors.clear();
        // Repeated colours collapse in the set, so four pickers sharing two colours leave two
        // entries.
        usedColors.add( complineColorPicker.getPicker().getColor() );
        usedColors.add( selectlineColorPicker.getPicker().getColor() );
        usedColors.add( sublineColorPicker.getPicker().getColor() );
        usedColors.add( overlayLinesColorPicker.getPicker().getColor() );
    }

    private void bindListeners()
    {
        // One handler serves both line checkboxes, the zoom checkbox, all four colour pickers, the
        // combo and the range field; each of them just recomputes dirty state.
        ActionHandler actionHandler = ( evt ) -> {
            updateDirtyState();
        };

        complineCheckBox.setOnAction( actionHandler );
        sublineCheckBox.setOnAction( actionHandler );
        useZoomCheckBox.setOnAction( actionHandler );

        complineColorPicker.getPicker().setActionHandler( actionHandler );
        selectlineColorPicker.getPicker().setActionHandler( actionHandler );
        sublineColorPicker.getPicker().setActionHandler( actionHandler );
        overlayLinesColorPicker.getPicker().setActionHandler( actionHandler );

        recentFilesCombo.setOnAction( actionHandler );
        zoomRangeSlider.setActionHandler( actionHandler );

        zoomListener = ( ov, oldv, newv ) -> {
            updateDirtyState();
        };
        // This reacts to every change of the range text, not only to the field's action event.
        zoomRangeSlider.rangeTextProperty().addListener( zoomListener );

        refreshListener = ( observable ) -> {
            updateDirtyState();
        };
        // An invalidation listener on both picker properties recomputes dirty state when either
        // the standard-directory choice or the directory itself changes.
        documentDirPicker.useStandardProperty().addListener( refreshListener );
        documentDirPicker.directoryProperty().addListener( refreshListener );

        // Changes to these four stored colours reload the whole panel, which overwrites any
        // unsaved edits in its controls.
        prefListener = ( key ) -> load();
        Preferences.addListener( prefListener, 
            "customizer.color.compline",
            "customizer.color.subline",
            "customizer.color.selectline",
            "customizer.color.overlaylines" );
    }

    private void unbindListeners()
    {
        // Removes the handlers and listeners that bindListeners() added. The null handlers are
        // cast to EventHandler, which fixes the parameter type the setActionHandler call is
        // resolved against.
        complineCheckBox.setOnAction( null );
        sublineCheckBox.setOnAction( null );
        useZoomCheckBox.setOnAction( null );

        complineColorPicker.getPicker().setActionHandler( ( EventHandler )null );
        selectlineColorPicker.getPicker().setActionHandler( ( EventHandler )null );
        sublineColorPicker.getPicker().setActionHandler( ( EventHandler )null );
        overlayLinesColorPicker.getPicker().setActionHandler( ( EventHandler )null );

        recentFilesCombo.setOnAction( null );
        zoomRangeSlider.setActionHandler( ( EventHandler )null );
        zoomRangeSlider.rangeTextProperty().removeListener( zoomListener );

        documentDirPicker.useStandardProperty().removeListener( refreshListener );
        documentDirPicker.directoryProperty().removeListener( refreshListener );

        Preferences.removeListener( prefListener );
    }
}
