package bratenia.ccma.ui.step;

/**
 * A step listener that overrides only the callbacks it needs.
 */
public abstract class StepAdapter implements StepListener {
}
