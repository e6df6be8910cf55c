package bratenia.ccma.graph.view;

import bratenia.ccma.application.document.model.Document;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.document.state.DocumentPaneBase;
import bratenia.ccma.zoom.ZoomController;
import bratenia.ccma.zoom.ZoomRange;
import bratenia.ccma.graph.view.zoom.action.AutoZoomAction;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * The parent document view for graph flavored documents. Keeps the zoom of an already open
 * document when it is opened again, and otherwise sets up the initial zoom.
 */
public abstract class GraphDocumentView extends DocumentPaneBase {

    private final GraphView controller;

    private Object savedRegion;

    public GraphDocumentView(final GraphView controller, Document document) {
        super(controller, document);
        Preconditions.checkNotNull(controller);

        this.controller = controller;
    }

    @Override
    protected Document getDocument() {
        return (Document) super.getDocument();
    }

    @Override
    protected void beforeOpen(final Path path) {
        super.beforeOpen(path);
        // Reopening a document that is already open keeps its current zoom, which afterOpen
        // restores.
        if (getDocument().isOpen()) {
            savedRegion = controller.getSpectrumView().getZoomController().getZoomCoordinates();
        }
    }

    @Override
    protected void afterOpen(final Path path) {
        super.afterOpen(path);

        // Set up the zoom of the chart on the FX thread.
        FxThreads.runOnFxThread(() -> {
            ZoomController zoomController = controller.getSpectrumView().getZoomController();
            // Old history is dropped and the zoom is reset to full silently before choosing the
            // new view.
            zoomController.clearHistory();
            zoomController.applyZoom(ZoomRange.FULL, ZoomController.ZoomMode.NONE, false);

            if (savedRegion != null) {
                zoomController.zoomToCoordinates(savedRegion, ZoomController.ZoomMode.SINGLE, true);
            } else {
                // A preference decides whether to auto-zoom when a graph is opened
                if (Preferences.getBoolean("platform.graphs.autozoom.on.open")) {
                    // find the data range, reset the zoom, then run the auto-zoom action to that range.
                    zoomController.zoomToAxisRange(ZoomController.ZoomMode.NONE, false);
                    ZoomRange region = zoomController.getZoom();
                    zoomController.applyZoom(ZoomRange.FULL, ZoomController.ZoomMode.NONE, false);

                    AutoZoomAction action = new AutoZoomAction(controller, region);
                    controller.performAction(action);
                } else {
                    zoomController.zoomToAxisRange(ZoomController.ZoomMode.SINGLE, true);
                }
            }
        });
    }
}
