/*
 * Edits the simulator preferences: which lines are shown, the line colors, an optional initial
 * zoom range, the recent-file count and the document directory. Each control maps to one
 * Preferences key. load copies the stored values into the controls and then calls refreshState.
 * refreshState validates the zoom field and reports errors and the modified flag to the context's
 * PrefsModel. Every control handler and listener leads back to refreshState, and a Preferences
 * listener on the four color keys calls load again. save detaches all of these before writing the
 * keys and reattaches them afterward, so nothing can call load or refreshState while the writes
 * are under way.
 */
package bratenia.ccma.customizer2;

import bratenia.ccma.ui.field.RangeField;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.settings.dirs.DocumentDirDefaults;
import bratenia.ccma.prefs.AppContext;
import bratenia.ccma.prefs.UiStrings;
import bratenia.utils.range.Range;
import bratenia.ccma.ui.colorpicker.ColorItemBase;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.prefs.PrefMode;
import bratenia.ccma.prefs.PreferencesStage;
import bratenia.ccma.prefs.model.PrefsModel;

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
import javafx.event.ActionEvent;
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

/**
 * Built for PrefMode.SIMULATOR. The same mode's name is the key under which refreshState reports
 * the modified flag.
 */
final class SimulatorSettingsPanel extends PanelBase
{
    private final CheckBox simlineCheckbox = new CheckBox(UiStrings.simulatorSimlineCheckbox$);
    private final ColorItemBase simlineColor = new FixedHeightPane();
    private final ColorItemBase selectlineColor = new FixedHeightPane();

    private final CheckBox sublineCheckbox = new CheckBox(UiStrings.simulatorSublineCheckbox$);
    private final ColorItemBase sublineColor = new FixedHeightPane();

    private final ColorItemBase overlayColor = new FixedHeightPane();
    /**
     * Holds the four pickers' current colors. The constructor binds each picker's custom colors to
     * this set, so one rebuild in refreshState changes the swatches offered by all four pickers.
     */
    private final ObservableSet colorSet = FXCollections.observableSet(new HashSet());
    
    /**
     * Owns its own resources, which dispose releases after the listeners are unbound.
     */
    private DocumentDirPane documentDirPicker = new DocumentDirPane();

    /**
     * The label text is formatted with the PPM unit symbol.
     */
    private final CheckBox zoomCheckbox = new CheckBox(UiStrings.printf(UiStrings.simulatorUseZoomCheckboxText$,
        Unit.PPM.getSymbol()));
    private final RangeField zoomChart;

    /**
     * Holds an integer count. load keeps it between 1 and 10.
     */
    private final RecentFilesCombo recentFilesCombo = new RecentFilesCombo();

    /**
     * The three listener fields keep the exact instances that bindListeners registered, because
     * removeListener needs the same objects. A fresh lambda would remove nothing.
     */
    private ChangeListener<String> zoomTextListener;
    private InvalidationListener settingsListener;
    private PreferenceListener sessionListener;

    SimulatorSettingsPanel(AppContext theContext)
    {
        super(theContext, PrefMode.SIMULATOR);
        // super has already received the context by this point. A null context still fails here
        // with a NullPointerException.
        Preconditions.checkNotNull(theContext);        
        zoomChart  = new RangeField(AppDefaults.DEFAULT_FORMAT, 0.01);
        // Binds the contents, not the list itself: the pickers' custom colors follow every later
        // change made to colorSet.
        Bindings.bindContent(simlineColor.getPicker().getCustomColors(), colorSet);
        Bindings.bindContent(sublineColor.getPicker().getCustomColors(), colorSet);
        Bindings.bindContent(selectlineColor.getPicker().getCustomColors(), colorSet);
        Bindings.bindContent(overlayColor.getPicker().getCustomColors(), colorSet);
        // The range field is editable only while the zoom checkbox is ticked.
        zoomChart.disableProperty().bind(Bindings.not(zoomCheckbox.selectedProperty()));
        buildLayout();
        // Listeners are attached last, after buildLayout has created and placed every control they
        // watch.
        bindListeners();
    }

