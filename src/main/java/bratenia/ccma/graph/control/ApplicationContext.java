package bratenia.ccma.graph.control;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.ActivationRunner;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.core.module.status.BaseStatusBar;
import bratenia.ccma.document.state.DocumentPaneBase;
import bratenia.ccma.document.state.DocumentSaveTask;
import bratenia.ccma.filechooser.UserDirectories;
import bratenia.ccma.messages.ExceptionReporter;
import bratenia.ccma.client.graph.control.TableOwner;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.notify.SceneListener;
import bratenia.utils.notify.SceneSource;
import bratenia.utils.task.AbstractTask;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.util.concurrent.Futures;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.beans.value.ChangeListener;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * A running module: its window, its model, the tasks it runs in order and what it is busy with.
 * <p>
 * The modules name some roles differently (the window is the "stage", "view handle" or "module
 * stage"; the model the "change source", "document view" or "model"; opening a document
 * "activate", "open", "open document" or "launch"; closing "exit", "request close", "quit" or
 * "close"; releasing "dispose" or "shutdown"). Each such name defaults to the next one of its role,
 * in a ring, so a module overrides any one of them and the others follow; opening and closing fall
 * back to showing and closing the window when a module overrides none.
 */
public abstract class ApplicationContext implements Module, SceneSource, TableOwner {
    private final ModuleId moduleId;
    private final Activity activity = new Activity();
    private ExecutorService queue = null;
    private final List<SceneListener> sceneListeners = new CopyOnWriteArrayList<>();
    private final ChangeListener<Scene> sceneTracker = (o, oldScene, newScene) -> fireSceneChanged(newScene);
    private Stage trackedStage = null;
    private int ringDepth = 0;
    /** A ring went round to a module's own close (e.g. its exit action); its exit command, a task, then closes plainly. */
    private boolean closePending = false;
    private UserDirectories userDirectories = UserDirectories.getInstance();

    protected ApplicationContext(ModuleId moduleId) {
        this.moduleId = moduleId;
    }

    /** Finishes setting up on the JavaFX thread once the module is built: follows its window's scene. */
    public void initialize() {
        FxThreads.checkFxThread(true);
        Stage stage = getStage();
        if (trackedStage == null && stage != null) {
            trackedStage = stage;
            stage.sceneProperty().addListener(sceneTracker);
            stage.focusedProperty().addListener((o, was, focused) -> {
                if (focused)
                    activate();
            });
            // Closing the window asks the module to close, so that it can save or refuse first.
            stage.setOnCloseRequest(e -> {
                e.consume();
                exit();
            });
        }
        onStart();
    }

    /** Called at the end of {@link #initialize()}, on the JavaFX thread; modules apply their preferences here. */
    protected void onStart() {
        FxThreads.checkFxThread(true);
    }

    /** The thread running a queued task right now, if any. */
    private volatile Thread taskThread;
    /** Tasks for the worker given by a task on the JavaFX thread; the worker runs them once it returns. */
    private final List<Runnable> deferred = new CopyOnWriteArrayList<>();

