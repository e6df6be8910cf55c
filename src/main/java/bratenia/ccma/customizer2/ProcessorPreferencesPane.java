/*
 * Builds the Processor part of the preferences dialog. It holds two line checkboxes, five color
 * pickers, an initial zoom range field, a recent-file count selector and a document directory
 * pane, laid out in a graph section and a file section. load copies stored Preferences values into
 * the controls, replacing an out-of-range file count or a missing directory, and save writes the
 * controls back. Each control's action or property change calls updateStatus, which validates the
 * zoom field, tells the shared PrefsModel whether the pane is invalid or modified, and rebuilds
 * the color set mirrored into every picker. Listeners are attached by addListeners and detached by
 * removeListeners, which must stay paired because removal uses the instances kept in fields.
 */
package bratenia.ccma.customizer2;

import bratenia.ccma.markup.UiScale;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.prefs.AppContext;
import bratenia.ccma.prefs.PrefMode;
import bratenia.ccma.prefs.PreferencesStage;
import bratenia.ccma.prefs.UiStrings;
import bratenia.ccma.prefs.model.PrefsModel;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.defaults.PreferenceDefaults;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.ui.colorpicker.ColorItemBase;
import bratenia.ccma.ui.field.RangeField;
import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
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
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Display, store and manage preferences specific to the Processor mode
 */
final class ProcessorPreferencesPane extends PanelBase {
    private final CheckBox spectrumLineCheckBox = new CheckBox(UiStrings.processorSpectrumCheckboxText$);

    /**
     * Picker for the spectrum line color; it sits next to spectrumLineCheckBox in the same grid
     * row, and its color is written under the processor.color.spectrum key.
     */
    private final ColorItemBase spectrumColorPicker = new FixedHeightPane();

    private final CheckBox sublineCheckBox = new CheckBox(UiStrings.simulatorSublineCheckbox$);
    private final ColorItemBase sublineColorPicker = new FixedHeightPane();
    private final ColorItemBase csiColorPicker = new FixedHeightPane();
    private final ColorItemBase processingToolsColorPicker = new FixedHeightPane();
    private final ColorItemBase overlayLinesColorPicker = new FixedHeightPane();
    // Colors currently chosen in all pickers, shared with every picker
    private final ObservableSet colorSet = FXCollections.observableSet(new HashSet<String>());

    private DocumentDirPane documentDirPane = new DocumentDirPane();
    private final CheckBox initialZoomCheckBox = new CheckBox(UiStrings.printf(UiStrings.processorUseZoomCheckboxText$, Unit.PPM.getLabel()));
    /**
     * Created in the constructor from AppDefaults.RANGE_LIMITS. It is disabled while
     * initialZoomCheckBox is unchecked, and both its action and its input text call updateStatus.
     */
    private final RangeField zoomRangeControl;
    private final RecentFilesCombo recentFileCountSpinner = new RecentFilesCombo();
    /**
     * These three listener fields keep the exact instances that addListeners attached, because
     * removeListeners can only detach an instance it still holds; a fresh lambda would match
     * nothing.
     */
    private ChangeListener<String> zoomChangeListener;
    private InvalidationListener documentDirListener;
    private PreferenceListener preferenceChangeListener;

    /**
     * Defines the Processor user interface and assigns its layout
     * @param context the application context
     */
    ProcessorPreferencesPane(final AppContext context) {
        super(context, PrefMode.PROCESSOR);
        Preconditions.checkNotNull(context);
        zoomRangeControl = new RangeField(AppDefaults.RANGE_LIMITS, 0.01);
        // bindContent copies colorSet into the picker's used-color set and keeps it in step
        // afterwards, so each rebuild of colorSet in updateStatus reaches all five pickers without
        // further calls.
        Bindings.bindContent(this.spectrumColorPicker.getColorPicker().getUsedColors(), this.colorSet);
        Bindings.bindContent(this.sublineColorPicker.getColorPicker().getUsedColors(), this.colorSet);
        Bindings.bindContent(this.csiColorPicker.getColorPicker().getUsedColors(), this.colorSet);
        Bindings.bindContent(this.processingToolsColorPicker.getColorPicker().getUsedColors(), this.colorSet);
        Bindings.bindContent(this.overlayLinesColorPicker.getColorPicker().getUsedColors(), this.colorSet);
        // The zoom field follows the checkbox live: unchecking it disables the field, and checking
        // it enables the field again.
        this.zoomRangeControl.disableProperty().bind(Bindings.not(this.initialZoomCheckBox.selectedProperty()));
        // Layout is built before listeners are attached; the controls are not yet filled from
        // preferences here, and that happens only in load.
        buildLayout();
        addListeners();
    }

