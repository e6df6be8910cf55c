package bratenia.ccma.ui.step;

/**
 * A page listener that overrides only the callbacks it needs.
 */
public abstract class ChangeListener2 implements Refreshable {
}
