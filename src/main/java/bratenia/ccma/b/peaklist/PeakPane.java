package bratenia.ccma.b.peaklist;

import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.ChangeType;

import com.google.common.base.Preconditions;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The component used to select clusters and peaks for operations
 */
public final class PeakPane extends HBox {
    private final MainWindow     viewModel;

    private final PeakList       clusterList;
    private final ClusterPeakList     peakList;
    private final CenterPanel         centerPanel;

    /**
     * Held so refresh() can remove the same listener instance that addListeners() registered.
     */
    private StateListener spectrumListener;

    /**
     * Create a new peak pane for the given view model
     * @param viewModel a non-null ViewModel
     */
    public PeakPane(MainWindow viewModel) {
        // The HBox spacing scales with the UI scale.
        super(UiScale.scale(1.00));

        Preconditions.checkNotNull(viewModel);
        this.viewModel = viewModel;

        this.peakList = new ClusterPeakList(this.viewModel);
        this.clusterList = new PeakList(this.viewModel);
        this.centerPanel = new CenterPanel(this.viewModel);

        buildLayout();
        // Visibility is set once before the listener is registered, so the initial state is right
        // even if no change event ever fires.
        updateVisibility();
        addListeners();
    }

    /**
     * Remove all listeners and detach the child components from the model
     */
    public void refresh() {
        // Once refresh() runs, the pane no longer follows spectrum or compound changes, and
        // addListeners() is not called again here.
        removeListeners();
        this.clusterList.detach();
        this.peakList.detach();
        this.centerPanel.refresh();
    }

    /**
     * Add all listeners to model properties
     */
    private void addListeners() {
        OverlayLinesCustomizer customizer = this.viewModel.getCustomizer();
        // Fires on both SPECTRUM and COMPOUND changes, because visibility depends on both.
        spectrumListener = newValue -> {
            updateVisibility();
        };
        customizer.addListener(spectrumListener, GraphProperty.SPECTRUM,
                ChangeType.COMPOUND);
    }

    /**
     * Remove all listeners from model properties
     */
    private void removeListeners() {
        OverlayLinesCustomizer customizer = this.viewModel
                .getCustomizer();
        customizer.removeListener(spectrumListener);
    }

    /**
     * Create all child components and add them to this
     */
    private void buildLayout() {
        Insets panelPad = new Insets(UiScale.scale(0.35), 0, UiScale.scale(1.0), 0);

        VBox clusterPane = new VBox(UiScale.scale(0.40), new Label(
                Messages.peakPaneClustersLabelText$), this.clusterList);
        clusterPane.setAlignment(Pos.CENTER);
        final VBox PEAK_PANE = new VBox(UiScale.scale(0.40), new Label(
                Messages.peakPanePeaksLabelText$), this.peakList);
        PEAK_PANE.setAlignment(Pos.CENTER);
        // Top and bottom margins apply only to the two list columns; the center panel takes the
        // rest of the width through Hgrow.
        HBox.setMargin(PEAK_PANE, panelPad);
        HBox.setMargin(clusterPane, panelPad);
        setPadding(new Insets(0, UiScale.scale(1.0), 0, UiScale.scale(1.0)));

        HBox.setHgrow(this.centerPanel, Priority.ALWAYS);
        getChildren().addAll(clusterPane, PEAK_PANE, this.centerPanel);
    }

    /**
     * Update the state of the component based on the existence of the current compound
     */
    private void updateVisibility() {
        OverlayLinesCustomizer customizer = this.viewModel
                .getCustomizer();
        Compound compound = customizer.getCompound();
        boolean hasSpectrum = customizer.getSpectralAxis() != null;
        boolean hasCompound = compound != null;

        // Hidden unless both a spectral axis and a compound are present; with either one null the
        // pane is not shown.
        setVisible(hasSpectrum && hasCompound);
    }
}
