/*
 * Builds a random compound on the current spectral axis and puts it in the window in place of the
 * current one, clearing the selection first.
 */
package bratenia.ccma.customizer.ui.commands.debug;

import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.expr.Expression;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.util.Random;

/**
 * For trying the Compound Builder out (debug mode only): replaces the compound with a new one of a
 * few random clusters of random peaks between 0.5 and 9.5 ppm.
 */
public final class RandomCompoundCommand extends AbstractTask
{
    private final MainWindow window;
    private final Random random;

    public RandomCompoundCommand(final MainWindow window)
    {
        this(window, new Random());
    }

    /**
     * Takes the random source as a parameter, so a seeded one gives the same compound each time.
     */
    RandomCompoundCommand(final MainWindow window, final Random random)
    {
        super(true, false);
        this.window = Preconditions.checkNotNull(window);
        this.random = Preconditions.checkNotNull(random);
    }

    @Override
    public void run()
    {
        super.run();
        final OverlayLinesCustomizer customizer = window.getCustomizer();
        final SpectralAxis axis = customizer.getSpectralAxis();
        // Without a spectral axis there is no frequency or phase to build peaks from, so the run
        // is cancelled.
        if (axis == null)
        {
            setCancelled(true);
            return;
        }
        final Compound compound = new Compound();
        // The suffix runs from 0 to ffff in hex, e.g. "Random ff" for 255.
        compound.setName("Random " + Integer.toHexString(random.nextInt(0x10000)));
        compound.setFrequency(axis.getMagnetFreq());
        // 1 to 5 clusters, each centered in [0.5, 9.5) ppm with 1 to 4 peaks, relying on
        // addCluster to append so that the c-th call makes cluster c.
        final int clusters = 1 + random.nextInt(5);
        for (int c = 0; c < clusters; c++)
        {
            compound.addCluster();
            final double center = 0.5 + 9.0 * random.nextDouble();
            final int peaks = 1 + random.nextInt(4);
            for (int p = 0; p < peaks; p++)
            {
                // Peaks sit 0.01 ppm apart, symmetric about the center: with 4 peaks the offsets
                // are -0.015, -0.005, 0.005 and 0.015.
                final double ppm = center + 0.01 * (p - (peaks - 1) / 2.0);
                final double width = 0.8 + 2.0 * random.nextDouble();
                final double height = 0.2 + 0.8 * random.nextDouble();
                compound.addPeak(c, PhaseUtils.phaseRatioExpression(axis, height, width), Expression.of(ppm),
                    PhaseUtils.phaseExpression(axis, width));
            }
        }
        // The selection is cleared before the swap so it names no cluster of the old compound.
        customizer.setSelection(null, null);
        customizer.setCompound(compound);
        customizer.setModified(true);
    }
}
