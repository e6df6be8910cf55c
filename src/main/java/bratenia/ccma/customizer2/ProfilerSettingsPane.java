/*
 * Builds the profiler tab of the preferences dialog, with line visibility and color choices, an
 * optional initial zoom range, a recent-files count and a document directory, and keeps them in
 * step with the stored preferences. load() copies preference values into the controls, and save()
 * writes them back. Every control change runs refreshDirtyState(), which validates the zoom range,
 * tells the shared PrefsModel whether this tab differs from the stored values, and refreshes the
 * color set that all five pickers share. bindListeners() and unbindListeners() attach and detach
 * the handlers as a pair, and save() runs its writes between them.
 */
package bratenia.ccma.customizer2;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.settings.defaults.DefaultSettings;
import bratenia.ccma.ui.colorpicker.ColorItemBase;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.RangeField;
import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel;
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
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

final class ProfilerSettingsPane
    extends PanelBase
{
    private final CheckBox spectrumLineCheckBox;
    private final ColorItemBase spectrumColorPicker;

    private final CheckBox sumLineCheckBox;
    private final ColorItemBase sumLineColorPicker;

    private final CheckBox subLineCheckBox;
    private final ColorItemBase subLineColorPicker;

    private final ColorItemBase selectionLineColorPicker;

    private final ColorItemBase overlayLinesColorPicker;

    /**
     * Holds the colors currently chosen in all five pickers; each picker's used-colors list is
     * bound to it, so it is refilled at the end of every refreshDirtyState() call.
     */
    private final ObservableSet colorSet;

    /**
     * Supplies the use-standard flag and the directory path; both are saved, compared and listened
     * to like the other controls.
     */
    private DocumentDirPane documentDirSettings;

    private final CheckBox useZoomCheckBox;

    private final RangeField zoomRangeSlider;

    private final PanelBase.RecentFilesCombo recentFilesCountBox;

    /**
     * Kept in fields so that unbindListeners() can remove the same listener instances that
     * bindListeners() added.
     */
    private ChangeListener zoomListener;
    private InvalidationListener documentDirListener;
    private PreferenceListener preferenceListener;

    ProfilerSettingsPane(final AppContext context)
    {
        super(context, PrefMode.PROFILER);

        Preconditions.checkNotNull(context);

        spectrumLineCheckBox = new CheckBox(UiStrings.profilerSpectrumCheckboxText$);
        spectrumColorPicker = new PanelBase.FixedHeightPane();

        sumLineCheckBox = new CheckBox(UiStrings.profilerSumlineCheckbox$);
        sumLineColorPicker = new PanelBase.FixedHeightPane();

        subLineCheckBox = new CheckBox(UiStrings.profilerSublineCheckbox$);
        subLineColorPicker = new PanelBase.FixedHeightPane();

        selectionLineColorPicker = new FixedHeightPane();
        overlayLinesColorPicker = new FixedHeightPane();

        colorSet = FXCollections.observableSet(new HashSet());
        documentDirSettings = new DocumentDirPane();
        // The checkbox text is formatted with the PPM unit symbol.
        useZoomCheckBox = new CheckBox(UiStrings.printf(UiStrings.profilerUseZoomCheckboxText$, Unit.PPM.getSymbol()));
        zoomRangeSlider = new RangeField(AppDefaults.FULL_RANGE, 0.01);
        recentFilesCountBox = new PanelBase.RecentFilesCombo();

        // bindContent makes each picker's used-colors list mirror colorSet, so a color chosen in
        // one picker shows up in all five.
        Bindings.bindContent(spectrumColorPicker.getPicker().getUsedColors(), colorSet);
        Bindings.bindContent(sumLineColorPicker.getPicker().getUsedColors(), colorSet);
        Bindings.bindContent(subLineColorPicker.getPicker().getUsedColors(), colorSet);
        Bindings.bindContent(selectionLineColorPicker.getPicker().getUsedColors(), colorSet);
        Bindings.bindContent(overlayLinesColorPicker.getPicker().getUsedColors(), colorSet);

        // The range field is disabled whenever zoom is unchecked, and becomes editable again as
        // soon as it is checked.
        zoomRangeSlider.disableProperty().bind(Bindings.not(useZoomCheckBox.selectedProperty()));

        // Layout is built before the listeners are attached; the handlers only call
        // refreshDirtyState(), which reads the fields set above.
        buildLayout();
        bindListeners();
    }

    /** {@inheritDoc} */
    @Override
    public void save()
    {
        // Detaches every handler and the preference listener first, so none of the writes below
        // can reach refreshDirtyState() or call load() through preferenceListener while the save
        // is under way.
        unbindListeners();

        Preferences.setBoolean("profiler.show.specline", spectrumLineCheckBox.isSelected());
        Preferences.setBoolean("profiler.show.sumline", sumLineCheckBox.isSelected());
        Preferences.setBoolean("profiler.show.subline", subLineCheckBox.isSelected());
        Preferences.setColor("profiler.color.spectrum", spectrumColorPicker.getPicker().getColor());
        Preferences.setColor("profiler.color.sumline", sumLineColorPicker.getPicker().getColor());
        Preferences.setColor("profiler.color.subline", subLineColorPicker.getPicker().getColor());
        Preferences.setColor("profiler.color.selectline", selectionLineColorPicker.getPicker().getColor());
        Preferences.setColor("profiler.color.overlaylines", overlayLinesColorPicker.getPicker().getColor());

        boolean isZoomax = useZoomCheckBox.isSelected();
        Preferences.setBoolean("profiler.initial.zoom.enabled", isZoomax);

        // The range is read even when zoom is disabled, but it is written only when zoom is
        // enabled; otherwise the stored left and right values are left as they were.
        assert zoomRangeSlider.isValueSet();
        final Range range = (Range)zoomRangeSlider.getRange();
        final double min = range.getLow();
        final double max = range.getHigh();
        if (isZoomax)
        {
            Preferences.setDouble("profiler.initial.zoom.left", min);
            Preferences.setDouble("profiler.initial.zoom.right", max);
        }

        Preferences.setInt("profiler.recentfile.count", recentFilesCountBox.getValue());

        // The directory string is written only when the standard directory is used, and the
        // directory property must be non-null for toString() to succeed; load() always sets it.
        boolean isUsingStd = documentDirSettings.useStandardProperty().get();
        Preferences.setBoolean("profiler.documentdir.use.standard", isUsingStd);

        String stdDir = documentDirSettings.directoryProperty().get().toString();
        if (isUsingStd)
        {
            Preferences.setString("profiler.documentdir.standard", stdDir);
        }

        // Reattaches the handlers, since this pane stays open after a save.
        bindListeners();
    }

    /** {@inheritDoc} */
    @Override
    public void dispose()
    {
        unbindListeners();
        // Releases the directory pane as well as this pane's own listeners.
        documentDirSettings.dispose();
    }

    /** {@inheritDoc} */
    @Override
    protected void load()
    {
        spectrumLineCheckBox.setSelected(Preferences.getBoolean("profiler.show.specline"));
        sumLineCheckBox.setSelected(Preferences.getBoolean("profiler.show.sumline"));
        subLineCheckBox.setSelected(Preferences.getBoolean("profiler.show.subline"));
        spectrumColorPicker.getPicker().setColor(Preferences.getColor("profiler.color.spectrum"));
        sumLineColorPicker.getPicker().setColor(Preferences.getColor("profiler.color.sumline"));
        subLineColorPicker.getPicker().setColor(Preferences.getColor("profiler.color.subline"));
        selectionLineColorPicker.getPicker().setColor(Preferences.getColor("profiler.color.selectline"));
        overlayLinesColorPicker.getPicker().setColor(Preferences.getColor("profiler.color.overlaylines"));

        useZoomCheckBox.setSelected(Preferences.getBoolean("profiler.initial.zoom.enabled"));

        final double min = Preferences.getDouble("profiler.initial.zoom.left");
        final double max = Preferences.getDouble("profiler.initial.zoom.right");
        zoomRangeSlider.setRange(new Range(min, max));

        int count = Preferences.getInt("profiler.recentfile.count");
        // Counts outside 1 to 10 fall back to 5. For example, a stored 0 shows as 5, and the
        // refreshDirtyState() call at the end then compares 5 with 0 and marks the tab modified.
        if (count > 10 || count < 1)
        {
            count = 5;
        }
        recentFilesCountBox.setValue(count);

        documentDirSettings.useStandardProperty().set(Preferences.getBoolean("profiler.documentdir.use.standard"));

        Path path = Paths.get(Preferences.getString("profiler.documentdir.standard"));
        // Files.isDirectory is false for a missing path as well as for a regular file, and in both
        // cases the default standard directory is shown instead.
        if (!Files.isDirectory(path))
        {
            path = Paths.get(DefaultSettings.DEFAULT_STANDARD_DOCDIR);
        }
        documentDirSettings.directoryProperty().set(path);

        // Right after loading, the controls normally match the preferences, so the tab reports
        // unmodified; the only exceptions are the count and directory fallbacks above.
        refreshDirtyState();
    }

    private void buildLayout()
    {
        // The left grid pairs each line-visibility checkbox with its color picker in column 1; the
        // right grid pairs a plain label with the selection and overlay pickers.
        GridPane leftGrid = new GridPane();
        leftGrid.setHgap(UiScale.scale(0.75));
        leftGrid.setVgap(UiScale.scale(1.0));
        leftGrid.setAlignment(Pos.BASELINE_LEFT);

        leftGrid.add(spectrumLineCheckBox, 0, 0);
        leftGrid.add(spectrumColorPicker, 1, 0);
        leftGrid.add(sumLineCheckBox, 0, 1);
        leftGrid.add(sumLineColorPicker, 1, 1);
        leftGrid.add(subLineCheckBox, 0, 2);
        leftGrid.add(subLineColorPicker, 1, 2);

        GridPane rightGrid = new GridPane();
        rightGrid.setHgap(UiScale.scale(0.75));
        rightGrid.setVgap(UiScale.scale(1.0));
        rightGrid.setAlignment(Pos.BASELINE_LEFT);

        rightGrid.add(new Label(UiStrings.profilerSelectionLineLabel$), 0, 0);
        rightGrid.add(selectionLineColorPicker, 1, 0);
        rightGrid.add(new Label(UiStrings.profilerOverlayLinesLabel$), 0, 1);
        rightGrid.add(overlayLinesColorPicker, 1, 1);

        HBox box = new HBox(leftGrid, rightGrid);
        // Both grids grow equally, so the two columns share the horizontal space.
        HBox.setHgrow(leftGrid, Priority.ALWAYS);
        HBox.setHgrow(rightGrid, Priority.ALWAYS);

        HBox zoomBox = new HBox(UiScale.scale(1.0), useZoomCheckBox, zoomRangeSlider);
        zoomBox.setAlignment(Pos.BASELINE_LEFT);

        VBox graphBox = new VBox(UiScale.scale(2.0), box, zoomBox);

        StackPane countLabelPane = new StackPane(new Label(UiStrings.profilerRecentFilesLabelText$));
        countLabelPane.setAlignment(Pos.BASELINE_LEFT);

        StackPane comboPanel = new StackPane(recentFilesCountBox);
        comboPanel.setAlignment(Pos.BASELINE_LEFT);

        HBox.setHgrow(countLabelPane, Priority.ALWAYS);
        HBox.setHgrow(comboPanel, Priority.ALWAYS);

        HBox recentFilesHBox = new HBox(countLabelPane, comboPanel);
        recentFilesHBox.setAlignment(Pos.BASELINE_LEFT);

        VBox fileBox = new VBox(UiScale.scale(1.0), recentFilesHBox, documentDirSettings);

        // Two titled sections hold the content: graph settings, then file settings.
        getChildren().addAll(new PanelBase.SectionPane(UiStrings.profilerGraphPanelTitle$, graphBox),
            new PanelBase.SectionPane(UiStrings.profilerFilePanelTitle$, fileBox));
    }

    /** Validates the zoom range and flags the tab as modified when any control differs from the stored preferences. */
    private void refreshDirtyState()
    {
        // unchanged stays true only while every control matches its stored preference. The model
        // receives its negation as the modified flag.
        final PrefsModel model = getContext().getModel();
        // Without a stage, validation is skipped and isZoomDirty stays false, so a changed zoom
        // range alone does not mark the tab modified.
        final PreferencesStage stage = getContext().getStage();
        boolean unchanged = true;

        boolean isZoomDirty = false;
        if (stage != null)
        {
            final FieldStatus zoomstatus = zoomRangeSlider.getStatus();
            // Invalid state is recorded under the class simple name, while the modified flag below
            // is recorded under PrefMode.PROFILER.toString().
            final String tabName = getClass().getSimpleName();
            if (zoomstatus.isValid())
            {
                // A valid range clears any earlier error message before the range is compared with
                // the stored left and right values.
                model.setStatusMessage((StatusLabel.StatusMessage)null);
                model.setInvalid(false, tabName);

                final Range range = (Range)zoomRangeSlider.getRange();
                final double min = range.getLow();
                final double max = range.getHigh();
                isZoomDirty = (min != Preferences.getDouble("profiler.initial.zoom.left")) || (max != Preferences.getDouble("profiler.initial.zoom.right"));
            }
            else
            {
                // An invalid range puts the field's status text on the model as an error and flags
                // the tab invalid; isZoomDirty stays false.
                final String msg = zoomRangeSlider.getStatusText(false);
                final StatusLabel.StatusMessage statusMessage =
                    new StatusLabel.StatusMessage(msg, StatusLabel.StatusLevel.ERR);
                model.setStatusMessage(statusMessage);
                model.setInvalid(true, tabName);
            }
        }

        unchanged &= spectrumLineCheckBox.isSelected() == Preferences.getBoolean("profiler.show.specline");
        unchanged &= sumLineCheckBox.isSelected() == Preferences.getBoolean("profiler.show.sumline");
        unchanged &= subLineCheckBox.isSelected() == Preferences.getBoolean("profiler.show.subline");
        unchanged &= spectrumColorPicker.getPicker().getColor().equals(Preferences.getColor("profiler.color.spectrum"));
        unchanged &= sumLineColorPicker.getPicker().getColor().equals(Preferences.getColor("profiler.color.sumline"));
        unchanged &= subLineColorPicker.getPicker().getColor().equals(Preferences.getColor("profiler.color.subline"));
        unchanged &= selectionLineColorPicker.getPicker().getColor().equals(Preferences.getColor("profiler.color.selectline"));
        unchanged &= overlayLinesColorPicker.getPicker().getColor().equals(Preferences.getColor("profiler.color.overlaylines"));

        unchanged &= useZoomCheckBox.isSelected() == Preferences.getBoolean("profiler.initial.zoom.enabled");
        // Range differences count only while zoom is checked. For example, with zoom unchecked and
        // the range moved from 1..5 to 2..5, this term stays true.
        unchanged &= useZoomCheckBox.isSelected() ? !isZoomDirty : true;

        unchanged &= recentFilesCountBox.getValue() == Preferences.getInt("profiler.recentfile.count");

        unchanged &= documentDirSettings.useStandardProperty().get() == Preferences.getBoolean("profiler.documentdir.use.standard");
        // The directory is compared by its string form, and only while the standard directory is
        // used, matching what save() writes.
        unchanged &= documentDirSettings.useStandardProperty().get() ? documentDirSettings.directoryProperty().get().toString().equals(Preferences.getString("profiler.documentdir.standard")) : true;

        model.setModified(!unchanged, PrefMode.PROFILER.toString());

        // Clearing and refilling the set means a duplicate color takes up one entry; two pickers
        // set to the same color leave four entries.
        colorSet.clear();
        colorSet.add(spectrumColorPicker.getPicker().getColor());
        colorSet.add(sumLineColorPicker.getPicker().getColor());
        colorSet.add(selectionLineColorPicker.getPicker().getColor());
        colorSet.add(subLineColorPicker.getPicker().getColor());
        colorSet.add(overlayLinesColorPicker.getPicker().getColor());
    }

    private void bindListeners()
    {
        // One handler instance serves every control, so any action re-runs the full comparison.
        ActionHandler handler = event -> refreshDirtyState();

        spectrumLineCheckBox.setOnAction(handler);
        sumLineCheckBox.setOnAction(handler);
        subLineCheckBox.setOnAction(handler);
        useZoomCheckBox.setOnAction(handler);

        spectrumColorPicker.getPicker().setActionHandler(handler);
        sumLineColorPicker.getPicker().setActionHandler(handler);
        subLineColorPicker.getPicker().setActionHandler(handler);
        selectionLineColorPicker.getPicker().setActionHandler(handler);
        overlayLinesColorPicker.getPicker().setActionHandler(handler);
        recentFilesCountBox.setOnAction(handler);
        zoomRangeSlider.setActionHandler(handler);

        // Listening to the text, not only to the action, re-evaluates validity and the dirty flag
        // on each edit of the range field.
        zoomListener = (observable, oldValue, newValue) -> refreshDirtyState();
        zoomRangeSlider.textProperty().addListener(zoomListener);

        documentDirListener = observable -> refreshDirtyState();
        documentDirSettings.useStandardProperty().addListener(documentDirListener);
        documentDirSettings.directoryProperty().addListener(documentDirListener);

        // A change to a watched key reloads every control from preferences, so unsaved edits in
        // this tab are replaced by the stored values.
        preferenceListener = key -> load();

        // Only the spectrum, sub-line, sum-line and overlay-lines colors are watched; changes to
        // other profiler keys do not trigger a reload.
        Preferences.addListener(preferenceListener, new String[]{"profiler.color.spectrum",
                                                                 "profiler.color.subline",
                                                                 "profiler.color.sumline",
                                                                 "profiler.color.overlaylines"});
    }

    private void unbindListeners()
    {
        // Clears exactly the handlers set in bindListeners(), so after this call no control change
        // reaches refreshDirtyState().
        spectrumLineCheckBox.setOnAction(null);
        sumLineCheckBox.setOnAction(null);
        subLineCheckBox.setOnAction(null);
        useZoomCheckBox.setOnAction(null);
        spectrumColorPicker.getPicker().setActionHandler((EventHandler)null);
        sumLineColorPicker.getPicker().setActionHandler((EventHandler)null);
        subLineColorPicker.getPicker().setActionHandler((EventHandler)null);
        selectionLineColorPicker.getPicker().setActionHandler((EventHandler)null);
        overlayLinesColorPicker.getPicker().setActionHandler((EventHandler)null);
        recentFilesCountBox.setOnAction(null);
        zoomRangeSlider.setActionHandler((EventHandler)null);

        zoomRangeSlider.textProperty().removeListener(zoomListener);
        documentDirSettings.useStandardProperty().removeListener(documentDirListener);
        documentDirSettings.directoryProperty().removeListener(documentDirListener);

        // Removes the instance stored by the last bindListeners() call, which the constructor
        // guarantees has run before.
        Preferences.removeListener(preferenceListener);
    }
}