    private synchronized ExecutorService queue() {
        if (queue == null) {
            String name = "module-" + (moduleId == null ? "none" : moduleId.name().toLowerCase());
            queue = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            });
        }
        return queue;
    }

    /** What the module is busy with; while anything runs the window shows the wait cursor. */
    public final class Activity {
        private final Multiset<String> running = HashMultiset.create();

        public void start(String what) {
            boolean first;
            synchronized (this) {
                first = running.isEmpty();
                running.add(what);
            }
            if (first)
                FxThreads.runOnFxThread(() -> setCursor(Cursor.WAIT));
        }

        public void stop(String what) {
            boolean last;
            synchronized (this) {
                last = running.remove(what) && running.isEmpty();
            }
            if (last)
                FxThreads.runOnFxThread(() -> setCursor(null));
        }

        public void startTask(String what) { start(what); }
        public void endTask(String what) { stop(what); }

        public synchronized boolean isBusy() { return !running.isEmpty(); }
    }

    private void setCursor(Cursor cursor) {
        Stage stage = getStage();
        if (stage != null && stage.getScene() != null)
            stage.getScene().setCursor(cursor);
    }

    public Activity getActivity() { return activity; }
    public Activity getTaskMonitor() { return activity; }

    // ---- identity

    @Override
    public ModuleId getDescriptor() { return moduleId; }
    public ModuleId getModule() { return moduleId; }
    public ModuleId getModuleId() { return moduleId; }
    public ModuleId getProduct() { return moduleId; }

    // ---- the window (ring: getStage -> getViewHandle -> getModuleStage -> getStage)

    public ModuleStage getStage() { return getViewHandle(); }
    public ModuleStage getViewHandle() { return getModuleStage(); }
    public ModuleStage getModuleStage() { return getStage(); }

    @Override
    public Stage getWindow() { return getStage(); }
    public ModuleStage getMainStage() { return getStage(); }
    public ModuleStage getDialogStage() { return getStage(); }
    public ModuleStage getView() { return getStage(); }
    public ModuleStage getOwner() { return getStage(); }

    // ---- the status bar (ring: getStatusBar -> getHistory -> getStatusBar)

    public BaseStatusBar getStatusBar() { return getHistory(); }
    public BaseStatusBar getHistory() { return getStatusBar(); }

    // ---- the model (ring: getChangeSource -> getDocumentView -> getModel -> getChangeSource)

    public ChangeSource getChangeSource() { return getDocumentView(); }
    public ChangeSource getDocumentView() { return getModel(); }
    public ChangeSource getModel() { return getChangeSource(); }

    /** The model whose user input can be switched off. */
    public ChangeSource getInputControl() { return getChangeSource(); }

    // ---- opening (ring: activate -> open -> openDocument -> launch -> activate)

    @Override
    public void activate(DocumentBase document) { ringStep(() -> open(document), () -> showStage()); }
    public void open(DocumentBase document) { ringStep(() -> openDocument(document), () -> showStage()); }
    public void openDocument(DocumentBase document) { ringStep(() -> launch(document), () -> showStage()); }
    public void launch(DocumentBase document) { ringStep(() -> activate(document), () -> showStage()); }

    /** Called when the module's window gains the focus. */
    protected void activate() {
        Stage stage = getStage();
        if (stage != null && stage.getScene() != null && stage.getScene().getFocusOwner() == null)
            stage.getScene().getRoot().requestFocus();
    }

    /** Runs an activation (licence) flow for this module. */
    public void activate(ActivationRunner activator) {
        enqueue(activator);
    }

    // ---- closing (ring: exit -> requestClose -> quit -> close -> exit)

    @Override
    public void exit() { closeStep(this::requestClose); }
    public void requestClose() { closeStep(this::quit); }
    public void quit() { closeStep(this::close); }
    public void close() { closeStep(this::exit); }

    private void closeStep(Runnable next) {
        if (ringDepth == 0 && closePending && Thread.currentThread() == taskThread) {
            closePending = false;
            closeStage();
            return;
        }
        closePending |= ringDepth == 0;
        ringStep(next, this::closeStage);
    }

    /**
     * Goes on to the next name of a role; once the ring came round without a module's own
     * version, the role's plain behaviour runs instead.
     */
    private void ringStep(Runnable next, Runnable plain) {
        if (ringDepth >= 4) {
            plain.run();
            return;
        }
        ringDepth++;
        try {
            next.run();
        } finally {
            ringDepth--;
        }
    }

    private void showStage() {
        Stage stage = getStage();
        if (stage != null) {
            stage.show();
            stage.toFront();
        }
    }

    private void closeStage() {
        // A modified document is first offered for saving; cancelling keeps the module open.
        AbstractTask closing = createCloseCommand();
        if (closing != null) {
            closing.run();
            if (closing.isCancelled())
                return;
        }
        Stage stage = getStage();
        if (stage != null)
            stage.hide();
        dispose();
    }

    /** The command that closes the module's document, offering first to save it when modified; null when the module keeps none. */
    public AbstractTask createCloseCommand() {
        return null;
    }

    // ---- releasing (ring: dispose -> shutdown -> dispose; both end in release())

    @Override
    public void dispose() { shutdown(); }
    public void shutdown() { release(); }

    /** Stops the task queue and tells the module registry that this module is gone. */
    private void release() {
        synchronized (this) {
            if (queue != null)
                queue.shutdown();
        }
        if (trackedStage != null)
            trackedStage.sceneProperty().removeListener(sceneTracker);
        sceneListeners.clear();
        ActivationDialogs.getInstance().moduleClosed(this);
    }

    // ---- tasks

    /**
     * Runs the task after the tasks queued before it: an AbstractTask meant for a worker thread, or
     * a request to open a document (which reads a file), on the queue's thread, any other task on
     * the JavaFX thread (so one given while the module is being built runs once it is built).
     * A save task given on another thread (the autosave heartbeat, which reads its outcome right
     * after) returns once it has run.
     */
    public void execute(Runnable task) {
        Future<?> queued = submit(task, task instanceof AbstractTask ? ((AbstractTask) task).isFxTask() : !(task instanceof DocumentPaneBase));
        if (queued != null && task instanceof DocumentSaveTask && !FxThreads.isFxThread())
            Futures.getUnchecked(queued);
    }

    /** Queues the task; queued tasks run one after another, those meant for the JavaFX thread there. */
    public void enqueue(Runnable task) {
        submit(task, task instanceof AbstractTask && ((AbstractTask) task).isFxTask());
    }

    private Future<?> submit(Runnable task, boolean onFx) {
        // A task given by a queued task while it runs is part of it: it runs at once, or, given on
        // the JavaFX thread for a worker, on the worker as soon as the task on the JavaFX thread returns.
        if (Thread.currentThread() == taskThread) {
            if (onFx && !FxThreads.isFxThread())
                runOnFx(task);
            else if (!onFx && FxThreads.isFxThread())
                deferred.add(task);
            else
                run(task);
            return null;
        }
        ExecutorService tasks = queue();
        if (tasks.isShutdown()) {
            Log.log("WARNING: " + moduleId + " is closed; task dropped: " + task);
            return null;
        }
        return tasks.submit(() -> {
            if (onFx)
                runOnFx(task);
            else
                run(task);
        });
    }

    private void runOnFx(Runnable task) {
        FxThreads.runAndWait(() -> run(task));
        while (!deferred.isEmpty())
            run(deferred.remove(0));
    }

    private void run(Runnable task) {
        Thread outer = taskThread;
        taskThread = Thread.currentThread();
        try {
            task.run();
        } catch (Throwable t) {
            Log.logWithCause("Task failed in " + moduleId + ": " + task, t);
            ExceptionReporter.report(t, Thread.currentThread());
        } finally {
            taskThread = outer;
        }
    }

    /** Same as {@link #execute(Runnable)}. */
    public void submit(Runnable task) { execute(task); }

    /** Runs the callback on the JavaFX thread once the tasks queued before it are done. */
    public void whenReady(Runnable callback) { execute(callback); }

    public void submitTask(Runnable task) { enqueue(task); }
    public void runTask(Runnable task) { enqueue(task); }

    // ---- where the module's file dialogs start

    public UserDirectories getUserDirectories() { return userDirectories; }

    public void setUserDirectories(UserDirectories directories) { userDirectories = directories; }
    public void setDocumentDirectory(UserDirectories directories) { setUserDirectories(directories); }
    public void setDirectories(UserDirectories directories) { setUserDirectories(directories); }

    // ---- scene of the window

    @Override
    public Scene getScene() {
        Stage stage = getStage();
        return stage == null ? null : stage.getScene();
    }

    @Override
    public void addListener(SceneListener listener) {
        sceneListeners.add(listener);
    }

    @Override
    public void removeListener(SceneListener listener) {
        sceneListeners.remove(listener);
    }

    private void fireSceneChanged(Scene scene) {
        for (SceneListener listener : sceneListeners)
            listener.sceneChanged(scene);
    }

    public SceneSource getSceneSource() { return this; }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + moduleId + "]"; }
}
