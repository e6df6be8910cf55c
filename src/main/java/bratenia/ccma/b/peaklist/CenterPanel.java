/*
 * Shows a summary of the peaks currently selected in the window's customizer (center, amplitude,
 * width and area), plus an edit button and a frequency mismatch warning. Events from the
 * customizer and its overlay schedule toggleTask, whose run flips recalcFlag. That flip
 * invalidates the bindings made in bindValues, so every value label recomputes from the
 * customizer's current selection. The constructor builds the layout, registers the listeners and
 * sets the warning before binding the labels. refresh unregisters the listeners, and after that
 * the labels no longer follow the model.
 */
package bratenia.ccma.b.peaklist;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.workload.AcwrValue;
import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.overlay.check.MismatchedFrequencyCheck;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.ChangeType;
import bratenia.utils.events.CoalescingTask;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;
import java.util.Set;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

final class CenterPanel extends VBox {
    private final MainWindow viewModel;

    /**
     * Each formatter comes from its own AppDefaults entry, so the four values can be shown with
     * different formats; they are used only inside the bindings made in bindValues.
     */
    private final NumberFormat centerFormat = AppDefaults.CENTER.createFormat();
    private final NumberFormat widthFormat  = AppDefaults.WIDTH.createFormat();
    private final NumberFormat areaFormat   = AppDefaults.AREA.createFormat();
    private final NumberFormat ampFormat    = AppDefaults.AMPLITUDE.createFormat();

    private final Label centerLabel;
    private final Label ampLabel;
    private final Label widthLabel;
    private final Label areaLabel;
    private final Button editButton;
    private final StatusLabel statusLabel = new StatusLabel();

    /**
     * Each run inverts recalcFlag. The new value means nothing in itself; only the change matters,
     * because it invalidates every binding that depends on the flag.
     */
    private final CoalescingTask toggleTask = new CoalescingTask() {
        @Override
        public void run() {
            recalcFlag.set(!recalcFlag.get());
        }
    };
    /**
     * Starts false and alternates with every toggleTask run; it is read only as a dependency of
     * the bindings.
     */
    private final BooleanProperty recalcFlag = new SimpleBooleanProperty(false);

    /**
     * Both listeners are kept in fields so detachListeners can remove exactly the instances that
     * attachListeners registered.
     */
    private StateListener spectrumListener;
    private CompoundListener peakListener;

    /**
     * Create a panel for manipulating or displaying information about the current peak selection
     *
     * @param viewModel a non-null view model
     */
    public CenterPanel(MainWindow viewModel) {
        super();

        Preconditions.checkNotNull(viewModel);
        this.viewModel = viewModel;

        this.centerLabel = new ValueLabel("");
        this.ampLabel    = new ValueLabel("");
        this.widthLabel  = new ValueLabel("");
        this.areaLabel   = new ValueLabel("");
        this.editButton  = new ShortcutButton(this.viewModel.getActions().editPeaksAction);

        buildLayout();
        attachListeners();
        updateWarning();

        // Binding runs last, after the listeners are in place, so the labels start from the
        // current selection instead of waiting for the first model event.
        bindValues();
    }
    
    /**
     * Only unregisters the listeners. The bindings stay, but since recalcFlag is no longer
     * toggled, the labels keep their last values.
     */
    public void refresh()
    {
       detachListeners();
    }

