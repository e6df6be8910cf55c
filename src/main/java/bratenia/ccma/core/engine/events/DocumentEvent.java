package bratenia.ccma.core.engine.events;

import com.google.common.base.Preconditions;

/**
 * A change of the document an editor shows: what happened and to which document.
 */
public final class DocumentEvent {

    /** What happened to the document. */
    public enum Kind {
        /** A new, empty document replaced the previous one. */
        CREATED,
        /** A document was read from a file and replaced the previous one. */
        OPENED,
        /** The document was read again from its file. */
        RELOADED,
        /** The document was saved, possibly under a new name. */
        SAVED,
        /** The document was closed. */
        CLOSED
    }

    private final Object source;
    private final Kind kind;

    public DocumentEvent(final Object source, final Kind kind) {
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(kind);
        this.source = source;
        this.kind = kind;
    }

    /** The document (or its editor) the event is about. */
    public Object getSource() {
        return source;
    }

    public Kind getKind() {
        return kind;
    }

    /** Whether the editor now shows a different document than before. */
    public boolean isReplacement() {
        return kind == Kind.CREATED || kind == Kind.OPENED || kind == Kind.RELOADED || kind == Kind.CLOSED;
    }

    @Override
    public String toString() {
        return "DocumentEvent[" + kind + " " + source + "]";
    }
}
