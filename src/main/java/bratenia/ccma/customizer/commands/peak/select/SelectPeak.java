/*
 * Replaces the selection with a single peak and no clusters. It does not look at the compound, so
 * unlike the SelectionTask subclasses it never cancels itself.
 */
package bratenia.ccma.customizer.commands.peak.select;

import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.customizer.MainWindow;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

/**
 * Selects one peak, replacing the selection.
 */
public class SelectPeak extends AbstractTask
{
    private final MainWindow window;
    private final ClusterIndex peak;

    public SelectPeak(final MainWindow window, final ClusterIndex peak)
    {
        super(true, false);
        this.window = Preconditions.checkNotNull(window);
        this.peak = Preconditions.checkNotNull(peak);
    }

    @Override
    public void run()
    {
        super.run();
        // Passing null for the clusters clears the cluster selection, so only this peak stays
        // selected.
        window.getCustomizer().setSelection(null, ImmutableSet.of(peak));
    }
}
