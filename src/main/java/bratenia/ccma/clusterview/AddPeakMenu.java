package bratenia.ccma.clusterview;

import bratenia.ccma.graph.view.ZoomContextMenu;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.b.commands.AddPeakCommand;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;

/**
 * The graph context menu with an item for adding a peak at the location
 * where the menu was opened.
 */
final class AddPeakMenu extends ZoomContextMenu {

    /**
     * The main window this menu reads its customizer, graph view and command execution from.
     */
    private final MainWindow graph;

    private final ActionItem addPeakItem = new ActionItem(Messages.graphPopupMenuAddPeakItemName$);

    AddPeakMenu(final MainWindow graph) {
        super(graph);
        Preconditions.checkArgument(graph != null);
        this.graph = graph;

        // Set up the add peak item.
        addPeakItem.setGraphic(new ImageView(IconLoader.loadImage("/graphics/icons/customizer/24x24/add.peak.png")));
        // The data point is read back from the item's user data, so a click uses the location
        // stored by the last update rather than where the mouse is now.
        addPeakItem.setOnAction(event -> {
            OverlayLinesCustomizer customizer = graph.getCustomizer();
            Compound comp = customizer.getCompound();
            Point2D origin = (Point2D) addPeakItem.getUserData();
            // A null origin means update never stored a point, which happens when no compound was
            // loaded as the menu opened.
            if (comp != null && origin != null) {
                SpectralAxis axis = customizer.getSpectralAxis();
                assert axis != null;
                double ppm = axis.convertAxisUnit(Unit.PTS, Unit.PPM, origin.getX());
                // Negative heights are clamped to zero, so a click below the baseline adds a peak
                // of height 0.
                double height = Math.max(0.0, axis.convertSizeUnit(YScale.PTS, YScale.SI, origin.getY()));
                // An index of -1 is passed along with the click position in PPM and the height in
                // SI units.
                graph.executeCommand(new AddPeakCommand(graph, -1, ppm, height));
            }
        });
    }

    /** Adds a peak at the data point as the item does where the menu opened: a click in adding mode. */
    void addPeakAt(final Point2D origin) {
        addPeakItem.setUserData(origin);
        addPeakItem.fire();
    }

    @Override
    protected boolean update(final Node node) {
        // Set the PPM location based on the location where the context menu
        // is being shown.
        OverlayLinesCustomizer customizer = graph.getCustomizer();
        Compound comp = customizer.getCompound();
        SpectralAxis axis = customizer.getSpectralAxis();
        assert axis != null;

        // The context menu point is in screen coordinates and must be mapped to data coordinates
        // before converting to PPM.
        Point2D screenPt = graph.getGraphView().getContextMenuPoint();
        Point2D origin = graph.getGraphView().toDataPoint(screenPt);
        double ppm = axis.convertAxisUnit(Unit.PTS, Unit.PPM, origin.getX());
        String ppmStr = new ConcentrationFormat(Unit.PPM).format(ppm);
        // Without a compound the text and user data keep their previous values, but the item is
        // disabled below so they cannot be acted on.
        if (comp != null) {
            addPeakItem.setText(Messages.printf(Messages.graphPopupMenuAddPeakItemName$, ppmStr));
            addPeakItem.setUserData(origin);
        }

        // Enable the "Add Peak" item only when editing is enabled and a compound is loaded.
        boolean enabled = customizer.isEditingEnabled();
        addPeakItem.setDisable(!enabled || comp == null);
        // The base update rebuilds the item list, so the add peak item and separator are inserted
        // only after it; inserting first would lose them.
        boolean result = super.update(node);
        getItems().add(0, addPeakItem);
        getItems().add(1, new SeparatorMenuItem());
        return result;
    }
}