    @Override
    public final void save()
    {
        // Detaching first means writing the color keys cannot fire the Preferences listener's
        // load, and no control handler can run refreshState against half-written keys.
        unbindListeners();
        
        Preferences.putBoolean("simulator.show.simline", simlineCheckbox.isSelected());
        Preferences.putBoolean("simulator.show.subline", sublineCheckbox.isSelected());

        Preferences.putString("simulator.color.simline", simlineColor.getPicker().getColor());
        Preferences.putString("simulator.color.subline", sublineColor.getPicker().getColor());
        Preferences.putString("simulator.color.selectline", selectlineColor.getPicker().getColor());
        Preferences.putString("simulator.color.overlaylines", overlayColor.getPicker().getColor());        
        
        // The enabled flag is always stored. The bounds below are stored only when it is true, so
        // turning zoom off keeps the previously stored bounds for later use.
        boolean enableZoom = zoomCheckbox.isSelected();
        Preferences.putBoolean("simulator.initial.zoom.enabled", enableZoom);

        // Checked only when assertions are enabled. getRange is read below either way.
        assert zoomChart.hasValue();
        Range zoomRange = zoomChart.getRange();
        double left = zoomRange.getLeft();
        double right = zoomRange.getRight();
        // For example, with zoom ticked and a range of 2.0 to 8.0, both bounds are written. With
        // zoom unticked, the stored bounds stay unchanged.
        if (enableZoom)
        {
            Preferences.putDouble("simulator.initial.zoom.left", left);
            Preferences.putDouble("simulator.initial.zoom.right", right);
        }
        
        Preferences.putInt("simulator.recentfile.count", recentFilesCombo.getValue());
        boolean documentDirUseStandard = documentDirPicker.useStandardProperty().get();
        Preferences.putBoolean("simulator.documentdir.use.standard", documentDirUseStandard);
        // Converted to a string before the use-standard check, so directoryProperty must hold a
        // path here even when the standard directory is not used.
        String standardDir = documentDirPicker.directoryProperty().get().toString();
        // Like the zoom bounds, the directory is stored only when the standard directory is
        // chosen.
        if (documentDirUseStandard)
        {
            Preferences.putString("simulator.documentdir.standard", standardDir);
        }
        // Reattaching the same listener instances returns the panel to the state the constructor
        // left it in.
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
        // Setting the controls here can fire their handlers when the listeners are bound, and each
        // of those calls refreshState. The final refreshState call still runs once every control
        // holds its stored value.
        simlineCheckbox.setSelected(Preferences.getBoolean("simulator.show.simline"));
        sublineCheckbox.setSelected(Preferences.getBoolean("simulator.show.subline"));
        
        simlineColor.getPicker().setColor(Preferences.getColor("simulator.color.simline"));
        sublineColor.getPicker().setColor(Preferences.getColor("simulator.color.subline"));
        selectlineColor.getPicker().setColor(Preferences.getColor("simulator.color.selectline"));
        overlayColor.getPicker().setColor(Preferences.getColor("simulator.color.overlaylines"));
        
        zoomCheckbox.setSelected(Preferences.getBoolean("simulator.initial.zoom.enabled"));

        double zoomLeft = Preferences.getDouble("simulator.initial.zoom.left");
        double zoomRight = Preferences.getDouble("simulator.initial.zoom.right");
        // Built straight from the two stored doubles. Whether they form a valid range is decided
        // later by the field's status in refreshState.
        zoomChart.setValue(new Range(zoomLeft, zoomRight));
        
        int recentFileCount = Preferences.getInt("simulator.recentfile.count");
        // Stored counts outside 1 to 10 are replaced by 5. For example, 0 or 12 become 5, while 1
        // and 10 are kept.
        if (recentFileCount > 10 || recentFileCount < 1)
        {
            recentFileCount = 5;
        }
        recentFilesCombo.setValue(recentFileCount);
        
        documentDirPicker.useStandardProperty().set(Preferences.getBoolean("simulator.documentdir.use.standard"));
        Path path = Paths.get(Preferences.getString("simulator.documentdir.standard"));
        // If the stored path is not an existing directory, for instance because it was deleted,
        // the default standard document directory is shown instead.
        if (!Files.isDirectory(path))
        {
            path = Paths.get(DocumentDirDefaults.DEFAULT_STANDARD_DOCDIR);
        }
        
        documentDirPicker.directoryProperty().set(path);
        
        // Runs after every control is set, so validation and the modified flag reflect the values
        // just loaded.
        refreshState();
    }

