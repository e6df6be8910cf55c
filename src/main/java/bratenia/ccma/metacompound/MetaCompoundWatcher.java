/*
 * Watches the directory named by the refcards override-location preference and reloads the user
 * metacompounds when relevant files there change. start registers a preference listener, builds a
 * WatchThread, starts it and blocks until a refresh finishes. WatchThread turns file events into
 * scheduleRefresh calls. scheduleRefresh keeps one shared deadline and reload flag and launches a
 * RefreshThread, which waits for the deadline and then either reloads the compounds or calls
 * restart to rebuild the watcher. The deadline, reload flag, thread references and stopped flag
 * change only under the class monitor, while refreshDone is guarded by lock.
 */
package bratenia.ccma.metacompound;

import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.filechooser.FileType;
import bratenia.utils.Platform2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.files.FileUtils;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.log.Log;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Monitors for external changes in refcards
 * Restarts MetaCompound registry on observed changes
 * Restarts watching on changes to the location
 * This class just wraps a singleton
 */
class MetaCompoundWatcher
{
    /**
     * Epoch milliseconds after which the pending refresh fires; -1 means no RefreshThread is
     * counting down, so the next scheduleRefresh starts one.
     */
    private static long pendingDeadline = -1;
    /**
     * Written by every scheduleRefresh call; if it is true when the deadline passes, the
     * RefreshThread restarts the watcher instead of reloading the compounds.
     */
    private static boolean pendingReload = false;
    /**
     * The current watcher; startWatching creates one only while this is null, and closeWatcher
     * clears it only when it still points at the closing thread.
     */
    private static WatchThread watchThread = null;
    /**
     * The most recently started refresh thread, kept so its debouncer can be cancelled when a
     * newer thread replaces it or the watcher restarts.
     */
    private static RefreshThread refreshThread = null;
    /**
     * Once stop sets this it is never cleared, so startWatching builds no further watcher after a
     * stop.
     */
    private static boolean stopped = false;
    /**
     * Guards refreshDone so start can wait for the first refresh that follows a start.
     */
    private static Object lock = new Object();
    /**
     * Set by RefreshThread after each reload and cleared by start once it has seen it.
     */
    private static boolean refreshDone = false;

    /**
     * The preference listener; each change to the override location runs restart on a separate
     * named thread rather than on the thread that delivers the preference event.
     */
    private static PreferenceListener restartThread;

    /**
     * Not instantiable; all state is static.
     */
    private MetaCompoundWatcher()
    { }

    /**
     * Starts the watcher
     */
    static void start()
    {
        FxThreads.setEnabled(false);

        // Listen for changes to prefs
        if (restartThread == null)
        {
            // Created only once, so repeated start calls do not register duplicate listeners.
            restartThread = event -> new NamedThread("MCWatcherRestartThread", MetaCompoundWatcher::restart).start();
            Preferences.addListener(restartThread, "platform.refcards.override.location");
        }

        // Start watching
        boolean started;
        synchronized (MetaCompoundWatcher.class)
        {
            if (watchThread != null)
            {
                // Runs on the caller's thread: if the root directory has gone or been replaced,
                // the watcher is closed and watchThread cleared, which lets startWatching below
                // build a fresh one.
                watchThread.checkMainKey();
            }
            started = startWatching();
        }
        // The wait holds only lock, not the class monitor, because RefreshThread takes the class
        // monitor to check its deadline and could otherwise never reach the refresh that ends this
        // wait.
        if (started)
        {
            synchronized (lock)
            {
                // Cleared before the thread starts so that a refresh completed by an earlier
                // watcher cannot end this wait.
                refreshDone = false;
                // Started while lock is held, so the RefreshThread's notifyAll cannot happen until
                // wait has released lock.
                watchThread.start();
                while (!refreshDone)
                {
                    try
                    {
                        // Interrupts are ignored, so start only returns once a refresh has
                        // completed.
                        lock.wait();
                    }
                    catch (InterruptedException ex)
                    {
                        // NOP
                    }
                }
                // Cleared so that a later start call waits for its own refresh.
                refreshDone = false;
            }
        }
    }

    /**
     * Start this when we have a valid directory
     *
     * @return True iff we created a watchThread but didn't start it.
     */
    private static synchronized boolean startWatching()
    {
        // Read on every call, so a restart picks up a new location; if the directory does not
        // exist, result stays false and nothing is watched until a later start or restart.
        Path watchPath = Paths.get(Preferences.getString("platform.refcards.override.location"));
        boolean result = false;
        if (!stopped && Files.exists(watchPath) && watchThread == null)
        {
            try
            {
                watchThread = new WatchThread(watchPath);
                result = true;
            }
            catch (IOException ex)
            {
                // A failure in toRealPath, in creating the watch service or in registering the
                // tree stops the watcher permanently before the error is rethrown.
                watchThread = null;
                Log.logWithCause("WARNING: error encountered starting MetaCompoundWatcher:", ex);
                stop();
                throw new RuntimeException(ex);
            }
        }
        return result;
    }