    @Override
    public void save() {
        // Listeners come off before any put, because the preference listener reloads on color
        // keys. Otherwise writing the spectrum color would run load() at once and reset the
        // subline and other pickers to their stored values before they are saved.
        removeListeners();
        Preferences.put("processor.show.specline", this.spectrumLineCheckBox.isSelected());
        Preferences.put("processor.show.subline", this.sublineCheckBox.isSelected());
        Preferences.put("processor.color.spectrum", this.spectrumColorPicker.getColorPicker().getColor());
        Preferences.put("processor.color.subline", this.sublineColorPicker.getColorPicker().getColor());
        Preferences.put("processor.color.csi", this.csiColorPicker.getColorPicker().getColor());
        Preferences.put("processor.color.processingtools", this.processingToolsColorPicker.getColorPicker().getColor());
        Preferences.put("processor.color.overlaylines", this.overlayLinesColorPicker.getColorPicker().getColor());
        boolean zoomEnabled = this.initialZoomCheckBox.isSelected();
        Preferences.put("processor.initial.zoom.enabled", zoomEnabled);
        // The assert is checked only when assertions are enabled; the range is read afterwards
        // either way.
        assert (this.zoomRangeControl.isValid());
        final Range range = this.zoomRangeControl.getRange();
        final double left = range.getLeft();
        final double right = range.getRight();
        // The zoom bounds are written only while the feature is enabled. When it is disabled, the
        // bounds saved earlier stay in the store.
        if (zoomEnabled) {
            Preferences.put("processor.initial.zoom.left", left);
            Preferences.put("processor.initial.zoom.right", right);
        }
        // intValue() unboxes the selector's value for the int preference.
        Preferences.put("processor.recentfile.count", this.recentFileCountSpinner.getValue().intValue());
        final boolean stdDocDir = this.documentDirPane.useStandardProperty().get();
        Preferences.put("processor.documentdir.use.standard", stdDocDir);

        final Path dirPath = this.documentDirPane.directoryProperty().get();
        final String dirString = dirPath.toString();
        // The directory is written only when the standard document directory is chosen. Otherwise
        // the stored path is left as it was, matching the comparison in updateStatus.
        if (stdDocDir) {
            Preferences.put("processor.documentdir.standard", dirString);
        }
        // Attaching listeners again after saving turns change tracking back on for later edits.
        addListeners();
    }

    @Override
    public void dispose() {
        // Detaching the listeners includes the global Preferences listener, so a disposed pane is
        // no longer reloaded when color keys change.
        removeListeners();
        this.documentDirPane.dispose();
    }

    @Override
    protected void load() {
        this.spectrumLineCheckBox.setSelected(Preferences.getBoolean("processor.show.specline"));
        this.sublineCheckBox.setSelected(Preferences.getBoolean("processor.show.subline"));
        this.spectrumColorPicker.getColorPicker().setColor(Preferences.getColor("processor.color.spectrum"));
        this.sublineColorPicker.getColorPicker().setColor(Preferences.getColor("processor.color.subline"));
        this.csiColorPicker.getColorPicker().setColor(Preferences.getColor("processor.color.csi"));
        this.processingToolsColorPicker.getColorPicker().setColor(Preferences.getColor("processor.color.processingtools"));
        this.overlayLinesColorPicker.getColorPicker().setColor(Preferences.getColor("processor.color.overlaylines"));
        this.initialZoomCheckBox.setSelected(Preferences.getBoolean("processor.initial.zoom.enabled"));
        final double left = Preferences.getDouble("processor.initial.zoom.left");
        final double right = Preferences.getDouble("processor.initial.zoom.right");
        // The stored bounds go into the field as they are; if they form an invalid range, the
        // updateStatus call at the end reports it.
        this.zoomRangeControl.setValue(new Range(left, right));
        int rcc = Preferences.getInt("processor.recentfile.count");
        // Only counts from 1 to 10 are kept. For example, a stored 0 or 12 becomes 5, while 10
        // stays 10.
        if (rcc > 10 || rcc < 1) {
            rcc = 5;  // out-of-range value
        }
        this.recentFileCountSpinner.setValue(rcc);
        final boolean stdDocDir = Preferences.getBoolean("processor.documentdir.use.standard");
        this.documentDirPane.useStandardProperty().set(stdDocDir);

        // Fall back to the default document directory when the stored one does not exist
        Path docDirPath = Paths.get(Preferences.getString("processor.documentdir.standard"));
        if (!Files.isDirectory(docDirPath)) {
            docDirPath = Paths.get(PreferenceDefaults.DEFAULT_STANDARD_DOCDIR);
        }
        this.documentDirPane.directoryProperty().set(docDirPath);
        // Runs after every control is set, so the modified flag and the shared color set match
        // what was just loaded.
        updateStatus();
    }

