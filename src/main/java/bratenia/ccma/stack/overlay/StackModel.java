/*
 * Keeps a per-overlay offset, its weight, that stacks overlays above one another: a total amount
 * is split evenly over the overlays in their sorted order, so the first gets amount/n and the last
 * the whole amount. A listener on the overlay model adds or drops a weight whenever an overlay
 * comes or goes, then spreads the amount again. setAmount and redistribute report each changed
 * weight and then the new amount to AmountListeners, and both notifications require the FX thread.
 */
package bratenia.ccma.stack.overlay;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.overlay.Overlay;
import bratenia.ccma.overlay.OverlayListener;
import bratenia.ccma.overlay.OverlayModel;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class StackModel implements Iterable<Overlay>
{
    private final OverlayModel overlays;

    /**
     * Holds an entry for each overlay the listener has seen added and not yet removed; getWeight
     * rejects any overlay without one.
     */
    private final Map<Overlay, Double> weights = Maps.newHashMap();
    private double amount = 0;

    private final Set<AmountListener> listeners = Sets.newHashSet();
    private OverlayListener overlayListener;

    public StackModel(OverlayModel overlayModel)
    {
        assert weights != null;

        this.overlays = overlayModel;

        overlayListener = new OverlayListener()
        {
            @Override
            public void overlayAdded(Overlay overlay, String name, SpectralAxis axis, Path path)
            {
                // The zero entry must exist before redistribute runs, since setWeight reads the
                // old weight through getWeight, which rejects unknown overlays.
                weights.put(overlay, 0.0);
                redistribute();
            }

            @Override
            public void overlayRemoved(Overlay overlay)
            {
                weights.remove(overlay);
                // With no overlays left the total drops to zero, which fires amountChanged only if
                // it was not zero already.
                if (weights.isEmpty())
                {
                    setAmount(0.0);
                }
                else
                {
                    redistribute();
                }
            }
        };

        overlays.addOverlayListener(overlayListener);
    }


    public final SortedSet<Overlay> getOverlays()
    {
        return overlays.getSortedOverlays();
    }


    public final void setAmount(double amount)
    {
        // Only finite, non-negative totals are accepted; anything else throws
        // IllegalArgumentException.
        Preconditions.checkArgument(amount >= 0 && !Double.isInfinite(amount) && !Double.isNaN(amount));

        if (this.amount != amount)
        {
            this.amount = amount;

            // Weights are updated first, so listeners get every weightChanged before the single
            // amountChanged.
            redistribute();

            fireAmountChanged(this.amount);
        }
    }


    /**
     * Gets the total amount by which the stacked overlays are offset.
     */
    public final double getAmount()
    {
        return amount;
    }


    private void setWeight(Overlay overlay, double weight)
    {
        // A null overlay or an unchanged weight fires nothing.
        if (overlay != null && getWeight(overlay) != weight)
        {
            weights.put(overlay, weight);

            fireWeightChanged(overlay, weight);
        }
    }


    /** The offset of the given overlay: its weight. */
    public final double getAmount(Overlay overlay)
    {
        return getWeight(overlay);
    }


    public final double getWeight(Overlay overlay)
    {
        Preconditions.checkArgument(overlay != null && weights.containsKey(overlay));

        return weights.get(overlay);
    }


    private void redistribute()
    {
        SortedSet<Overlay> overlays = getOverlays();
        // A zero total, or no overlays, sets every weight back to zero.
        if (amount <= 0 || overlays.isEmpty())
        {
            Double weight = 0.0;
            for (Overlay overlay : overlays)
            {
                setWeight(overlay, weight);
            }
        }
        else
        {
            // Weights rise by equal steps: an amount of 30 over three overlays gives 10, 20 and 30
            // in sorted order.
            double increment = amount / overlays.size(), weight = increment;
            for (Overlay overlay : overlays)
            {
                setWeight(overlay, weight);

                weight += increment;
            }
        }
    }


    public final void addListener(AmountListener listener)
    {
        if (listener != null)
        {
            listeners.add(listener);
        }
    }


    public final void removeListener(AmountListener listener)
    {
        if (listener != null)
        {
            listeners.remove(listener);
        }
    }


    private void fireAmountChanged(double amount)
    {
        FxThreads.checkThread(true);

        assert amount >= 0;

        for (AmountListener listener : listeners)
        {
            listener.amountChanged(amount);
        }
    }


    private void fireWeightChanged(Overlay overlay, double weight)
    {
        FxThreads.checkThread(true);

        for (AmountListener listener : listeners)
        {
            listener.weightChanged(overlay, weight);
        }
    }


    @Override
    public final Iterator<Overlay> iterator()
    {
        // Iterates in the hash map's order, not the sorted order that redistribute uses.
        return weights.keySet().iterator();
    }
}
