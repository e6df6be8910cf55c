/*
 * Draws the compound line as a lightly emphasized path whose shape is a cached
 * CompoundSelectionShape. Any compound, spectrum or peak change clears the cache. Plain primary
 * presses and clicks that are not near the curve go to the peak selection line, which is found on
 * the canvas by id. The context menu offers to select the nearest unselected peak, or its cluster.
 * canShow fills both menu items each time the menu may open and stores the chosen ClusterIndex as
 * user data, which the item actions later read. dispose clears the menu and removes every listener
 * and mouse handler.
 */
package bratenia.ccma.clusterview;

import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.Emphasis;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.core.ui.widget.MouseForwarder;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.commands.compound.selection.ClearSelectionCommand;
import bratenia.ccma.customizer.commands.compound.selection.SelectClusterCommand;
import bratenia.ccma.customizer.commands.compound.selection.SelectPeakCommand;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.ChangeType;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.LineId;
import bratenia.utils.range.Range;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Compound line overlay whose pop-up menu selects the nearest unselected cluster or peak.
 */
final class CompoundLineContextPane extends ExtremaPathRenderer {

    private final MainWindow window;
    /**
     * Holds the curve returned by getExtrema. A null value means it is rebuilt on the next call.
     */
    private Curve cachedCurve = null;

    private StateListener stateListener;
    private CompoundListener compoundListener;

    CompoundLineContextPane(MainWindow owner) {
        super(owner, true);

        window = owner;
        setEmphasis(Emphasis.LIGHT_ALPHA);
        setLineId(LineId.COMP_LINE_ID);
        // SelectionMenu reads the compound and the canvas each time it may show, so it holds no
        // state of its own apart from its two items.
        setContextMenu(new SelectionMenu());
        attachListeners();
    }

    @Override
    public void dispose() {
        // The menu is detached before the listeners are removed and before the base class
        // disposes.
        setContextMenu((ContextMenu) null);
        removeListeners();
        super.dispose();
    }

    private void attachListeners() {
        stateListener = (value) -> {
            invalidate();
        };
        final OverlayLinesCustomizer customizer = window.getCustomizer();
        // A spectrum or compound change clears the cached curve through invalidate.
        customizer.addListener(stateListener,
                GraphProperty.SPECTRUM,
                ChangeType.COMPOUND);

        // Peak additions, removals, edits, link changes and cluster changes also clear the cached
        // curve.
        compoundListener = new PeakDataAdapter() {
            @Override
            public void clusterChanged(int row, boolean shape){
                invalidate();
            }

            @Override
            public void peakRemoved(int row, int peak) {
                invalidate();
            }

            @Override
            public void peakChanged(int row, int offset) {
                invalidate();
            }

            @Override
            public void peakLinkChanged(int row, int peak, boolean linked) {
                invalidate();
            }

            @Override
            public void peakAdded(int row, int value) {
                invalidate();
            }
        };
        customizer.getOverlay().addListener(false, compoundListener);

        setOnMousePressed((MouseEvent event) -> {
            // A press goes to the selection line only when it uses the primary button, is off the
            // curve and has no Shift, shortcut or Alt key. Presses on the curve stay with this
            // overlay. The press is handled by the line and then forwarded to it as an event.
            if (event.getButton() == MouseButton.PRIMARY &&
                    !isNearCurve(event.getX()) &&
                    !event.isShiftDown() &&
                    !event.isShortcutDown() &&
                    !event.isAltDown()) {
                PeakSelectionLine selectionLine = getPeakSelectionLine();
                selectionLine.handleMouseClick(event);
                MouseForwarder.forward(event, this, selectionLine);
            }
        });

        // Clicks are not filtered by modifier keys. Any primary click off the curve goes to the
        // selection line.
        setOnMouseClicked((MouseEvent event) -> {
            if (event.getButton() == MouseButton.PRIMARY &&
                    !isNearCurve(event.getX())) {
                PeakSelectionLine selectionLine = getPeakSelectionLine();
                selectionLine.handleMouseClick(event);
            }
        });
    }

    private void removeListeners() {
        final OverlayLinesCustomizer customizer = window.getCustomizer();
        customizer.removeListener(stateListener);
        customizer.getOverlay().removeListener(compoundListener);

        // Setting the handlers to null removes the press and click handlers installed in
        // attachListeners.
        setOnMousePressed(null);
        setOnMouseClicked(null);
    }


    @Override
    protected void updateConditions() {
        super.updateConditions();
        final OverlayLinesCustomizer customizer = window.getCustomizer();
        // The overlay is blocked whenever there is no compound or no spectrum axis, and getExtrema
        // relies on this.
        check(customizer.getCompound() == null, "no-compound-loaded");
        check(customizer.getSpectrumAxis() == null, "no-spectrum-available");
    }

    private PeakSelectionLine getPeakSelectionLine() {
        // Looks up the first canvas node with the CSS id "peak-selection-line" and casts it. If
        // there is none, the lookup yields null and only the assert reports it.
        PeakSelectionLine line = (PeakSelectionLine) getCanvas().lookup("#peak-selection-line");
        assert line != null;
        return line;
    }

    @Override
    protected void invalidate() {
        // The cache is cleared before the base invalidation, so the next getExtrema call builds a
        // fresh shape.
        cachedCurve = null;
        super.invalidate();
    }