    /**
     * Each grid puts its checkbox or label in column 0 and the matching color picker in column 1,
     * one row per line type. Gaps are passed through UiScale.scale.
     */
    private void buildLayout() {
        final GridPane spectrumAndSublineGrid = new GridPane();
        spectrumAndSublineGrid.setHgap(UiScale.scale(0.75));
        spectrumAndSublineGrid.setVgap(UiScale.scale(1.0));
        spectrumAndSublineGrid.setAlignment(Pos.BASELINE_LEFT);
        spectrumAndSublineGrid.add(this.spectrumLineCheckBox, 0, 0);
        spectrumAndSublineGrid.add(this.spectrumColorPicker, 1, 0);
        spectrumAndSublineGrid.add(this.sublineCheckBox, 0, 1);
        spectrumAndSublineGrid.add(this.sublineColorPicker, 1, 1);
        final GridPane OverlayAndProcessingObjectGrid = new GridPane();
        OverlayAndProcessingObjectGrid.setHgap(UiScale.scale(0.75));
        OverlayAndProcessingObjectGrid.setVgap(UiScale.scale(1.0));
        OverlayAndProcessingObjectGrid.setAlignment(Pos.BASELINE_LEFT);
        OverlayAndProcessingObjectGrid.add(new Label(UiStrings.processorCSILineLabel$), 0, 0);
        OverlayAndProcessingObjectGrid.add(this.csiColorPicker, 1, 0);
        OverlayAndProcessingObjectGrid.add(new Label(UiStrings.processorOverlayLinesLabel$), 0, 1);
        OverlayAndProcessingObjectGrid.add(this.overlayLinesColorPicker, 1, 1);
        OverlayAndProcessingObjectGrid.add(new Label(UiStrings.processorProcessingToolsLabel$), 0, 2);
        OverlayAndProcessingObjectGrid.add(this.processingToolsColorPicker, 1, 2);
        // Both grids get ALWAYS grow priority, so the first graph row shares extra width between
        // them.
        final HBox graphRow1 = new HBox(spectrumAndSublineGrid, OverlayAndProcessingObjectGrid);
        HBox.setHgrow(spectrumAndSublineGrid, Priority.ALWAYS);
        HBox.setHgrow(OverlayAndProcessingObjectGrid, Priority.ALWAYS);
        final HBox graphRow2 = new HBox(UiScale.scale(1.0), this.initialZoomCheckBox, this.zoomRangeControl);
        graphRow2.setAlignment(Pos.BASELINE_LEFT);

        final VBox graphRows = new VBox(UiScale.scale(2.0), graphRow1, graphRow2);

        // The label and the selector are each wrapped in a StackPane so that both halves of the
        // row can grow evenly and keep baseline alignment.
        final StackPane recentFilesLabelPane = new StackPane(new Label(UiStrings.processorRecentFilesLabelText$));
        recentFilesLabelPane.setAlignment(Pos.BASELINE_LEFT);
        final StackPane recentFilesSpinnerPane = new StackPane(this.recentFileCountSpinner);
        recentFilesSpinnerPane.setAlignment(Pos.BASELINE_LEFT);
        HBox.setHgrow(recentFilesLabelPane, Priority.ALWAYS);
        HBox.setHgrow(recentFilesSpinnerPane, Priority.ALWAYS);
        final HBox recentFileRow = new HBox(recentFilesLabelPane, recentFilesSpinnerPane);
        recentFileRow.setAlignment(Pos.BASELINE_LEFT);

        final VBox fileRows = new VBox(UiScale.scale(1.0), recentFileRow, this.documentDirPane);
        // The pane's children are two titled SectionPanes: graph settings first, then file
        // settings.
        getChildren().addAll(
                new SectionPane(UiStrings.processorGraphPanelTitle$, graphRows),
                new SectionPane(UiStrings.processorFilePanelTitle$, fileRows));
    }

