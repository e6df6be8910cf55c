/*
 * Builds and drives the calibration panel of the CSI tab: a calibration section with a
 * concentration field, a width field, a preserve-area box and a find button, and an info section
 * with a CSI combo and center, height and width labels. Each user edit builds a changed
 * CalibrationEditor from the tab's target and hands it to the tab through pushUndo. updateFields,
 * which the tab calls from onTargetChanged and the reference-type listener also calls, writes the
 * target back into the controls while the updating flag is set, so the handlers skip those
 * programmatic changes. Listeners are bound by the constructor and must be removed through finish.
 */
package bratenia.ccma.csi.panel;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.baseline.BaselineEstimator;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.modulet.BroadeningView;
import bratenia.ccma.modulet.Modulet;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.task.AbstractTask;

import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

/**
 * UI for manipulating the current CSI in the CSI modulet.
 */
final class CsiControlPane extends BroadeningView {

    /**
     * Always prints exactly five fraction digits, so a center of 4.7 is shown as 4.70000; it is
     * used only for the center label.
     */
    private static final Format fiveDigitFormat = new DecimalFormat() {{
        setMinimumFractionDigits(5);
        setMaximumFractionDigits(5);
    }};

    /**
     * Used for the height and width labels.
     */
    private static final Format defaultFormat = AppDefaults.fieldFormat.create();

    /**
     * Maps every Calibration in the combo to its display name; refreshCsiChoices fills it, and
     * CsiComboCell reads it for each row.
     */
    private final Map labelsByCsi = Maps.newHashMap();

    private final ComboBox csiCombo = new ComboBox();
    private final Label centerLabel = new Label();
    private final Label widthLabel = new Label();
    private final Label heightLabel = new Label();

    private final NumberField calibConcField = new NumberField( AppDefaults.numberFormat);
    private final NumberField calibWidthField = new NumberField( AppDefaults.fieldFormat);

    private final Button findButton = new ShortcutButton( ProcessorMessages.csiTabFindCSIButtonText$);
    private final CheckBox preserveAreaBox = new CheckBox( ProcessorMessages.csiTabPreserveAreaLabelText$);

    /**
     * Both listeners are kept in fields so that unbindListeners can remove the same instances it
     * added.
     */
    private ChangeListener changeListener;
    private InvalidationListener viewListener;

    /**
     * True while updateFields writes into the controls, so the combo and field handlers ignore the
     * events that those writes fire.
     */
    private boolean updating = false;

    /**
     * Layout runs before the listeners are bound, so building it fires no handler;
     * refreshCsiChoices inside it already needs getTab().getTarget() to return a target.
     */
    public CsiControlPane(CsiTab tab) {
        super(tab);

        buildLayout();
        bindListeners();
    }

    public CsiTab getTab() {
        // Uses super.getModulet because getModulet is overridden below to return getTab, which
        // would otherwise call itself.
        return (CsiTab) super.getModulet();
    }

    @Override
    public void finish() {
        // Removes the handlers and the CsiReferenceTypes listener before the base teardown, so
        // later changes no longer call into this pane.
        unbindListeners();

        super.finish();
    }