    /**
     * Shuts down the watcher
     * and starts watching the current location again
     */
    private static void restart()
    {
        boolean started;
        synchronized (MetaCompoundWatcher.class)
        {
            // Cancels the pending refresh's token and closes the old service, which ends the old
            // WatchThread's poll and clears watchThread, so startWatching can replace it.
            if (watchThread != null)
            {
                if (refreshThread != null)
                {
                    refreshThread.debouncer.cancel();
                }
                watchThread.closeWatcher();
            }

            started = startWatching();
        }
        if (started)
        {
            // Unlike start, restart does not wait for the new watcher's first refresh.
            watchThread.start();
        }
    }

    /**
     * Sets a timer.
     * On expiry, refreshes the user compounds, or restarts the watcher if a reload is pending.
     * @param reload     restart the watcher instead of merely refreshing
     * @param immediate  expire right away instead of after one second
     */
    private static synchronized void scheduleRefresh(boolean reload, boolean immediate)
    {
        // While a RefreshThread is counting down, only the deadline and flag are overwritten, so a
        // burst of events yields one refresh. An event at t=0 sets the deadline to 1000, another
        // at t=600 moves it to 1600, and the single thread fires after 1600.
        boolean pending = pendingDeadline > 0;
        pendingDeadline = immediate ? System.currentTimeMillis() : System.currentTimeMillis() + 1000; // 1 sec
        // Overwrites any earlier request, so a later call with false clears a pending reload;
        // WatchThread reads pendingReload back before each batch so that a pending reload is
        // carried forward.
        pendingReload = reload;

        if (!pending)
        {
            if (refreshThread != null)
            {
                // Cancels the token that was handed to the previous thread's reloadUserCompounds
                // call.
                refreshThread.debouncer.cancel();
            }
            refreshThread = new RefreshThread();
            refreshThread.start();
        }
    }

    /**
     * Stops the watcher, restart, etc.
     */
    static synchronized void stop()
    {
        // Takes effect once: it removes the listener, closes the watcher, and sets stopped so
        // startWatching builds no new one.
        if (!stopped)
        {
            Preferences.removeListener(restartThread);
            if (watchThread != null)
            {
                watchThread.closeWatcher();
            }
            stopped = true;
        }
    }

    /**
     * Watches the refcards location on a separate thread
     */
    private static class WatchThread extends NamedThread
    {
        /**
         * Resolved through toRealPath, so symbolic links in the configured location are followed
         * once here.
         */
        private final Path watchedPath; // The root of the watched directory
        /**
         * checkMainKey compares this against a fresh registration of the root to detect that the
         * root was replaced.
         */
        private WatchKey mainKey; // The key for the root watched directory
        /**
         * Empty unless the FILE_TREE modifier is in use; checkMainKey and later directory walks
         * register with the same modifiers.
         */
        private WatchEvent.Modifier[] modifiers = new WatchEvent.Modifier[0]; // Theses are not static fields!
        private static final WatchEvent.Kind[] watchKinds = new WatchEvent.Kind[]
                {
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE,
                        StandardWatchEventKinds.ENTRY_MODIFY,
                };

        private final WatchService watchService;
        /**
         * Keys still valid; run loops while any remain, and a key whose reset fails is removed.
         */
        private final Set watchedKeys = Collections.synchronizedSet(new HashSet()); // Of each watched directory
        /**
         * The first registerDirectory call, made by the constructor, decides this on every path
         * that returns, so it is set before run unboxes it.
         */
        private Boolean useFileTree = null; // Null means we haven't decided yet

        private WatchThread(Path path) throws IOException
        {
            super("MCWatcherWatchThread");
            setDaemon(true);
            watchedPath = path.toRealPath();
            watchService = FileSystems.getDefault().newWatchService();
            try
            {
                registerDirectory(watchedPath);
            }
            catch (RuntimeException ex)
            {
                // Closing here keeps a failed construction from leaving an open watch service.
                watchService.close();
                throw ex;
            }
        }

