package bratenia.ccma.sensitivity;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.dialog.ButtonPosition;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.widgets.ActionIcon;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.peaks.phc.PhDataSet;
import bratenia.ccma.peaks.phc.PhcFinder;
import bratenia.ccma.customizer.fitting.phc.PhcResult;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.BackgroundTask2;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.Region;

/**
 * Manages the Sensitivities dialog, in which the user enters data point series
 * for a compound, runs the optimizer on them and accepts the result.
 */
public final class SensitivityDialog extends ButtonDialog {

    /* Format for the snap value shown on the snap check box. */
    private final static NumberFormat percentFormat = AppDefaults.numberFormats.create();

    /* Main window the dialog works on. */
    private final MainWindow analysis;

    /* UI state. */
    private Button setPointsButton; // Opens the data point dialog.
    private Button optimizeButton; // Runs the optimizer on the data points.
    private CheckBox snapCheckBox; // Enables/disables peak snapping.
    private Button acceptButton; // Accepts the results returned by the
                                 // optimizer.
    private Button cancelButton; // Closes the dialog

    /* Pane containing the plot widget. */
    private SensitivityChartPane panel;

    /* Point series entered by the user. */
    private final List results = Lists.newLinkedList();

    /* Compound to be tuned. */
    private final Compound peakList;

    /* Result of the last optimizer run. */
    private OptimizationResult optimizedResult = null;

    /* True if dialog is ready for optimizer to be run. */
    private boolean optimized = false;

    /*
     * Creates a new sensitivity dialog. The compound is copied so changes to
     * the original will not affect the dialog's data.
     */
    public SensitivityDialog(MainWindow analysis) {
        // The super constructor runs before the null check below, so a null analysis fails here
        // with a NullPointerException rather than through the precondition.
        super(analysis.getOwnerWindow(), Messages.printf(Messages.phSensitivitiesDialogTitleText$,
                analysis.getModel().getCompound().getName()), null, true, false);
        Preconditions.checkNotNull(analysis);
        this.analysis = analysis;
        // The dialog works on this copy; edits made here never reach the model's compound unless a
        // result is accepted.
        peakList = new Compound(this.analysis.getModel().getCompound());
    }

    @Override
    protected void reset() {
        // Tabs are cleared before the base reset so the pane does not keep curves from an earlier
        // run.
        panel.clearTabs();
        super.reset();
    }

    @Override
    protected Region buildContent() {
        panel = new SensitivityChartPane();

        setPointsButton = addButton(Messages.phSensitivitiesSetPointsButtonText$,
                Messages.phSensitivitiesSetPointsButtonTooltip$, ButtonPosition.CUSTOM_LEFT);
        optimizeButton = addButton(Messages.phSensitivitiesOptimizeButtonText$,
                Messages.phSensitivitiesOptimizeButtonTooltip$, ButtonPosition.CUSTOM_LEFT);
        // The number shown on the snap check box is the spectrum's pH value, formatted with the
        // percent format.
        double snapPercent = analysis.getModel().getSpectrum().getPh().getValue();
        snapCheckBox = new CheckBox(StringUtils2.format(Messages.phSensitivitiesSnapCheckBoxText$,
                new Object[] { percentFormat.format(snapPercent) }));
        snapCheckBox.setTooltip(new ActionIcon(Messages.phSensitivitiesSnapCheckBoxTooltip$));
        registerButton(snapCheckBox, ButtonPosition.CUSTOM_LEFT);
        acceptButton = addButton(Messages.phSensitivitiesAcceptButtonText$, null, ButtonPosition.OK);
        cancelButton = addButton(Messages.phSensitivitiesCancelButtonText$, null,
                ButtonPosition.CANCEL);

        // updateStatus and loadPeaks need the buttons and panel created above, so they must come
        // after them.
        getStage().setResizable(true);
        updateStatus();
        // Throws IllegalArgumentException if the copied compound has no peaks or no clusters,
        // which aborts building the dialog.
        loadPeaks(peakList);
        return panel;
    }

