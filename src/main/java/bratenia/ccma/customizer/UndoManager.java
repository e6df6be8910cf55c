package bratenia.ccma.customizer;

import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.graph.overview.GraphOverview;

/**
 * The graph overview of the Compound Builder. Besides the spectrum it shows the compound line, so
 * it is drawn again whenever the compound's clusters or peaks change.
 */
final class UndoManager extends GraphOverview
{
    private final MainWindow window;
    private final PeakDataAdapter compoundListener;

    UndoManager(final MainWindow window)
    {
        super(window);
        this.window = window;
        compoundListener = new PeakDataAdapter()
        {
            @Override
            public void compoundChanged()
            {
                requestRender(false);
            }

            @Override
            public void onCompoundReset()
            {
                requestRender(false);
            }
        };
        window.getCustomizer().getOverlay().addListener(false, compoundListener);
    }

    @Override
    public void dispose()
    {
        window.getCustomizer().getOverlay().removeListener(compoundListener);
        super.dispose();
    }
}
