package bratenia.ccma.document.state;

/** A {@link ChangeEvent} listener that overrides only the callbacks it needs. */
public abstract class ChangeListener2 implements ChangeEvent {
}
