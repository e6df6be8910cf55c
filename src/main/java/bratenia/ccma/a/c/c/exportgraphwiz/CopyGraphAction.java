/*
 * A task that renders the graph view's spectrum, with its selection, to an image and puts the
 * image on the system clipboard. This replaces whatever content the clipboard held.
 */
package bratenia.ccma.a.c.c.exportgraphwiz;

import bratenia.ccma.graph.view.GraphView;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * Copies a picture of the graph, as currently shown with its selection, to the system clipboard.
 */
public final class CopyGraphAction extends AbstractTask {
    private final GraphView context;

    public CopyGraphAction(final GraphView context) {
        super(true, false);
        // Guava rejects a null view here with IllegalArgumentException, so the failure happens at
        // construction rather than later in run.
        Preconditions.checkArgument(context != null);
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        // The capture and the clipboard access below use JavaFX objects, so this call asserts the
        // JavaFX thread first.
        FxThreads.assertFxThread(true);
        final WritableImage image = context.getSpectrumView().captureImage(null, null, null, null, true, null);
        final ClipboardContent content = new ClipboardContent();
        content.putImage(image);
        Clipboard.getSystemClipboard().setContent(content);
    }
}