    private void buildLayout() {
        // render each CSI together with the current concentration:
        csiCombo.setCellFactory(table -> this.new CsiComboCell());
        // The button cell is also a CsiComboCell, so the closed combo shows the same text as its
        // open list.
        csiCombo.setButtonCell( this.new CsiComboCell());
        csiCombo.setMaxWidth( Double.MAX_VALUE);

        // These ids name overlay nodes tied to the width field; "csi-line" is the id that
        // CsiLineSeries sets on itself.
        calibWidthField.getHoverNodeIds().addAll( "csi-line", "csi-axis-triangles", "csi-width-triangles");

        // calib panel:
        GridPane calibPane = new GridPane();
        calibPane.setHgap( UiScale.scale(1.0));
        calibPane.setVgap( UiScale.scale(0.5));

        Label calibConcLabel = new Label( ProcessorMessages.csiTabCalibConcLabelText$);
        // The caption follows the field's disabled state, so it greys out when updateFields
        // disables the field for an imaginary CSI.
        calibConcLabel.disableProperty().bind( calibConcField.disableProperty());
        calibPane.add( calibConcLabel, 0, 0);
        calibConcField.setPrefColumnCount(6);
        calibPane.add( calibConcField, 1, 0);
        calibPane.add( new Label( ProcessorMessages.csiTabCalibWidthLabelText$), 0, 1);
        calibWidthField.setPrefColumnCount(6);
        calibPane.add( calibWidthField, 1, 1);
        GridPane.setHalignment( preserveAreaBox, HPos.CENTER);
        calibPane.add( preserveAreaBox, 0, 2, /*cs*/2, /*rs*/1);
        GridPane.setHalignment( findButton, HPos.CENTER);
        calibPane.add( findButton, 0, 3, /*cs*/2, /*rs*/1);

        // info panel:
        GridPane csiPane = new GridPane();
        csiPane.setHgap( UiScale.scale(1.0));
        csiPane.setVgap( UiScale.scale(0.8));

        // Fills the combo items and labelsByCsi before the combo is placed.
        refreshCsiChoices();

        GridPane.setMargin( csiCombo, new Insets( UiScale.scale(0.25), UiScale.scale(1.0),
                UiScale.scale(0.0), UiScale.scale(1.0)));

        csiPane.add( csiCombo, 0, 0, /*cs*/2, /*rs*/1);

        Label csiCenterLabel = new Label( ProcessorMessages.csiTabCSICenterLabelText$);
        // As with the concentration caption, each info caption copies the disabled state of its
        // value label.
        csiCenterLabel.disableProperty().bind( centerLabel.disableProperty());

        csiPane.add( csiCenterLabel, 0, 1);
        csiPane.add( centerLabel, 1, 1);

        Label csiHeightLabel = new Label( ProcessorMessages.csiTabCSIHeightLabelText$);
        csiHeightLabel.disableProperty().bind( heightLabel.disableProperty());

        csiPane.add( csiHeightLabel, 0, 2);
        csiPane.add( heightLabel, 1, 2);

        Label csiWidthLabel = new Label( ProcessorMessages.csiTabCSIWidthLabelText$);
        csiWidthLabel.disableProperty().bind( widthLabel.disableProperty());

        csiPane.add( csiWidthLabel, 0, 3);
        csiPane.add( widthLabel, 1, 3);

        // add the two sections:
        Insets groupPadding = new Insets( UiScale.scale(0.9), UiScale.scale(1.5), UiScale.scale(0.75), UiScale.scale(1.5));
        GroupPane leftPane = new GroupPane( ProcessorMessages.csiTabCalibPanelHeadingText$, calibPane);
        leftPane.setMaxHeight( Double.MAX_VALUE);
        leftPane.groupPaddingProperty().set( groupPadding);

        GroupPane rightPane = new GroupPane( ProcessorMessages.csiTabCSIPanelHeadingText$, csiPane);
        rightPane.setMaxHeight( Double.MAX_VALUE);
        rightPane.groupPaddingProperty().set( groupPadding);

        // The three spacers grow with Priority.ALWAYS and share the spare width, so the two groups
        // stay centered with equal gaps of at least UiScale.scale(1.0).
        HBox hbox = new HBox( createSpacer(), leftPane, createSpacer(), rightPane, createSpacer());
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the box never grows taller than
        // its preferred height.
        hbox.setMaxHeight( Double.NEGATIVE_INFINITY);
        hbox.setPadding( new Insets( UiScale.scale(0.6), 0, 0, 0));

        setContent( hbox);
    }

    private Node createSpacer() {
        Pane pane = new Pane();
        pane.setMinWidth( UiScale.scale(1.0));
        HBox.setHgrow( pane, Priority.ALWAYS);
        return pane;
    }