    /*
     * Called when a button is pressed.
     */
    @Override
    protected void onButtonPressed(ButtonBase button) {
        // Each branch dispatches on the identity of a control registered in buildContent; any
        // other control is a programming error and throws.
        if ((button == setPointsButton)) {
            updateResizeCursors();
        } else if (button == optimizeButton) {
            runOptimize();
        } else if (button == acceptButton) {
            // Accept is only enabled by updateStatus when a result exists, so the result is expected
            // to be non-null here.
            assert optimizedResult != null;
            setResult(optimizedResult);
            close(false);
        } else if (button == cancelButton) {
            close(true);
        } else if (button == snapCheckBox) {
            // Toggling the check box changes snapping on the current result; this throws
            // IllegalStateException if the result's snap state already matches the box.
            updateSnapping();
        } else {
            throw new RuntimeException();
        }
    }

    /*
     * Adjusts the UI to reflect the current state of the stage. The first
     * series must have at least 3 distinct points before the optimizer can
     * run. Result must be optimized before it can be accepted.
     */
    private void updateStatus() {
        // Points are compared by equals, so duplicate points in the first series count once toward
        // the minimum of three.
        Set pointDepsSet = Sets.newHashSet(); // distinct points of the first series
        int numSeries = results.size();
        if (numSeries > 0) {
            PointSeries row = (PointSeries) results.get(0);
            for (int i = 0; i < row.size(); i++) {
                pointDepsSet.add(row.getPoint(i));
            }
        }
        // Here "optimized" means new points are waiting to be optimized; it is set when points are
        // loaded and cleared after a run.
        boolean canOptimize = optimized && (numSeries > 0) && (pointDepsSet.size() >= 3);
        optimizeButton.setDisable(!canOptimize);

        // Accept needs a result that is newer than the last points entered; loading new points
        // disables it until the optimizer runs again.
        boolean canAccept = (optimizedResult != null) && !optimized;
        acceptButton.setDisable(!canAccept);

        // The missing-overlay warning takes precedence over all other status messages.
        boolean noOverlay = snapCheckBox.isSelected()
                && (analysis.getModel().getOverlays().count() == 0);
        StatusLabel messageBar = getMessagePane();
        if (noOverlay) {
            messageBar.setStatus(
                    Messages.phSensitivitiesNoOverlayStatus$,
                    StatusLabel.StatusLevel.WARN);
        } else if (optimized && (pointDepsSet.size() > 0) && (pointDepsSet.size() < 3)) {
            messageBar.setStatus(
                    Messages.phSensitivitiesMorePointsStatus$,
                    StatusLabel.StatusLevel.WARN);
        } else if (optimized) {
            messageBar.setStatus(
                    Messages.phSensitivitiesOptimizeNowStatus$, StatusLabel.StatusLevel.INFO);
        } else if (!optimized && optimizedResult != null) {
            messageBar.setStatus(
                    Messages.phSensitivitiesAcceptNowStatus$, StatusLabel.StatusLevel.INFO);
        } else {
            getMessagePane().clear();
        }

    }

