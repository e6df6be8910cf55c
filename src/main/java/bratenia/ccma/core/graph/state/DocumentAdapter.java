package bratenia.ccma.core.graph.state;

/** A {@link DocumentListener} that overrides only the callbacks it needs. */
public abstract class DocumentAdapter implements DocumentListener {
}
