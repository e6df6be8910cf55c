package bratenia.ccma.ui.step;

/**
 * Listens to a {@link WizardState}: the current step, the busy state, and the pages and path.
 */
public interface StepListener {

    /** The current step changed; oldPage is null for the first step. */
    default void onStepChanged(String oldPage, String newPage) { }

    default void onBusyChanged() { }

    default void onPageAdded() { }

    default void onPageRemoved() { }

    /** A step was enabled or disabled, so the path through the wizard changed. */
    default void onPathChanged() { }
}
