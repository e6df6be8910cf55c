package bratenia.ccma.document.state;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.autosave.AutoSaveCache;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.messages.ExceptionReporter;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.document.state.DocumentState.DocumentEvent;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.sidebar.SidebarContext;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.control.ModuleStage;
import bratenia.utils.events.EventBus;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * A base class for {@link SidebarContext}s that autosave a document.
 * Listens for the autosave heartbeat and for document events.
 */
public abstract class AutosaveModule extends SidebarContext {
    /**
     * Change listeners receive fileSelected, fileLoaded and the autosave start and finish
     * callbacks through this bus.
     */
    private final EventBus listeners = new EventBus();
    /**
     * This timer is static, so every module shares one heartbeat, and cancelling it stops autosave
     * for all of them.
     */
    private static final HeartbeatTask autosaveTask = new HeartbeatTask();
    /** The open windows of each module that took a slot in the auto-save cache, at their slot; null where one closed. */
    private static final Map<ModuleId, List<AutosaveModule>> cacheSlots = new EnumMap<>(ModuleId.class);

    /**
     * Long.MAX_VALUE means no pending edit. The subtraction in the heartbeat then comes out
     * negative, so no save is triggered.
     */
    private long lastChangeTime = Long.MAX_VALUE;
    private long firstChangeTime = Long.MAX_VALUE;

    private StateListener documentObserver = null;
    private EventHandler heartbeatHandler = null;

    protected AutosaveModule(ModuleId moduleId) {
        super(moduleId);

        // The listeners are registered through execute rather than inline, so subscription runs on
        // whatever context execute uses instead of during construction.
        execute(this::registerListeners);
    }

    @Override
    public void shutdown() {
        unregisterListeners();

        // The timestamps are reset so that a tick already in flight sees no pending edit and does
        // not save after shutdown.
        firstChangeTime = Long.MAX_VALUE;
        lastChangeTime = Long.MAX_VALUE;
        discardAutosave(); // closed: its document was saved or given up
        synchronized (cacheSlots) {
            Collections.replaceAll(cacheSlots.getOrDefault(getModuleId(), new ArrayList<>()), this, null);
        }

        super.shutdown();
    }

    /**
     * Registers the autosave heartbeat handler and the document listener.
     */
    private void registerListeners() {
        // This runs on the timer thread, not the FX thread, and the assertion checks that.
        heartbeatHandler = (EventHandler<ActionEvent>) e -> {
            FxThreads.assertFxThread(false);

            // Save once edits have paused for 10 seconds or have gone on for 2 minutes.
            boolean cancelled = System.currentTimeMillis() - lastChangeTime > 10000 ||
                                    System.currentTimeMillis() - firstChangeTime > 1000 * 120;
            // Both stamps are cleared before saving, so edits made during the save start a new
            // window instead of being lost.
            if (cancelled) {
                lastChangeTime = Long.MAX_VALUE;
                firstChangeTime = Long.MAX_VALUE;
                autosaveTick();
            }
        };

        autosaveTask.addHandler(heartbeatHandler);

        // Track edits in the document to time the next autosave.
        documentObserver = event -> {
            // Every dirty edit moves lastChangeTime forward, but firstChangeTime only records the
            // start of a burst. This is what enforces the 120 s cap.
            if (DocumentEvent.DOCUMENT_AUTOSAVE_NEEDED.equals(event)) {
                lastChangeTime = System.currentTimeMillis();
                if (firstChangeTime == Long.MAX_VALUE) {
                    firstChangeTime = System.currentTimeMillis();
                }
            } else if (DocumentEvent.DOCUMENT_SAVE_NEEDED.equals(event) && getDocumentState().isDirty()) {
                // Zero makes the 120 s test pass on the next tick. A change in the dirty flag
                // while the document is dirty therefore saves within about one heartbeat of 2 s.
                firstChangeTime = 0;
            } else if (DocumentEvent.DOCUMENT_FILE.equals(event)) {
                notifyFileLoaded(getDocumentState().getFile()); // a file opened, or none: closed
            }
        };
        getDocumentState().subscribe(documentObserver, DocumentEvent.DOCUMENT_AUTOSAVE_NEEDED, DocumentEvent.DOCUMENT_SAVE_NEEDED, DocumentEvent.DOCUMENT_FILE);
    }