    private void buildLayout()
    {
        // In both grids, column 0 holds a checkbox or label and column 1 holds its color picker.
        final GridPane lineSettingsPane1 = new GridPane();
        lineSettingsPane1.setHgap(UiScale.scale(0.75));
        lineSettingsPane1.setVgap(UiScale.scale(1.0));
        lineSettingsPane1.setAlignment(Pos.BASELINE_LEFT);
        lineSettingsPane1.add(simlineCheckbox, 0, 0);
        lineSettingsPane1.add(simlineColor, 1, 0);
        lineSettingsPane1.add(sublineCheckbox, 0, 1);
        lineSettingsPane1.add(sublineColor, 1, 1);

        final GridPane lineSettingsPane2 = new GridPane();
        lineSettingsPane2.setHgap(UiScale.scale(0.75));
        lineSettingsPane2.setVgap(UiScale.scale(1.0));
        lineSettingsPane2.setAlignment(Pos.BASELINE_LEFT);
        lineSettingsPane2.add(new Label(UiStrings.simulatorSelectlineLabel$), 0, 0);
        lineSettingsPane2.add(selectlineColor, 1, 0);
        lineSettingsPane2.add(new Label(UiStrings.simulatorOverlayLinesLabel$), 0, 1);
        lineSettingsPane2.add(overlayColor, 1, 1);

        // Both grids grow equally, so the two columns of line settings share the row's width.
        final HBox lineSettings = new HBox(lineSettingsPane1, lineSettingsPane2);
        HBox.setHgrow(lineSettingsPane1, Priority.ALWAYS);
        HBox.setHgrow(lineSettingsPane2, Priority.ALWAYS);
        // Only bottom padding, which separates the line settings from the zoom row.
        lineSettings.setPadding(new Insets(0,0,UiScale.scale(1.0), 0));

        final HBox zoomPane = new HBox(UiScale.scale(1.0), zoomCheckbox, zoomChart);
        zoomPane.setAlignment(Pos.BASELINE_LEFT);
        
        // The graph section stacks the line settings above the zoom row. The file section below
        // stacks the recent-files row above the directory picker.
        final VBox graphPanel = new VBox(UiScale.scale(2.0), lineSettings, zoomPane);
        final StackPane recentFilesLabelPane = new StackPane(new Label(UiStrings.simulatorRecentFilesLabelText$));
        recentFilesLabelPane.setAlignment(Pos.BASELINE_LEFT);
        final StackPane recentFilesChoicePane = new StackPane(recentFilesCombo);
        recentFilesChoicePane.setAlignment(Pos.BASELINE_LEFT);
        // Both halves of the recent-files row grow, which splits the row between the label and the
        // combo.
        HBox.setHgrow(recentFilesLabelPane, Priority.ALWAYS);
        HBox.setHgrow(recentFilesChoicePane, Priority.ALWAYS);
        final HBox recentFilesRow = new HBox(recentFilesLabelPane, recentFilesChoicePane);
        recentFilesRow.setAlignment(Pos.BASELINE_LEFT);
        final VBox documentDirectoryPane = new VBox(UiScale.scale(1.0), recentFilesRow, documentDirPicker);
        // The panel holds exactly two titled sections.
        getChildren().addAll(new SectionPane(UiStrings.simulatorGraphPanelTitle$, graphPanel), new SectionPane(UiStrings.simulatorFilePanelTitle$, documentDirectoryPane));
    }