    /**
     * Bind all value labels so they update at once when the selection changes
     */
    private void bindValues()
    {
        // Holds the summary shared by the center, amplitude and width labels, so summarizePeaks
        // runs once per recalculation rather than once per label.
        final ObjectProperty<AcwrValue> acwrProperty = new SimpleObjectProperty<>();
        acwrProperty.bind(new ObjectBinding<AcwrValue>() {
            { super.bind(CenterPanel.this.recalcFlag); }

            @Override
            protected AcwrValue computeValue() {
                OverlayLinesCustomizer customizer = CenterPanel.this.viewModel.getCustomizer();
                Set<ClusterIndex> peaks = customizer.getSelectedPeaks();
                Compound compound = customizer.getCompound();
                SpectralAxis frequency = customizer.getSpectralAxis();

                AcwrValue result = null;
                // The result stays null when no peaks are selected or there is no compound, and
                // each label binding maps null to empty text.
                if (peaks.size() > 0 && compound != null) {
                    result = PhaseUtils.summarizePeaks(compound, frequency, peaks);
                }

                return result;
            }
        });

        // Center
        this.centerLabel.textProperty().bind(new StringBinding() {
            { super.bind(acwrProperty); }

            @Override
            protected String computeValue() {
                AcwrValue acwr = acwrProperty.get();
                if (acwr == null) {
                    // This binding has a side effect. With no selection, the empty label gets the
                    // fixed preferred width UiScale.scale(4.0); with a value, it returns to
                    // computed size, so the column follows the shown text.
                    CenterPanel.this.centerLabel.setPrefWidth(UiScale.scale(4.0));
                } else {
                    CenterPanel.this.centerLabel.setPrefWidth(Control.USE_COMPUTED_SIZE);
                }

                return (acwr == null) ? "" : CenterPanel.this.centerFormat.format(acwr.center);
            }
        });

        // Amplitude
        this.ampLabel.textProperty().bind(new StringBinding() {
            { super.bind(acwrProperty); }

            @Override
            protected String computeValue() {
                AcwrValue acwr = acwrProperty.get();
                return (acwr == null) ? "" : CenterPanel.this.ampFormat.format(acwr.amplitude);
            }
        });

        // Width @ threshold value
        this.widthLabel.textProperty().bind(new StringBinding() {
            { super.bind(acwrProperty); }

            @Override
            protected String computeValue() {
                AcwrValue acwr = acwrProperty.get();
                // A width of exactly 0.0 shows the various-widths message instead of a number; any
                // other width is formatted.
                return (acwr == null) ? "" :
                        (acwr.width == 0.0d) ? Messages.centerPanelVariousWidthText$ :
                                CenterPanel.this.widthFormat.format(acwr.width);
            }
        });

        // Area
        this.areaLabel.textProperty().bind(new StringBinding() {
            { super.bind(CenterPanel.this.recalcFlag); }

            // Depends on recalcFlag directly rather than on acwrProperty, and totals the area
            // itself from the customizer instead of using the shared summary.
            @Override
            protected String computeValue() {
                OverlayLinesCustomizer customizer = CenterPanel.this.viewModel.getCustomizer();
                Set<ClusterIndex> peaks = customizer.getSelectedPeaks();
                Compound compound = customizer.getCompound();
                SpectralAxis frequency = customizer.getSpectralAxis();

                // Unlike the summary, this also needs a spectral axis, because each peak's size
                // and width are converted through it.
                if (compound == null || frequency == null || peaks.isEmpty()) {
                    return "";
                }

                double area = 0.0d;
                for (ClusterIndex peak : peaks) {
                    // Get the peak data.
                    final double SIZE_PTS = compound.getPeakSize(peak);
                    final double SIZE_Hz  = compound.getPeakWidth(peak);

                    // Convert size.
                    double size = frequency.convertSizeDelta(YScale.SI, YScale.PTS, SIZE_PTS);
                    // Convert width.
                    double width = frequency.getHzWidth() * SIZE_Hz;

                    // Each peak adds the area computed from its converted size and from its width
                    // scaled by the axis Hz width; for example, a peak width of 0.5 with
                    // getHzWidth 2.0 gives a width of 1.0.
                    area += DistributionFactory.computeArea(size, width);
                }
                // The summed area is divided by the axis scale ratio; for example, per-peak areas
                // 3.0 and 5.0 with a ratio of 2.0 give 4.0. A ratio of zero or less shows 0
                // instead of dividing.
                final double SWEEP_SIZE = frequency.getScaleRatio();
                if (SWEEP_SIZE > 0.0f) {
                    area /= SWEEP_SIZE;
                }
                else {
                    area = 0.0f;
                }
                return CenterPanel.this.areaFormat.format(area);
            }
        });
    }

    /**
     * Create all child components and add them to this
     */
    private void buildLayout() {
        // Center panel
        GridPane grid = new GridPane();
        grid.setHgap(UiScale.scale(0.5));
        grid.setVgap(UiScale.scale(0.5));

        // The value label may shrink to zero, so the panel can become narrower than the widest
        // value text.
        this.centerLabel.setMinWidth(0);

        // Center
        grid.add(new ValueLabel(Messages.centerPanelCenterLabelText$), 0, 0);
        grid.add(this.centerLabel, 1, 0);

        // Amplitude
        grid.add(new ValueLabel(Messages.centerPanelAmpLabelText$), 0, 1);
        grid.add(this.ampLabel, 1, 1);

        // Width @ threshold
        grid.add(new ValueLabel(Messages.centerPanelWidthLabelText$), 0, 2);
        grid.add(this.widthLabel, 1, 2);

        // Area
        grid.add(new ValueLabel(Messages.centerPanelAreaLabelText$), 0, 3);
        grid.add(this.areaLabel, 1, 3);

        // Two default constraints are added so each column can be configured: captions are
        // right-aligned in column 0, and both columns share any extra width.
        grid.getColumnConstraints().addAll(new ColumnConstraints(), new ColumnConstraints());
        grid.getColumnConstraints().get(0).setHalignment(HPos.RIGHT);
        grid.getColumnConstraints().get(0).setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().get(1).setHgrow(Priority.ALWAYS);
        grid.setMinWidth(0);

        // Button
        this.editButton.setContentDisplay(ContentDisplay.TEXT_ONLY);
        this.editButton.setText(Messages.centerPanelEditButtonText$);
        // The button's current min width becomes its preferred width, and then its min width drops
        // to zero. It keeps that size when there is room but can still shrink with the panel.
        double editWidth = this.editButton.getMinWidth();
        this.editButton.setPrefWidth(editWidth);
        this.editButton.setMinWidth(0.0);

        VBox box = new VBox(UiScale.scale(0.5), grid, this.editButton);
        box.setAlignment(Pos.CENTER);

        GroupPane group = new GroupPane(Messages.centerPanelSelectionLabelText$, box);
        group.setMinWidth(0);
        group.setGroupPadding(new Insets(UiScale.scale(0.75), UiScale.scale(0.75),
                UiScale.scale(0.75), UiScale.scale(0.75)));
        box.setMinWidth(0);
        group.setMaxWidth(Double.MAX_VALUE);

        setAlignment(Pos.CENTER_RIGHT);
        VBox.setMargin(this.statusLabel, new Insets(UiScale.scale(0.5), 0, UiScale.scale(0.5), 0));
        // The two empty panes take all spare vertical space, which centers the group between them
        // and keeps the status label at the bottom. The Vgrow calls below address them by index 0
        // and 2, so this order matters.
        getChildren().addAll(new Pane(), group, new Pane(), this.statusLabel);
        VBox.setVgrow(getChildren().get(0), Priority.ALWAYS);
        VBox.setVgrow(getChildren().get(2), Priority.ALWAYS);
        setPadding(new Insets(UiScale.scale(1.3), 0, 0, 0));
        setMinWidth(0);
    }