    private void bindListeners() {
        // Read once here; actionHandler reads the spectrum from this object on each call.
        final OverlayLinesProcessor chartSettings = getTab().getHost().getProcessorSettings();

        // bind the fields to the edit target:
        preserveAreaBox.setOnAction( event -> {
            CalibrationEditor oldTarget = getTab().getTarget();
            // Pushes a copy of the target carrying the box's new state.
            getTab().pushUndo( oldTarget.withPreserveArea(preserveAreaBox.isSelected()), true);
        });

        csiCombo.setOnAction( event -> {
            // At init() and in updateFields(), triggers ActionEvent if modified programmatically, but we want
            //  it to happen only when the user commits the change and not when we do it ourselves. So detect
            //  this using a flag.
            Calibration value = (Calibration) csiCombo.getValue();
            // A null value can occur while the items are being rebuilt, and it is never pushed.
            if (!updating && value != null) {
                getTab().pushUndo( CsiEditor.withParams( getTab(), value), true);
            }
        });

        findButton.setOnAction( event -> {
            // The estimation runs as a task on the host rather than inside the button handler.
            getTab().getHost().runTask(this.new FindCsiAction());
        });

        // Each keystroke in either field revalidates it and re-evaluates the apply button.
        changeListener = (observable, oldValue, newValue) -> {
            updateStatus();
        };

        calibConcField.textProperty().addListener( changeListener);
        calibWidthField.textProperty().addListener( changeListener);

        // Runs when a field fires its action; the event source decides which single value is
        // pushed.
        ActionHandler actionHandler = event -> {
            // pushes an undo action for a user change:
            SpectralAxis spectrum = chartSettings.getSpectrum();
            CalibrationEditor target = getTab().getTarget();

            // ignore programmatic updates and a missing spectrum:
            if (updating || spectrum == null) { return; }

            // the fields must hold valid values here:
            assert calibWidthField.isValid();
            assert calibConcField.isValid();

            Object source = event.getSource();

            // check which field was edited, and update that one only:
            if (source == calibWidthField) {
                // pushes undo action for change in calibration width:
                double fromHz = calibWidthField.getValue().doubleValue();

                // The field shows the width in Hz, but the target stores it in points, so the
                // value is converted with the spectrum's axis scale.
                double fromPts = spectrum.convertAxisDelta(Unit.HZ, Unit.PTS, fromHz);
                getTab().pushUndo( CsiEditor.withValue( getTab(), fromPts), true);
            } else if (source == calibConcField) {
                // pushes undo action for change in concentration:
                double scaledPercellConc = calibConcField.getValue().doubleValue();
                // The field shows the concentration in mM, the unit the concentration format
                // keeps it in when it is stored.
                double fromMol = AppDefaults.concentrationFormat.parse(scaledPercellConc).doubleValue();
                Concentration concentration = Concentration.of(fromMol);
                getTab().pushUndo( target.withConcentration( concentration), true);
            }
        };

        calibConcField.setOnAction( actionHandler);
        calibWidthField.setOnAction( actionHandler);

        // When the reference CSIs change, the choices are rebuilt first, and then the fields are
        // refilled from the target.
        viewListener = observable -> { refreshCsiChoices(); updateFields(); };
        CsiReferenceTypes.addListener( viewListener);
    }

    /**
     * Rebuilds the choices from CsiReferenceTypes and appends the target's own calibration when it
     * is not among them. If that extra entry's name is already used, an asterisk is added; for
     * example, a list holding "Alpha" plus an unlisted calibration also named "Alpha" shows
     * "Alpha" and "Alpha*".
     */
    private void refreshCsiChoices() {
        Calibration selected = (Calibration) csiCombo.getValue();

        // The map is cleared together with the items so that it only holds names for the current
        // entries; lookups rely on Calibration's equals and hashCode.
        labelsByCsi.clear();
        csiCombo.getItems().clear();

        for (Calibration temp : CsiReferenceTypes.getAll()) {
            labelsByCsi.put( temp, temp.getName());
            csiCombo.getItems().add( temp);
        }

        Calibration phantom = getTab().getTarget().getCalibration();

        // Add the phantom entry, if necessary.
        if (!labelsByCsi.containsKey( phantom)) {
            String label = phantom.getName();

            if (labelsByCsi.containsValue( label)) { label += "*"; }

            labelsByCsi.put( phantom, label);
            csiCombo.getItems().add( phantom);
        }

        // Restores whatever was selected before the rebuild.
        csiCombo.setValue( selected);
    }