    private void refreshState()
    {
        final PrefsModel model = getContext().getModel();
        final PreferencesStage currentStage = getContext().getStage();
        // Remains false when there is no stage, so in that case a ticked zoom checkbox counts as
        // unchanged in the check below.
        boolean rangeChanged = false;

        // Validation messages and the invalid flag are sent to the model only while a preferences
        // stage exists.
        if (currentStage != null)
        {
            /**----------------------------------------------------------------\
            |                        Range validation                           |
            |  Update the model and refresh the dialog's appearance.            |
            \----------------------------------------------------------------**/
            FieldStatus zoomStatus = zoomChart.getStatus();
            // Passed with each setInvalid call, so the model records this panel's invalid state
            // under its own class name.
            String ownerName = getClass().getSimpleName();

            if (zoomStatus.isValid() == true)
            {
                // If validation passed, update the model.
                model.setStatusMessage((StatusMessage) null);
                model.setInvalid(false, ownerName);
                
                Range zoomRange = zoomChart.getRange();
                
                double left = zoomRange.getLeft();
                double right = zoomRange.getRight();

                // Exact double comparison. For example, a typed 0.50 against a stored 0.5 parses
                // to the same value and counts as unchanged.
                boolean leftValChanged = left != Preferences.getDouble("simulator.initial.zoom.left");
                boolean rightValChanged = right != Preferences.getDouble("simulator.initial.zoom.right");
                
                rangeChanged = leftValChanged || rightValChanged;
            }

            else
            {
                // If validation failed, update the model's status message,
                // show the error, and disable the model's ability to submit
                // data.
                String message = zoomChart.getErrorMessage(false);
                // The field's error text becomes an error-level status message, and the model is
                // marked invalid for this owner until a later refresh finds the range valid.
                model.setStatusMessage(new StatusMessage(message, StatusLevel.ERR));
                model.setInvalid(true, ownerName);
            }
        }


        /**------------------------------------------------------------------\
        |                       Submittal ability                              |
        |  The Apply button should only be enabled if the values change.       |
        \------------------------------------------------------------------**/ 
        
        //Internal case breakdown so that zoom values are only checked if zoom is enabled but line colors are always checked.
        boolean unchanged = true;
        // Each comparison ANDs into unchanged, so one differing control is enough to mark the
        // panel modified.
        unchanged &= simlineCheckbox.isSelected() == Preferences.getBoolean("simulator.show.simline");
        unchanged &= sublineCheckbox.isSelected() == Preferences.getBoolean("simulator.show.subline");        
        unchanged &= sublineColor.getPicker().getColor().equals(Preferences.getColor("simulator.color.subline"));
        unchanged &= simlineColor.getPicker().getColor().equals(Preferences.getColor("simulator.color.simline"));
        unchanged &= selectlineColor.getPicker().getColor().equals(Preferences.getColor("simulator.color.selectline"));
        unchanged &= overlayColor.getPicker().getColor().equals(Preferences.getColor("simulator.color.overlaylines"));
        
        unchanged &= this.zoomCheckbox.isSelected() == Preferences.getBoolean("simulator.initial.zoom.enabled");
        // A range difference counts only while zoom is ticked. For example, with zoom unticked and
        // the left bound edited from 0 to 5, this term stays true.
        unchanged &= (!zoomCheckbox.isSelected() || !rangeChanged);
        
        // Compares the combo value with the raw stored count, not with the value clamped by load.
        unchanged &= recentFilesCombo.getValue() == Preferences.getInt("simulator.recentfile.count");
        
        unchanged &= documentDirPicker.useStandardProperty().get() == Preferences.getBoolean("simulator.documentdir.use.standard");
        // The directory text counts only while the standard directory is chosen, which matches
        // what save writes.
        unchanged &= (!documentDirPicker.useStandardProperty().get() || documentDirPicker.directoryProperty().get().toString().equals(Preferences.getString("simulator.documentdir.standard")));
        
        model.setModified(!unchanged, PrefMode.SIMULATOR.toString());
        
        // Make sure our color picker color set is updated.
        this.colorSet.clear();
        this.colorSet.add(this.simlineColor.getPicker().getColor());
        this.colorSet.add(this.selectlineColor.getPicker().getColor());
        this.colorSet.add(this.sublineColor.getPicker().getColor());
        this.colorSet.add(this.overlayColor.getPicker().getColor());
    }
    
