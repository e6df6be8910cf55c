package bratenia.ccma.customizer.commands.peak.select;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Changes the selection of clusters and peaks of the Compound Builder's compound; cancelled when
 * there is no compound or nothing to select.
 */
public abstract class SelectionTask extends AbstractTask
{
    private final MainWindow window;

    protected SelectionTask(final MainWindow window)
    {
        super(true, false);
        this.window = Preconditions.checkNotNull(window);
    }

    /** Sets the selection; false when there is nothing to select. */
    protected abstract boolean select(OverlayLinesCustomizer customizer, Compound compound);

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesCustomizer customizer = window.getCustomizer();
        final Compound compound = customizer.getCompound();
        if (compound == null || !select(customizer, compound))
        {
            setCancelled(true);
        }
    }
}
