package bratenia.ccma.ui.step;

import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.log.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.PathMatcher;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * A wizard step that walks the chosen files and folders off the FX thread behind a cancellable
 * progress window and collects the files the matcher accepts. When it is done, the page is told on
 * the FX thread through one of the completion hooks.
 */
public abstract class ScanTask extends WizardStep {

    private final Path[] sourcePaths;
    private final PathMatcher matcher;
    private final Set<Path> found = Collections.synchronizedSet(new TreeSet<>());

    protected ScanTask(WizardPage page, Path[] sourcePaths, PathMatcher matcher) {
        super(page, DelayedWindow.CloseMode.CANCEL, false, false);
        this.sourcePaths = sourcePaths == null ? new Path[0] : sourcePaths.clone();
        this.matcher = matcher;
    }

    @Override
    protected void prepare() {
        final CancelToken token = getCurrentTask().getCancelToken();
        for (Path source : sourcePaths) {
            if (token.isCancelRequested()) {
                break;
            }
            try {
                if (Files.isDirectory(source)) {
                    Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                            if (token.isCancelRequested()) {
                                return FileVisitResult.TERMINATE;
                            }
                            accept(file);
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFileFailed(Path file, IOException exc) {
                            Log.log(exc);
                            return token.isCancelRequested() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                            if (exc != null) {
                                Log.log(exc);
                            }
                            return token.isCancelRequested() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                        }
                    });
                } else {
                    accept(source);
                }
            } catch (IOException | UncheckedIOException e) {
                Log.log(e);
            }
        }
        if (token.isCancelRequested()) {
            setCancelled(true);
        }
        visit(getFoundFiles());
    }

    private void accept(Path file) {
        if (Files.isRegularFile(file) && (matcher == null || matcher.matches(file))) {
            found.add(file);
        }
    }

    /** Called off the FX thread with the files found; subclasses may sort them further. */
    protected void visit(Set visited) {
        Log.log("Scan found " + visited.size() + " file(s)");
    }

    @Override
    protected void complete() {
        done();
    }

    /** Completion hooks on the FX thread: a subclass overrides the one it knows. */
    protected void done() {
        onScanFinished();
    }

    protected void onScanFinished() {
        applySelection();
    }

    protected void applySelection() {
        onSucceeded();
    }

    protected void onSucceeded() {
        Log.log((isCancelled() ? "Scan cancelled after " : "Scan finished with ") + found.size() + " file(s)");
    }

    @Override
    protected String getStepId() {
        return getScanningMessage();
    }

    /** The progress window text: a subclass overrides the one it knows. */
    protected String getScanningMessage() {
        return getProgressMessage();
    }

    protected String getProgressMessage() {
        return getDelayText();
    }

    protected String getDelayText() {
        return getPage().getTitle();
    }

    public final Path[] getSourcePaths() {
        return sourcePaths.clone();
    }

    /** @return the files found, in path order */
    public final Set<Path> getFoundFiles() {
        synchronized (found) {
            return new TreeSet<>(found);
        }
    }

    public final Set<Path> getResult() {
        return getFoundFiles();
    }

    /** @return whether the scan was cancelled before it went through all files */
    public final boolean wasCancelled() {
        return isCancelled();
    }

    /** @return whether the scan ended without a result (it was cancelled or it failed) */
    public final boolean isFailed() {
        return wasCancelled();
    }

    /** Same as {@link #wasCancelled()}. */
    public final boolean wasAborted() {
        return wasCancelled();
    }

    /** @return the progress of the running scan */
    protected final Progress getProgress() {
        return new Progress(getCurrentTask());
    }

    /** The progress window of a running scan, seen through its cancel token. */
    public static final class Progress {
        private final DelayedWindow window;

        Progress(DelayedWindow window) {
            this.window = window;
        }

        public CancelToken getCancelToken() {
            return window.getCancelToken();
        }
    }
}