    /** Validates the zoom range, reports whether any control differs from the
     *  stored preferences, and refreshes the set of colors in use.
     */
    private void updateStatus() {
        // Without a stage, validation and messages are skipped and zoomRangeSame stays true, so
        // the zoom bounds do not count toward the modified flag.
        final PrefsModel prefsModel = getContext().getPrefs();
        final PreferencesStage preferencesStage = getContext().getStage();
        boolean zoomRangeSame = true;
        if (preferencesStage != null) {
            final FieldStatus zoomStatus = this.zoomRangeControl.getStatus();
            final String classSimpleName = this.getClass().getSimpleName();
            if (zoomStatus.isValid()) {
                // A valid field clears any earlier error message and its invalid flag; the flag is
                // keyed by this class's simple name.
                prefsModel.setStatusMessage((StatusMessage) null);  // remove previous message
                prefsModel.setInvalid(false, classSimpleName);
                final Range range = this.zoomRangeControl.getRange();
                final double left = range.getLeft();
                final double right = range.getRight();
                // Exact double equality is used, so a bound counts as unchanged only if it parses
                // to the very same stored double.
                boolean zoomLeftSame = (left == Preferences.getDouble("processor.initial.zoom.left"));
                boolean zoomRightSame = (right == Preferences.getDouble("processor.initial.zoom.right"));
                zoomRangeSame = zoomLeftSame && zoomRightSame;
            } else {
                // For an invalid range, the field's own status text becomes an error message and
                // the pane is marked invalid, while the modified check below still runs.
                final String messageText = this.zoomRangeControl.getStatusText(false);
                final StatusMessage message = new StatusMessage(messageText, StatusLevel.ERR);
                prefsModel.setStatusMessage(message);
                prefsModel.setInvalid(true, classSimpleName);
            }
        }

        // unchanged starts true and is AND-ed with one comparison per preference, so any single
        // difference makes it false.
        boolean unchanged = true;
        unchanged &= (this.spectrumLineCheckBox.isSelected() == Preferences.getBoolean("processor.show.specline"));
        unchanged &= (this.sublineCheckBox.isSelected() == Preferences.getBoolean("processor.show.subline"));
        unchanged &= (this.spectrumColorPicker.getColorPicker().getColor().equals(Preferences.getColor("processor.color.spectrum")));
        unchanged &= (this.sublineColorPicker.getColorPicker().getColor().equals(Preferences.getColor("processor.color.subline")));
        unchanged &= (this.csiColorPicker.getColorPicker().getColor().equals(Preferences.getColor("processor.color.csi")));
        unchanged &= (this.processingToolsColorPicker.getColorPicker().getColor().equals(Preferences.getColor("processor.color.processingtools")));
        unchanged &= (this.overlayLinesColorPicker.getColorPicker().getColor().equals(Preferences.getColor("processor.color.overlaylines")));
        unchanged &= (this.initialZoomCheckBox.isSelected() == Preferences.getBoolean("processor.initial.zoom.enabled"));
        // The bounds matter only while zoom is enabled. For example, with the box unchecked,
        // edited bounds still leave unchanged true.
        unchanged &= (!this.initialZoomCheckBox.isSelected() || zoomRangeSame);
        final int recentFilesCount = this.recentFileCountSpinner.getValue();
        unchanged &= (recentFilesCount == Preferences.getInt("processor.recentfile.count"));
        unchanged &= (this.documentDirPane.useStandardProperty().get() == Preferences.getBoolean("processor.documentdir.use.standard"));
        unchanged &= (!this.documentDirPane.useStandardProperty().get() ||
                this.documentDirPane.directoryProperty().get().toString().equals(Preferences.getString("processor.documentdir.standard")));  // directory only matters when using the standard document directory

        // Modified state is reported under the PROCESSOR mode name, which is a different key from
        // the class name used for the invalid flag.
        prefsModel.setModified(!unchanged, PrefMode.PROCESSOR.toString());

        // The set is cleared and refilled from the five current colors, and duplicates collapse.
        // For example, if spectrum and subline share a color, the set holds four entries.
        this.colorSet.clear();
        this.colorSet.add(this.spectrumColorPicker.getColorPicker().getColor());
        this.colorSet.add(this.sublineColorPicker.getColorPicker().getColor());
        this.colorSet.add(this.csiColorPicker.getColorPicker().getColor());
        this.colorSet.add(this.processingToolsColorPicker.getColorPicker().getColor());
        this.colorSet.add(this.overlayLinesColorPicker.getColorPicker().getColor());
    }