    private void unbindListeners() {
        preserveAreaBox.setOnAction(null);
        csiCombo.setOnAction(null);

        findButton.setOnAction(null);

        calibConcField.textProperty().removeListener( changeListener);
        calibWidthField.textProperty().removeListener( changeListener);
        calibConcField.setOnAction(null);
        calibWidthField.setOnAction(null);

        CsiReferenceTypes.removeListener( viewListener);
    }

    /** Repopulates all the fields from the current target. */
    void updateFields() {
        // called when the target or the list of CSIs changes

        updating = true;
        // The flag is set before any control is written, so the combo and field handlers stay
        // silent until the end of this method.
        CalibrationEditor target = getTab().getTarget();
        SpectralAxis spectrum = getTab().getHost().getProcessorSettings().getSpectrum();

        // Without a spectrum no conversion is possible, so the flag is reset and the controls keep
        // their old values.
        if (spectrum == null) { updating = false; return; }
        
        // The target's calibration must be among the items before the combo is set to it.
        refreshCsiChoices();

        // fill in info/status panel:
        Calibration calib = target.getCalibration();
        csiCombo.setValue( calib);

        Concentration percellConc = target.getConcentration();
        calibConcField.setValue( Double.valueOf(percellConc.getValue()));
        // This is the inverse of the conversion in actionHandler: points from the target become Hz
        // for display.
        calibWidthField.setValue( Double.valueOf(spectrum.convertAxisDelta(Unit.PTS, Unit.HZ, target.getCalibWidthPts())));

        // fill in CSI info panel:
        PH ph = spectrum.getPh();
        double freq = spectrum.getMagnetFreq();

        // Center depends on the spectrum's pH; height and width also depend on the magnet
        // frequency, and height also depends on the target's concentration.
        centerLabel.setText( fiveDigitFormat.format(Double.valueOf(calib.centerFor( ph))));
        heightLabel.setText( defaultFormat.format(Double.valueOf(calib.heightFor( ph, freq, percellConc))));
        widthLabel.setText( defaultFormat.format(Double.valueOf(calib.widthFor( ph, freq))));

        preserveAreaBox.setSelected( target.isPreserveArea());
        // For an imaginary CSI only the width field and the combo stay enabled.
        boolean disable = calib.isImaginary();
        calibConcField.setDisable( disable);
        preserveAreaBox.setDisable( disable);
        centerLabel.setDisable( disable);
        widthLabel.setDisable( disable);
        heightLabel.setDisable( disable);

        // Disabled when the estimator rejects the calibration, when area is preserved, or when the
        // CSI is imaginary; FindCsiAction also throws when area is preserved.
        findButton.setDisable( !BaselineEstimator.isAcceptable( target.getCalibration()) ||
                target.isPreserveArea() || calib.isImaginary());

        // Runs while updating is still true, so the status and apply button reflect the freshly
        // written values.
        updateStatus();
        updating = false;
    }