    /*
     * Loads a compound into the UI and dialog.
     */
    private void loadPeaks(Compound peaks) {
        // A compound without peaks or clusters cannot be plotted, so it is rejected rather than
        // shown empty.
        if ((peaks == null) || (peaks.getPeakCount() == 0) || (peaks.getClusterCount() == 0)) {
            throw new IllegalArgumentException();
        }

        // Add peaks and peak position handles to the pane.
        List peakRows = Lists.newLinkedList();
        List leftHandles = Lists.newLinkedList();
        List rightHandles = Lists.newLinkedList();
        int size = peaks.getClusterCount();
        for (int i = 0; i < size; i++) {
            peakRows.add(new PeakRow(peaks, i));
            PeakPoint rightHandle = new PeakPoint(peaks, i, false);
            // Handles that report empty are stored as null so the lists stay index-aligned with
            // the peak rows.
            rightHandles.add(rightHandle.isEmpty() ? null : rightHandle);
            PeakPoint leftHandle = new PeakPoint(peaks, i, true);
            leftHandles.add(leftHandle.isEmpty() ? null : leftHandle);
        }
        panel.setFunctions(peakRows, leftHandles, rightHandles, createDataPoints());
        SpectralAxis spec = analysis.getModel().getSpectrum();
        panel.setRange(peaks.getPhRange(), spec.getPh().getValue(), spec.getLimits());
    }

    /*
     * Adjusts the panel to reflect the optimized result.
     */
    private void loadResult(OptimizationResult newResult, Compound peaks) {
        // The result must hold exactly one curve per cluster, since curve i is drawn against cluster i.
        if ((newResult == null) || (newResult.size() == 0) || (peaks == null)
                || (peaks.getClusterCount() != newResult.size())) {
            throw new IllegalArgumentException();
        }

        // For each peak, add the fitted curve and its two bounding curves.
        List yRows = Lists.newLinkedList();
        List leftHandles = Lists.newLinkedList();
        List rightHandles = Lists.newLinkedList();
        int size = newResult.size();
        // The position map is copied once and shared by every profile row built below.
        HashMap peakIndexToPpm = new HashMap<>(peaks.getPositionMap());
        for (int i = 0; i < size; i++) {
            yRows.add(new ProfileRow(newResult.getCurve(i), peakIndexToPpm));
            // Upper curves go to the right-handle list and lower curves to the left-handle list.
            rightHandles.add(new ProfileRow(newResult.getUpperCurve(i), peakIndexToPpm));
            leftHandles.add(new ProfileRow(newResult.getLowerCurve(i), peakIndexToPpm));
        }

        // Replace the pane's functions with those computed from the algorithm.
        panel.setFunctions(yRows, leftHandles, rightHandles, createDataPoints());
        SpectralAxis spec = analysis.getModel().getSpectrum();
        panel.setRange(peaks.getPhRange(), spec.getPh().getValue(), spec.getLimits());
    }

    /*
     * Applies or removes snapping on the optimized result to match the snap
     * check box.
     */
    private void updateSnapping() {
        if (optimizedResult != null) {
            boolean isDrawing = snapCheckBox.isSelected();
            if (optimizedResult.isSnapped() == isDrawing) {
                throw new IllegalStateException();
            }
            SpectralAxis spec = analysis.getModel().getSpectrum();
            assert (peakList != null) && (spec != null);
            if (isDrawing) {
                // Snapping uses the dialog's compound copy and the spectrum's current pH.
                optimizedResult.snap(peakList, spec.getPh());
            } else {
                optimizedResult.unsnap();
            }
            loadResult(optimizedResult, peakList);
        }
        // The UI state is refreshed even when there is no result, so the check box warning
        // updates.
        updateStatus();
    }

    /*
     * Builds a data point for each cluster of the compound.
     */
    private List createDataPoints() {
        // Builds one data point per cluster at the spectrum's current pH and that cluster's position.
        SpectralAxis spec = analysis.getModel().getSpectrum();
        assert (peakList != null) && (spec != null);
        PH leftPh = spec.getPh();
        List leftHandles = Lists.newLinkedList();
        for (int i = 0; i < peakList.getClusterCount(); i++) {
            Double pts = peakList.getPosition(i);
            leftHandles.add(new DataPoint(leftPh, pts));
        }
        return leftHandles;
    }