    private void unregisterListeners() {
        // The heartbeat handler must be removed, or the shared static timer keeps the module
        // reachable and keeps ticking it.
        autosaveTask.removeHandler(heartbeatHandler);
        getDocumentState().unsubscribe(documentObserver);
    }

    /**
     * Adds an object that will be notified of changes to the document.
     * @param obj the object to be updated on document changes.
     */
    public void addListener(ChangeEvent obj) {
        listeners.subscribe(obj);
    }

    /**
     * Removes an object from being updated on document changes.
     * @param obj the object to be removed from document updates.
     */
    public void unsubscribe(ChangeEvent obj) {
        listeners.unsubscribe(obj);
    }

    public void addObserver(ChangeEvent obj) {
        addListener(obj);
    }

    /** Runs the callback once the module has finished what it is doing now (later on the JavaFX thread). */
    public void notifyListeners(Runnable callback) {
        FxThreads.runLater(callback);
    }

    public void removeListener(ChangeEvent obj) {
        unsubscribe(obj);
    }

    public void removeObserver(ChangeEvent obj) {
        unsubscribe(obj);
    }

    public abstract DocumentState getDocumentState();

    // returns the DocumentView
    public ChartDocument getDocumentViewHost() { return getChartDocument(); }

    /** The same window; the three names default to one another in turn, and a module overrides one. */
    public ChartDocument getChartDocument() { return getDocumentWindow(); }

    public ChartDocument getDocumentWindow() { return getDocumentViewHost(); }

    /**
     *  Runs the autosave task, if one is supplied.
     */
    private void autosaveTick() {
        // A null task counts as success. Only an exception or an unsuccessful task counts as
        // failure.
        boolean fail = false;
        try {
            DocumentSaveTask task = createSaveTask(); // supplied by the user of this class or returns null
            if (task != null) {
                execute(task.asAutosave());
                fail = !task.isSuccessful();
            }
        } catch (Throwable err) {
            fail = true;
            ExceptionReporter.report(err, Thread.currentThread());
        }

        if (fail) {
            Log.log("ERROR: cancelled autosave heartbeat for all modules");
            // One failure cancels the shared timer. A TimerTask cannot be rescheduled, so autosave
            // stays off for every module until restart.
            autosaveTask.cancel();
        }
    }

    /** This window's key in the auto-save cache: its module and the lowest slot no other open window of that module holds. */
    public AutoSaveCache.CacheKey getCacheKey() {
        synchronized (cacheSlots) {
            final List<AutosaveModule> slots = cacheSlots.computeIfAbsent(getModuleId(), id -> new ArrayList<>());
            int slot = slots.indexOf(this);
            if (slot < 0 && (slot = slots.indexOf(null)) >= 0) {
                slots.set(slot, this);
            } else if (slot < 0) {
                slots.add(this);
                slot = slots.size() - 1;
            }
            return new AutoSaveCache.CacheKey(getModuleId(), slot);
        }
    }

    /** Drops this window's auto-saved copy, once its document is saved or closed without saving. */
    public void discardAutosave() {
        AutoSaveCache.remove(getCacheKey());
    }

    /**
     * Create and return the autosave task.
     * @return a DocumentSaveTask to use in an asynchronous call, or null to skip this turn
     */
    protected DocumentSaveTask createSaveTask() {
        return getSaveTask();
    }

    /** The module's save task, or null when it saves nothing. */
    protected DocumentSaveTask getSaveTask() {
        return null;
    }