    /**
     * Add all listeners necessary for data observation
     */
    private void attachListeners() {
        OverlayLinesCustomizer customizer = this.viewModel.getCustomizer();

        // All four change types react the same way: they schedule a recalculation and recheck the
        // mismatch warning.
        this.spectrumListener = newValue -> {
            if (ChangeType.SELECTED_CLUSTERS_CS.equals(newValue)) {
                CenterPanel.this.toggleTask.schedule();
                updateWarning();
            } else if (ChangeType.SELECTED_PEAKS_CS.equals(newValue)) {
                CenterPanel.this.toggleTask.schedule();
                updateWarning();
            } else if (ChangeType.COMPOUND.equals(newValue)) {
                CenterPanel.this.toggleTask.schedule();
                updateWarning();
            } else if (GraphProperty.SPECTRUM.equals(newValue)) {
                CenterPanel.this.toggleTask.schedule();
                updateWarning();
            }
        };
        // Only these four keys are registered, so other customizer changes reach neither the
        // labels nor the warning.
        customizer.addListener(this.spectrumListener,
                GraphProperty.SPECTRUM,
                ChangeType.COMPOUND,
                ChangeType.SELECTED_PEAKS_CS,
                ChangeType.SELECTED_CLUSTERS_CS);

        // Peak and cluster edits schedule a recalculation, while a data reload only rechecks the
        // warning; any other callback keeps the adapter's behaviour.
        this.peakListener = new PeakDataAdapter() {
            @Override
            public void clustersChanged(int count, boolean automatic) {
                toggleTask.schedule();
            }

            @Override
            public void dataReloaded() {
                updateWarning();
            }

            @Override
            public void peakChanged(int cluster, int offset, boolean undo) {
                toggleTask.schedule();
            }

            @Override
            public void peaksMoved(int start, int end) {
                toggleTask.schedule();
            }

            @Override
            public void peaksAdded(int index, int count) {
                toggleTask.schedule();
            }

            @Override
            public void peaksRemoved(int index, int count) {
                toggleTask.schedule();
            }
        };
        customizer.getOverlay().addCompoundListener(false, this.peakListener);
    }

    /**
     * Remove all listeners from data model
     */
    private void detachListeners() {
        this.viewModel.getCustomizer().removeListener(this.spectrumListener);
        this.viewModel.getCustomizer().getOverlay().removeCompoundListener(this.peakListener);
    }

    /**
     * Warn if the current overlay has mismatched peaks
     */
    private void updateWarning() {
        OverlayLinesCustomizer customizer = this.viewModel.getCustomizer();
        Compound compound = customizer.getCompound();
        SpectralAxis frequency = customizer.getSpectralAxis();

        // With no compound or axis, the method returns early and leaves whatever status was last
        // shown.
        if (compound == null || frequency == null) {
            return;
        }

        // Scan for mismatch
        if (MismatchedFrequencyCheck.hasMismatchedPeaks(this.viewModel)) {
            this.statusLabel.setStatus(Messages.centerPanelFrequencyWarningText$,
                    StatusLabel.StatusLevel.WARN);
        } else {
            this.statusLabel.clear();
        }
    }

    /**
     * Label that is allowed to shrink to zero width
     */
    private class ValueLabel extends Label {
        /**
         * Every caption and value label uses this class, so the grid can squeeze any of them down
         * to zero width.
         */
        private ValueLabel(String text) {
            super(text);

            setMinWidth(0);
        }
    }
}
