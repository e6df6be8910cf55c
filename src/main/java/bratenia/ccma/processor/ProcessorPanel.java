/*
 * Status bar for the processor window, built on the graph status bar and tied to the given
 * controller.
 */
package bratenia.ccma.processor;

import bratenia.ccma.graph.view.GraphStatusBar;

import com.google.common.base.Preconditions;

/** Status bar UI. */
final class ProcessorPanel extends GraphStatusBar {

	ProcessorPanel(ProcessorController controller) {
		super(controller);
		Preconditions.checkNotNull(controller);
	}
	
    @Override
    public void dispose() {
        super.dispose();
    }
}