    @Override
    public Curve getExtrema(Range xExtent) {
        // The requested extent does not affect the result. One shape is reused for every extent
        // until the next invalidate.
        if (cachedCurve == null) {
            final OverlayLinesCustomizer customizer = window.getCustomizer();
            final Compound compound = customizer.getCompound();
            // Only built while updateConditions' checks pass, so the compound is expected to be non-null
            // here.
            cachedCurve = new CompoundSelectionShape(compound, null, getGraphView());
        }

        return cachedCurve;
    }

    /**
     * Pop-up menu for selecting the cluster or peak nearest the mouse.
     */
    private final class SelectionMenu extends ContextMenuBase {
        private final ActionItem selectClusterItem = new ActionItem();
        private final ActionItem selectPeakItem = new ActionItem();

        public SelectionMenu() {
            // The menu lists the cluster item first, then the peak item.
            getItems().setAll(selectClusterItem, selectPeakItem);

            selectClusterItem.setOnAction((t) -> {
                // The user data is the nearest peak's ClusterIndex stored by canShow. Only its
                // cluster is used for the command.
                final ClusterIndex clusterIndex = (ClusterIndex) selectClusterItem.getUserData();
                final SelectClusterCommand cmd =
                        new SelectClusterCommand(
                                window, clusterIndex.getCluster());
                window.execute(cmd);

                // Also select the peak that was clicked using the menu.
                final PeakSelectionLine selectionLine = getPeakSelectionLine();
                selectionLine.setSelectedPeak(clusterIndex);
            });

            selectPeakItem.setOnAction((t) -> {
                final ClusterIndex clusterIndex = (ClusterIndex) selectPeakItem.getUserData();
                // The selection is cleared first, so the chosen peak becomes the only selected
                // peak. Running the two commands in the other order would clear the peak just
                // selected.
                final ClearSelectionCommand resetCmd = new ClearSelectionCommand(window);
                final SelectPeakCommand setPeakCmd = new SelectPeakCommand(window, clusterIndex);
                window.execute(resetCmd);
                window.execute(setPeakCmd);

                // Also select the peak that was clicked using the menu.
                final PeakSelectionLine selectionLine = getPeakSelectionLine();
                selectionLine.setSelectedPeak(clusterIndex);
            });
        }

        @Override
        protected boolean canShow(Node owner) {
            final OverlayLinesCustomizer customizer = window.getCustomizer();
            final Compound compound = customizer.getCompound();
            final SpectrumPlotCanvas canvas = getCanvas();
            // The current mouse position is converted into point coordinates, and its x is then
            // converted to ppm.
            Point2D pixelXY = canvas.toPointCoordinates(canvas.getMousePosition());
            SpectralAxis axis = customizer.getSpectrumAxis();
            
            assert (compound != null && axis != null);

            final double mouseXPPM = axis.convert(Unit.PTS, Unit.PPM, pixelXY.getX());
            // Find the nearest peak that isn't selected yet.
            Set<ClusterIndex> indexList = new HashSet<>();
            // Lists every peak of every cluster, then removes the selected ones. With clusters of
            // 2 and 1 peaks, the candidates are (0,0), (0,1) and (1,0). If (0,1) is selected, only
            // (0,0) and (1,0) are searched.
            for(int i=0; i<compound.getClusterCount(); i++){
                for(int j=0; j<((ClusteredCompound)compound).getPeakCount(i); j++){
                    indexList.add(new ClusterIndex(i,j));
                }
            }
            indexList.removeAll(customizer.getSelectedPeaks());
            final ClusterIndex peakIndex = PhaseUtils.findNearestPeak(compound, mouseXPPM, Double.MAX_VALUE, indexList);
            final DecimalFormat format = new ConcentrationFormat(Unit.PPM);
            
            // When no peak is returned, both items lose their text and user data.
            if (peakIndex != null) {
                // Both labels are formatted in ppm. The cluster item shows the cluster center, and
                // the peak item shows the peak center.
                final String clusterShift = format.format(compound.getClusterCenter(peakIndex.getCluster()));
                final String clusterMenuText =
                        Messages.printf(Messages.compoundLinePopupSelectClusterMenuName$, clusterShift);
                selectClusterItem.setText(clusterMenuText);
                // Update the menu item label with the peak position.
                final String peakShift = format.format(compound.getPeakCenter(peakIndex.getCluster(), peakIndex.getPeak()));
                final String menuText =
                        Messages.printf(Messages.compoundLinePopupSelectPeakMenuName$, peakShift);
                selectPeakItem.setText(menuText);
                // Store the peak index in the menu item to be retrieved if that menu is clicked.
                selectPeakItem.setUserData(peakIndex);
                selectClusterItem.setUserData(peakIndex);
            } else {
                selectClusterItem.setText("");
                selectPeakItem.setText("");
                selectPeakItem.setUserData(null);
                selectClusterItem.setUserData(null);
            }
            // Both user data values are set together, so the two items are either both visible or
            // both hidden.
            selectClusterItem.setVisible(selectClusterItem.getUserData() != null);
            selectPeakItem.setVisible(selectPeakItem.getUserData() != null);
            
            // The result is false only when neither item has a peak to act on.
            return selectClusterItem.isVisible() || selectPeakItem.isVisible();
        }
    }

}
