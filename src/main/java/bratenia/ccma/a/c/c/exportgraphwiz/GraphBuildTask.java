package bratenia.ccma.a.c.c.exportgraphwiz;

import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.step.Wizard;

import javafx.geometry.Dimension2D;

/**
 * The graph export wizard: pick the format, the image size and the file. Its result is the
 * {@link ExportRequest} the graph is then written by, or null when the user cancels.
 */
public final class GraphBuildTask extends Wizard {

    public GraphBuildTask(GraphView context) {
        super(new ExportRequest(new Dimension2D(Math.max(1, context.getSpectrumView().getWidth()),
                Math.max(1, context.getSpectrumView().getHeight()))),
            CommonMessages.exportGraphWizardTitle$, true, context.getChartDocument());
        addPage(new ChooseFormatStep(this));
        addPage(new ChooseImageSizeStep(context, this));
        addPage(new ChooseFileStep(context, this));
    }

    /** Shows the wizard and waits for it. */
    public ExportRequest execute() {
        return (ExportRequest) showAndGetResult();
    }
}