    private void addListeners() {
        // One handler serves every action-based control, and setOnAction replaces any earlier
        // handler, so repeated calls do not stack handlers.
        final ActionHandler stateListener = event -> updateStatus();
        this.spectrumLineCheckBox.setOnAction(stateListener);
        this.sublineCheckBox.setOnAction(stateListener);
        this.initialZoomCheckBox.setOnAction(stateListener);
        this.spectrumColorPicker.getColorPicker().setOnAction(stateListener);
        this.sublineColorPicker.getColorPicker().setOnAction(stateListener);
        this.csiColorPicker.getColorPicker().setOnAction(stateListener);
        this.processingToolsColorPicker.getColorPicker().setOnAction(stateListener);
        this.overlayLinesColorPicker.getColorPicker().setOnAction(stateListener);
        this.recentFileCountSpinner.setOnAction(stateListener);

        this.zoomRangeControl.setOnAction(stateListener);
        // Listening to the input text makes validation run on every keystroke, not only when the
        // field fires its action.
        this.zoomChangeListener = (observable, oldValue, newValue) -> updateStatus();
        this.zoomRangeControl.inputTextProperty().addListener(this.zoomChangeListener);

        // An InvalidationListener fires on the first change after each read; updateStatus reads
        // both properties, so later changes keep firing.
        this.documentDirListener = observable -> updateStatus();
        this.documentDirPane.useStandardProperty().addListener(this.documentDirListener);
        this.documentDirPane.directoryProperty().addListener(this.documentDirListener);

        // Only the five color keys are watched. A change to any of them reloads every control from
        // Preferences, which replaces unsaved edits to the other controls too.
        this.preferenceChangeListener = key -> load();
        Preferences.addListener(this.preferenceChangeListener,
                "processor.color.spectrum",
                "processor.color.processingtools",
                "processor.color.csi",
                "processor.color.subline",
                "processor.color.overlaylines");
    }

    /**
     * Mirrors addListeners item by item. The property and Preferences listeners are removed
     * through the stored fields, so these must hold the instances added last.
     */
    private void removeListeners() {
        this.spectrumLineCheckBox.setOnAction(null);
        this.sublineCheckBox.setOnAction(null);
        this.initialZoomCheckBox.setOnAction(null);
        this.spectrumColorPicker.getColorPicker().setOnAction(null);
        this.sublineColorPicker.getColorPicker().setOnAction(null);
        this.csiColorPicker.getColorPicker().setOnAction(null);
        this.processingToolsColorPicker.getColorPicker().setOnAction(null);
        this.overlayLinesColorPicker.getColorPicker().setOnAction(null);
        this.recentFileCountSpinner.setOnAction(null);

        this.zoomRangeControl.setOnAction(null);
        this.zoomRangeControl.inputTextProperty().removeListener(this.zoomChangeListener);
        this.documentDirPane.useStandardProperty().removeListener(this.documentDirListener);
        this.documentDirPane.directoryProperty().removeListener(this.documentDirListener);
        Preferences.removeListener(this.preferenceChangeListener);
    }
}
