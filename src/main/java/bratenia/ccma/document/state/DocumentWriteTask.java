package bratenia.ccma.document.state;

import bratenia.utils.events.FxThreads;

import java.nio.file.Path;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Writes a module's document to its file, or to another file that then becomes the document's
 * file, and marks the document saved. Without a target it saves only a modified document that has
 * a file. The module hands in its state, the document it holds, a copy made under the document's
 * lock, and the writer.
 */
public abstract class DocumentWriteTask<S extends DocumentState, T> extends DocumentSaveTask
{
    private final Path target;
    private final Supplier<S> state;
    private final Function<S, T> content;
    private final UnaryOperator<T> copier;
    private final BiPredicate<T, Path> writer;

    /**
     * @param target the file to save to instead of the document's own, or null
     */
    protected DocumentWriteTask(final AutosaveModule module, final Path target, final Supplier<S> state,
        final Function<S, T> content, final UnaryOperator<T> copier, final BiPredicate<T, Path> writer)
    {
        super(module);
        this.target = target;
        this.state = state;
        this.content = content;
        this.copier = copier;
        this.writer = writer;
    }

    public S getState()
    {
        return state.get();
    }

    /** @return the document in the state, or null when there is none */
    public T getContent()
    {
        return content.apply(getState());
    }

    @Override
    protected boolean save()
    {
        final S state = getState();
        final T document = content.apply(state);
        final DocumentState.DocumentFile file = state.getFile();
        final Path path = target != null ? target : file == null ? null : file.getPath();
        if (document == null || path == null)
        {
            return target == null;
        }
        if (target == null && !state.isDirty())
        {
            return true;
        }
        final boolean written = write(path);
        if (written)
        {
            FxThreads.runOnFxThread(() -> {
                if (target != null)
                {
                    state.setFile(new DocumentState.DocumentFile(target, true)); // true: on disk, as the recent list reads it
                }
                state.setDirty(false);
            });
        }
        return written;
    }

    /** Writes a copy of the document, made under its lock, to the path. */
    @Override
    protected boolean write(final Path path)
    {
        final T document = getContent();
        if (document == null)
        {
            return false;
        }
        final T copy;
        synchronized (document)
        {
            copy = copier.apply(document);
        }
        return writer.test(copy, path);
    }
}
