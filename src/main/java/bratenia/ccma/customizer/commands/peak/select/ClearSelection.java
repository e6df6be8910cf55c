/*
 * A task that empties the selection by passing null for both the clusters and the peaks to the
 * window's customizer.
 */
package bratenia.ccma.customizer.commands.peak.select;

import bratenia.ccma.customizer.MainWindow;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Clears the selection of clusters and peaks.
 */
public class ClearSelection extends AbstractTask
{
    private final MainWindow window;

    public ClearSelection(final MainWindow window)
    {
        super(true, false);
        // The window is checked here, so a null fails when the task is built rather than when it
        // runs.
        this.window = Preconditions.checkNotNull(window);
    }

    @Override
    public void run()
    {
        super.run();
        window.getCustomizer().setSelection(null, null);
    }
}