    private void bindListeners()
    {
        // One handler instance serves every control, and each event it receives only triggers a
        // full refreshState.
        final ActionHandler changeHandler = (event) -> this.refreshState();
        
        this.simlineCheckbox.setOnAction(changeHandler);
        this.sublineCheckbox.setOnAction(changeHandler);
        this.zoomCheckbox.setOnAction(changeHandler);
        
        this.selectlineColor.getPicker().setOnColorChange(changeHandler);
        this.simlineColor.getPicker().setOnColorChange(changeHandler);
        this.sublineColor.getPicker().setOnColorChange(changeHandler);
        this.overlayColor.getPicker().setOnColorChange(changeHandler);
        
        this.recentFilesCombo.setOnAction(changeHandler);        
        
        // Fires on range-field changes. The text listener below also covers input that is not yet
        // committed.
        this.zoomChart.setOnChange(changeHandler);

        // This listener watches the range field's raw input text. Validation status therefore
        // refreshes on each keystroke, not only on commit.
        this.zoomTextListener = (source, oldValue, newValue) -> this.refreshState();

        this.zoomChart.inputTextProperty().addListener(zoomTextListener);

        // An InvalidationListener, so each directory or use-standard change triggers one refresh
        // without the new value being read here.
        this.settingsListener = (target) -> this.refreshState();

        this.documentDirPicker.useStandardProperty().addListener(this.settingsListener);
        this.documentDirPicker.directoryProperty().addListener(this.settingsListener);
        
        // The panel reloads when the simline, subline, selectline or overlay color is changed
        // elsewhere. The other keys are not watched.
        this.sessionListener = (k) -> this.load();
        
        // Registered with the same instance that unbindListeners later passes to removeListener.
        Preferences.addListener(this.sessionListener,
            "simulator.color.simline",
            "simulator.color.subline",
            "simulator.color.selectline",
            "simulator.color.overlaylines");
    }

    /**
     * Mirrors bindListeners step by step. Calling it twice just clears handlers and removes
     * listeners that are already gone.
     */
    private void unbindListeners()
    {
        this.simlineCheckbox.setOnAction(null);
        this.sublineCheckbox.setOnAction(null);
        this.zoomCheckbox.setOnAction(null);

        // The cast types the null argument as EventHandler<ActionEvent>.
        this.simlineColor.getPicker().setOnColorChange((EventHandler<ActionEvent>) null);
        this.sublineColor.getPicker().setOnColorChange((EventHandler<ActionEvent>) null);
        this.selectlineColor.getPicker().setOnColorChange((EventHandler<ActionEvent>) null);
        this.overlayColor.getPicker().setOnColorChange((EventHandler<ActionEvent>) null);

        this.recentFilesCombo.setOnAction(null);
        
        this.zoomChart.setOnChange((EventHandler<ActionEvent>) null);

        this.zoomChart.inputTextProperty().removeListener(this.zoomTextListener);

        this.documentDirPicker.useStandardProperty().removeListener(this.settingsListener);
        this.documentDirPicker.directoryProperty().removeListener(this.settingsListener);

        // Removes the color-key listener, so changes made elsewhere no longer reload the panel.
        Preferences.removeListener(this.sessionListener);

    }
}