    /**
     * Fire a notification to any listeners that a file has been selected.
     * @param file a DocumentFile to pass to the client
     */
    protected void notifyFileSelected(DocumentFile file) {
        listeners.dispatch(it -> ((ChangeEvent) it).fileSelected(file));
    }

    /**
     * Fire a notification to any listeners that a file has been loaded.
     * @param file a DocumentFile to pass to the client
     */
    protected void notifyFileLoaded(DocumentFile file) {
        listeners.dispatch(it -> ((ChangeEvent) it).fileLoaded(file));
    }

    /**
     * Fire a notification to any listeners that a document has been opened, with or without a file.
     * @param file the document's file, or null while it has none
     */
    protected void notifyFileOpened(DocumentFile file) {
        listeners.dispatch(it -> ((ChangeEvent) it).documentOpened(file));
    }

    /**
     * Fire a notification to any listeners that a DocumentSaveTask
     * has been kicked off.
     */
    void notifyAutosaveStarted() {
        listeners.dispatch(it -> ((ChangeEvent) it).autosaveStarted());
    }

    /**
     * Fire a notification to any listeners that a DocumentSaveTask
     * has finished.
     */
    void notifyAutosaveFinished() {
        listeners.dispatch(it -> ((ChangeEvent) it).autosaveFinished());
    }

    /**
     * Returns the state of the document for the sidebars.
     * Allows sidebars to compose their behavior based on the document state.
     * @return The state of the current DocumentView.
     */
    @Override
    public SidebarState getSidebarState() {
        return getDocumentState();
    }

    /**
     * Returns the document as a ChangeSource for the sidebars.
     * Delegates a ChangeSource from the state to the sidebars.
     * @return The current ChangeSource for the sidebars.
     */
    @Override
    public ChangeSource getDocumentView() {
        return getDocumentState();
    }

    /**
     * Returns a handle to the current DocumentView for the sidebars.
     * Allows sidebars to manipulate the UI as needed.
     * @return The current DocumentView.
     */
    @Override
    public ModuleStage getViewHandle() {
        return getDocumentViewHost();
    }

    /**
     * Provide autosave signals to all autosaving modules.
     *
     * If autosave is cancelled then subsequently tasks will not be executed until the
     * Platform is restarted.
     */
    private static class HeartbeatTask extends TimerTask {
        private final Timer timer = new Timer(true);

        // TimerTask will call handle from multiple threads, so we make
        // sure this has the appropriate synchronization.
        private Set handlers = Sets.newHashSet();

        public HeartbeatTask() {
            // Only tick when autosave is enabled.
            if (Preferences.isEnabled("platform.autosave")) {
                // The first tick comes after 2 s, then one every 2 s. With the preference off the
                // timer never runs, and handlers are added but never called.
                timer.schedule(this, 2000, 2000);
            }
        }

        /**
         * Add an EventHandler to be signaled on each run.
         * The handle method will be called from the timer thread (usually from
         * within the run method).
         * @param handler the event handler that will be called each tick
         */
        public void addHandler(EventHandler handler) {
            synchronized (this) {
                handlers.add(handler);
            }
        }

        /**
         * Remove the EventHandler from this timer. If it wasn't registered this
         * method does nothing.
         * @param handler the EventHandler to remove.
         */
        public void removeHandler(EventHandler handler) {
            synchronized (this) {
                handlers.remove(handler);
            }
        }

        @Override
        public void run() {
            Set handlerList;
            // Make a quick copy of the set.
            synchronized (this) {
                // The handlers are copied under the lock so they can add or remove themselves
                // during dispatch without a ConcurrentModificationException.
                handlerList = ImmutableSet.copyOf(handlers);
            }
            for (EventHandler handler : (Set<EventHandler>) handlerList) {
                // Handlers get a null event, so they must not read it.
                handler.handle(null);
            }
        }
    }
}