    /**
     * Shows the first invalid field's text as an error and stops checking; otherwise it names the
     * CSI as the info status. The apply button is disabled when any field is invalid, or when the
     * target is not applicable and no field is dirty. For example, with both fields valid, a
     * concentration field showing 2.0 against a target value of 1.0 is dirty, which enables apply.
     */
    private void updateStatus() {
        NumberField[] fields = { calibConcField, calibWidthField};
        boolean ok = true;

        for (NumberField field : fields) {
            if (!field.isValid()) {
                ok = false;
                String errorMessage = field.getDisplayText(false);
                getStatusLabel().setStatus( errorMessage, StatusLevel.ERR);
                break;
            }
            // This runs after each valid field, so an error set by a later field is not cleared.
            getStatusLabel().clear();
        }

        if (ok) {
            Calibration calib = getTab().getTarget().getCalibration();
            boolean imaginary = calib.isImaginary();
            StatusLabel status = getStatusLabel();
            if (imaginary) {
                status.setStatus( ProcessorMessages.csiTabImaginaryCSIText$, StatusLevel.INFO);
            } else {
                status.setStatus( ProcessorMessages.printf( ProcessorMessages.csiTabRealCSIText$, calib.getName()), StatusLevel.INFO);
            }
        }

        // A field is dirty when it holds a valid value that differs from the target's:
        NumberField concField = calibConcField;
        NumberField widthField = calibWidthField;
        CalibrationEditor target = getTab().getTarget();
        SpectralAxis spec = getTab().getHost().getProcessorSettings().getSpectrum();

        // Exact equality is used, so any difference between the shown and stored values counts as
        // a change.
        boolean concDirty = concField.isValid() && !concField.getValue().equals(Double.valueOf(target.getConcentration().getValue()));
        // The width can only be compared when a spectrum exists to convert points to Hz.
        boolean widthDirty = spec != null && widthField.isValid() &&
                !widthField.getValue().equals(Double.valueOf(spec.convertAxisDelta(Unit.PTS, Unit.HZ, target.getCalibWidthPts())));

        boolean dirty = concDirty || widthDirty;

        boolean applicable = isApplicable( getTab().getTarget());

        getApplyButton().setDisable( !ok || (!applicable && !dirty));
    }

    /** Resolves to the (containing) Modulet. */
    @Override
    public Modulet getModulet() {
        return getTab();
    }

    /**
     * Every row shows the target's current concentration, not a value of its own, together with
     * the name from labelsByCsi; an imaginary CSI shows the name alone.
     */
    private class CsiComboCell extends ListCell<Calibration> {
        private final NumberFormat numberFormat = AppDefaults.numberFormat.create();

        @Override
        protected void updateItem( Calibration calibration, boolean empty) {
            super.updateItem( calibration, empty);

            if (calibration != null && !empty) {
                // format the concentration:
                Concentration percellConc = getTab().getTarget().getConcentration();
                String percellStr = numberFormat.format(percellConc.getValue());

                assert labelsByCsi.containsKey( calibration);
                String calibString = (String) labelsByCsi.get( calibration);

                String desc = calibration.isImaginary() ? calibString :
                        ProcessorMessages.printf(ProcessorMessages.csiTabCSIComboLabelText$, percellStr, calibString);
                setText( desc);
            } else { setText(""); }
        }
    }

    /**
     * Estimates a new CSI from the current spectrum and pushes it as a single undoable change.
     */
    private final class FindCsiAction extends AbstractTask {
        private FindCsiAction() {
            super( false, false);
        }

        @Override
        public void run() {
            super.run();

            final ProcessorController main = getTab().getHost();
            SpectralAxis spectrum = main.getProcessorSettings().getSpectrum();

            // press the button, and out comes a new CSI:
            boolean found;

            // The spectrum's calibration is the edited target, because CsiTab installs it in
            // onTargetChanged; this matches the find button's disable rule.
            if (spectrum.getCalibration().isPreserveArea()) { throw new IllegalStateException(); }

            double[] calibEstimate = BaselineEstimator.computeBaseline( spectrum, Double.NaN);
            // A null estimate means nothing was found, and the user then gets a warning dialog
            // instead of a status message.
            found = calibEstimate != null;

            if (found) {
                // apply the estimated values to the target:
                CalibrationEditor csi = getTab().getTarget().withCenter( calibEstimate[1]).withWidth(
                        calibEstimate[2]).withHeight( calibEstimate[0]);

                getTab().pushUndo( csi, true);
            }

            if (found) {
                main.getStatusBar().showMessage( ProcessorMessages.findCSISuccessStatusText$);
            } else {
                MessageDialog.showOk( main.getWindow(), ProcessorMessages.findCSIErrorDialogText$,
                        ProcessorMessages.findCSIErrorDialogTitle$, MessageDialog.WARNING_ICON, true);
            }
        }
    }
}
