package bratenia.ccma.a.c.c.exportgraphwiz;

import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.ui.step.WizardPage;

import com.google.common.base.Preconditions;

import javafx.geometry.Dimension2D;

/**
 * Base of the graph export pages that deal with the image size: the default size is the graph's
 * size on screen, scaled down to fit the limit of the chosen format, and the size the page holds
 * is handed to the request when the user goes on.
 */
abstract class ImageExportStep extends WizardPage {

    private final GraphView graphView;
    private Dimension2D sizeLimit = ExportRequest.ExportFormat.PNG.getSizeConstraint();

    protected ImageExportStep(GraphView graphView, GraphBuildTask wizard, String pageName, String title) {
        super(pageName, wizard, title);
        this.graphView = Preconditions.checkNotNull(graphView);
    }

    protected final GraphView getGraphView() {
        return graphView;
    }

    /** Sets the largest size the chosen format is written at. */
    protected final void applySizeConstraint(Dimension2D limit) {
        sizeLimit = limit;
    }

    /** @return the graph's size on screen, scaled down to the size limit with its proportions kept */
    protected final Dimension2D getDefaultSize() {
        final double width = Math.max(1, Math.round(graphView.getSpectrumView().getWidth()));
        final double height = Math.max(1, Math.round(graphView.getSpectrumView().getHeight()));
        final double scale = Math.min(1, Math.min(sizeLimit.getWidth() / width, sizeLimit.getHeight() / height));
        return new Dimension2D(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
    }

    /** @return the width to height ratio of the graph */
    protected final double getAspectRatio() {
        final Dimension2D size = getDefaultSize();
        return size.getWidth() / size.getHeight();
    }

    protected static double heightForWidth(double width, double aspectRatio) {
        return Math.max(1, Math.round(width / aspectRatio));
    }

    protected static double widthForHeight(double height, double aspectRatio) {
        return Math.max(1, Math.round(height * aspectRatio));
    }

    @Override
    protected void onLeave() {
        applySize();
        super.onLeave();
    }

    /** Hands the size the page holds to the export request. */
    protected abstract void applySize();
}
