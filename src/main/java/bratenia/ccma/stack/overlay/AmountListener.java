package bratenia.ccma.stack.overlay;

import bratenia.ccma.overlay.Overlay;

/**
 * Hears the stacking amount of a {@link StackModel} and the resulting per-overlay weights change.
 * Listeners override either the amountChanged/weightChanged or the onAmountChanged form.
 */
public interface AmountListener {
    default void amountChanged(double amount) {
        onAmountChanged(amount);
    }

    default void weightChanged(Overlay overlay, double weight) {
        onAmountChanged(overlay, weight);
    }

    default void onAmountChanged(double amount) {
    }

    default void onAmountChanged(Overlay overlay, double amount) {
    }
}