    /*
     * Opens the data point dialog and loads the series it returns.
     */
    private void updateResizeCursors() {
        // Must be called on the FX thread, since it opens a dialog and later touches the controls.
        FxThreads.ensureFxThread(true);
        final BackgroundTask2 bt = new BackgroundTask2() {
            protected List pickDataPoints() {
                PhDataPointsDialog pdp = new PhDataPointsDialog(
                        getStage(), analysis, peakList);
                return (List) pdp.open().getResult();
            }

            protected void finished(List dps) {
                // A null result means the points dialog returned nothing, so the existing series
                // are kept.
                if (dps != null) {
                    results.clear();
                    results.addAll(dps);
                    // New points invalidate any earlier result, so Accept is disabled until the
                    // optimizer runs again.
                    optimized = true;
                    updateStatus();
                    panel.setDataPoints(results);
                }
            }

            @Override
            protected void finished(Object result) {
                finished((List) result);
            }

            @Override
            protected Object compute() {
                return pickDataPoints();
            }
        };
        bt.start();

    }

    /*
     * Fires off the optimizer and loads the results. The optimizer is run in a
     * background thread.
     */
    private void runOptimize() {
        FxThreads.ensureFxThread(true);

        // Collect the values of all series for each point of the first series
        final Map valuesByDath
                = Maps.newHashMap();
        // Assumes at least one series; the optimize button is only enabled when one exists.
        PointSeries first = (PointSeries) results.get(0);
        for (int i = 0; i < first.size(); i++) {
            Object currDath = first.getPoint(i).getKey();
            // The keys of the first series define the grid; every later series must use the same
            // keys, or the lookup below returns null and the add fails.
            valuesByDath.put(currDath, new LinkedList<>());
        }

        int numSeries = results.size();
        for (int i = 0; i < numSeries; i++) {
            PointSeries row = (PointSeries) results.get(i);
            for (int j = 0; j < row.size(); j++) {
                Object currDath = row.getPoint(j).getKey();
                List currHandles = (List) valuesByDath.get(currDath);
                currHandles.add(row.getValue(j));
                // Each series should add exactly one value per key, so after series i every list
                // holds i + 1 values.
                assert currHandles.size() == (i + 1);
            }
        }

        // Three distinct keys is the same minimum updateStatus enforces before enabling the optimize
        // button.
        assert valuesByDath.size() >= 3;
        assert numSeries > 0;

        for (List vals : (Collection<List>) valuesByDath.values()) {
            assert vals.size() == numSeries;
        }

        // Run optimizer in the background
        final BackgroundTask2 bt = new BackgroundTask2() {

            public PhcResult runOptimizer() {
                final DelayedWindow dw = DelayedWindow.create(Messages.phSensitivitiesOptimizingDelayText$, getStage(),
                        DelayedWindow.CloseMode.CANCEL, true);
                try {
                    return PhcFinder.fitPhCurve(new PhDataSet(valuesByDath), dw
                            .getGauge(), dw.getCancelToken());
                } finally {
                    dw.close();
                }
            }

            public void finished(PhcResult result) {
                // A null result leaves the previous result and UI state unchanged.
                if (result != null) {
                    // Convert algorithm results to optimization result
                    OptimizationResult newResult = new OptimizationResult(result.getSeriesCount());
                    for (int i = 0; i < result.size(); i++) {
                        newResult.add(result.getCurve(i), result.getUpperCurve(i), result.getLowerCurve(i));
                    }
                    assert newResult.size() == result.size();
                    // Snap if requested
                    if (snapCheckBox.isSelected()) {
                        newResult.snap(peakList, analysis.getModel().getSpectrum().getPh());
                    }
                    // Load the result into the dialog
                    optimizedResult = newResult;
                    // Clearing the flag enables Accept and disables Optimize until new points are
                    // entered.
                    optimized = false;
                    updateStatus();
                    loadResult(newResult, peakList);
                }
            }

            @Override
            public void finished(Object result) {
                finished((PhcResult) result);
            }

            @Override
            public Object compute() {
                return runOptimizer();
            }
        };
        bt.start();
    }

}