        @Override
        public void run()
        {
            try
            {
                // The first refresh runs at once, which releases the wait in start.
                scheduleRefresh(false, true);
                while (!watchedKeys.isEmpty())
                {
                    WatchKey key;
                    try
                    {
                        // The 30-second timeout lets checkMainKey run even when no events arrive,
                        // so a deleted root is noticed.
                        key = watchService.poll(30, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException interrupted)
                    {
                        // An interrupt ends the thread without closing the service.
                        return;
                    }
                    catch (ClosedWatchServiceException closed)
                    {
                        // Reached when restart or stop has closed the service through
                        // closeWatcher.
                        break;
                    }
                    checkMainKey();
                    if (watchedKeys.isEmpty())
                    {
                        // checkMainKey found the root gone or replaced and cleared the keys; an
                        // immediate refresh reloads the compounds before this thread exits.
                        scheduleRefresh(false, true);
                        break;
                    }

                    if (key == null)
                    {
                        continue;
                    }

                    // We will evaluate each event in path and act on them as appropriate
                    boolean needsRefresh = false;
                    boolean reload;
                    synchronized (MetaCompoundWatcher.class)
                    {
                        // Starts from the pending flag so a reload requested by an earlier batch
                        // survives this batch's scheduleRefresh call.
                        reload = pendingReload;
                    }

                    Path path = (Path) key.watchable();
                    assert (key != null);
                    for (WatchEvent event : key.pollEvents())
                    {
                        WatchEvent.Kind kind = event.kind();
                        // OVERFLOW events carry no file name, so the watched directory is used as
                        // the changed path.
                        Path changedFile = kind == StandardWatchEventKinds.OVERFLOW ? path : path.resolve((Path) event.context());

                        // True if the changed file is a metacompound file
                        final boolean rPerf = FileUtils.hasExtension(changedFile, FileType.XMC.getExtension());
                        // Events may have been lost. With per-directory keys a new subdirectory
                        // could have gone unregistered, so a restart re-walks the tree; a
                        // FILE_TREE key covers the whole tree, so a refresh is enough.
                        if (kind == StandardWatchEventKinds.OVERFLOW)
                        {
                            reload = !useFileTree;
                            needsRefresh = true;
                        }
                        else if (reload)
                        {
                            // Once reload is set, every later event in the batch also triggers the
                            // refresh.
                            needsRefresh = true;
                        }
                        else if (rPerf && kind == StandardWatchEventKinds.ENTRY_MODIFY)
                        {
                            needsRefresh = true;
                        }
                        else if (kind == StandardWatchEventKinds.ENTRY_DELETE)
                        {
                            // Any delete forces a refresh, and with per-directory keys also a
                            // restart, which rebuilds the key set.
                            reload = !useFileTree;
                            needsRefresh = true;
                        }
                        else if (kind == StandardWatchEventKinds.ENTRY_CREATE)
                        {
                            // Without the file tree modifier, new directories must be registered one by one
                            if (Files.isDirectory(changedFile, LinkOption.NOFOLLOW_LINKS))
                            {
                                if (!useFileTree)
                                {
                                    // Walks the new directory's own subtree with the same depth
                                    // and count limits.
                                    registerDirectory(changedFile);
                                }
                                needsRefresh = true;
                            }
                            else if (rPerf)
                            {
                                needsRefresh = true;
                            }
                        }
                    }
                    // reset fails once the key is invalid, for example after its directory was
                    // deleted; removing it lets the loop end when no directory is left.
                    if (!key.reset())
                    {
                        watchedKeys.remove(key);
                    }
                    if (needsRefresh)
                    {
                        // Debounced by one second, so a burst of events yields a single refresh.
                        scheduleRefresh(reload, false);
                    }
                }
                closeWatcher();
            }
            catch (Throwable ex)
            {
                // Any unexpected error stops the whole watcher before it is rethrown.
                Log.logWithCause("Error encountered while watching for MetaCompounds: ", ex);
                stop();
                throw new RuntimeException(ex);
            }
        }

        private void checkMainKey()
        {
            boolean resetWatcher = false;
            WatchKey key = null;
            if (Files.exists(watchedPath))
            {
                try
                {
                    // register returns the existing key when the directory is already registered
                    // with this service, so a different key means the root was deleted and
                    // recreated or replaced.
                    key = watchedPath.register(watchService, watchKinds, modifiers);
                }
                catch (NoSuchFileException ok)
                {
                    resetWatcher = true;
                }
                catch (Throwable ex)
                {
                    // TEST:  Don't know any exceptions to register
                    Log.logWithCause("Error testing main watch key: ", ex);
                    stop();
                    throw new RuntimeException(ex);
                }
                // Also true after NoSuchFileException, because key is still null there.
                resetWatcher = mainKey != key;
            }
            else
            {
                resetWatcher = true;
            }
            if (resetWatcher)
            {
                if (key != null)
                {
                    // Drops the key just created for the replaced root before the service is
                    // closed.
                    key.cancel();
                }
                closeWatcher();
            }
        }

        private void closeWatcher()
        {
            synchronized (MetaCompoundWatcher.class)
            {
                try
                {
                    // Closing makes a poll blocked in run throw ClosedWatchServiceException, which
                    // ends that loop.
                    watchService.close();
                }
                catch (IOException ex)
                {
                    Log.log("WARNING: error closing metacompounds watch service: " + ex);
                    throw new RuntimeException(ex);
                }
                watchedKeys.clear();

                // An old thread that closes late therefore never clears a newer watcher.
                if (watchThread == this)
                {
                    watchThread = null;
                }
            }
        }

        private void registerDirectory(Path path)
        {
            // We can only register one directory tree on Windows.
            if (Platform2.isWindows() && !Boolean.FALSE.equals(useFileTree))
            {
                // A second registration after FILE_TREE is in use stops the watcher and throws.
                if (useFileTree != null)
                {
                    stop();
                    throw new UnsupportedOperationException("Cannot register more than one directory in Windows!");
                }

                try
                {
                    // The FILE_TREE modifier lets a single key watch the whole directory tree.
                    WatchEvent.Modifier fileTree = (WatchEvent.Modifier) Class.forName("com.sun.nio.file.ExtendedWatchEventModifier").getField("FILE_TREE").get(null);

                    modifiers = new WatchEvent.Modifier[]{fileTree};
                    WatchKey mKey = path.register(watchService, new WatchEvent.Kind[]
                            {StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY}, modifiers);
                    mainKey = mKey;
                    watchedKeys.add(mKey);
                    useFileTree = true;
                }
                catch (Throwable ex)
                {
                    // The file tree modifier is not usable, so fall back to registering each directory.
                    Log.logWithCause("ERROR: FILE_TREE modifier not usable on Windows", ex);
                    useFileTree = false;
                    new RuntimeException(ex);
                }
            }
            else
            {
                useFileTree = false;
            }

            if (!useFileTree)
            {
                try
                {
                    // walkFileTree calls preVisitDirectory only for directories shallower than
                    // maxDepth, so depths 0 to 4 are registered: root/a/b/c/d gets a key,
                    // root/a/b/c/d/e does not.
                    int maxDepth = 5;
                    SimpleFileVisitor visitor = new SimpleFileVisitor()
                    {
                        public FileVisitResult visitDirectory(Path subPath, BasicFileAttributes attrs) throws IOException
                        {

                            WatchKey key = subPath.register(watchService, watchKinds, modifiers);
                            // watchedKeys tracks at most 500 keys; the directory found at that
                            // point is registered with the service but not added, and the walk
                            // stops.
                            if (watchedKeys.size() < 500)
                            {
                                // Only the root of the first walk becomes mainKey; walks started
                                // from new subdirectories never visit watchedPath itself.
                                if (mainKey == null && subPath.equals(watchedPath))
                                {
                                    mainKey = key;
                                }
                                watchedKeys.add(key);
                                return FileVisitResult.CONTINUE;
                            }
                            else
                            {
                                Log.log("WARNING: reached maximum number of watch directories.");
                                return FileVisitResult.TERMINATE;
                            }
                        }

                        @Override
                        public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException
                        {
                            // The visitor is raw, so the directory arrives as Object and is cast
                            // before delegating.
                            return this.visitDirectory((Path) dir, attrs);
                        }

                    };
                    // No FileVisitOption is given, so symbolic links to directories are not
                    // followed.
                    Files.walkFileTree(path, EnumSet.noneOf(FileVisitOption.class), maxDepth, visitor);
                }
                catch (IOException ex)
                {
                    Log.log("ERROR: error encountered registering directories: " + ex);
                    stop();
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Reloads the refcard registry
     */
    private static class RefreshThread extends NamedThread
    {
        /**
         * Passed to reloadUserCompounds; scheduleRefresh or restart cancels it once a newer
         * request replaces this thread.
         */
        private final CancelToken debouncer = new CancelToken();

        private RefreshThread()
        {
            super("MCWatcherRefreshThread");
            setDaemon(true);
        }

        @Override
        public void run()
        {
            for (; ; )
            {
                boolean expired = false;
                synchronized (MetaCompoundWatcher.class)
                {
                    // Checked every 100 ms, so a deadline moved later by scheduleRefresh is seen
                    // on the next check. Even an immediate request fires only once the clock has
                    // passed the deadline. Resetting it to -1 makes the next scheduleRefresh start
                    // a new thread.
                    if (System.currentTimeMillis() > pendingDeadline)
                    {
                        pendingDeadline = -1;

                        if (pendingReload)
                        {
                            pendingReload = false;
                            // Blow it up and start it over
                            restart();
                            return;
                        }
                        expired = true;
                    }
                }
                if (expired)
                {
                    // Merely refresh
                    break;
                }
                try
                {
                    sleep(100);
                }
                catch (InterruptedException ignored)
                {
                    // ignored
                }
            }
            // Runs outside the class monitor, so event handling and scheduling continue during the
            // reload.
            MetaCompoundRegistry.reloadUserCompounds(debouncer);
            synchronized (lock)
            {
                refreshDone = true;
                // Wakes any start call waiting on lock; this happens after every refresh, not only
                // the first.
                lock.notifyAll();
            }
        }
    }
}
