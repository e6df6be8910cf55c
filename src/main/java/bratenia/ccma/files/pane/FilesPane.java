package bratenia.ccma.files.pane;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.widgets.DualListView;
import bratenia.ccma.core.ui.widgets.handlers.KeyEventHandler;
import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.events.Sleeper;
import bratenia.utils.files.FileUtils;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.event.Event;
import javafx.scene.control.ListCell;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * The main view for the sidebar.  Displays the current directory contents in a
 * list and allows file selection.
 */
final class FilesPane extends DualListView {
    private final SideBarPane owner;
    /**
     * These are absolute paths of expanded directories under the owner's root. The root itself is
     * never added.
     */
    private final ObservableSet selectedPaths = FXCollections.observableSet(new Path[0]);
    private final ObjectProperty currentFile = new ValidatedObjectProperty(null);
    /**
     * scanLock serializes scans. scanCancel is guarded by owner and is null when no scan is
     * running.
     */
    private Object scanLock = new Object();
    private CancelToken scanCancel = new CancelToken();
    /**
     * These are paths whose scan is in progress. While this is non-empty, the loading indicator is
     * shown.
     */
    private final Set loadingPaths = Sets.newHashSet();
    private final ObservableList items = FXCollections.observableArrayList();
    private InvalidationListener fileChangeListener;
    private StateListener documentStateListener;
    private KeyEventHandler keyFilter;
    private ChangeListener focusListener;

    public FilesPane(SideBarPane parent) {
        Preconditions.checkNotNull(parent);
        owner = parent;

        Comparator comparator = Comparator.naturalOrder();

        // The view shows a sorted wrapper. Changes must go through items, never through getItems.
        setItems(items.sorted(comparator));
        // Every change to the list must happen on the FX thread.
        getItems().addListener((InvalidationListener) observable -> FxThreads.assertFxThread(true));
        getProperties().put("selectOnFocusGain", Boolean.FALSE);

        // Use our context menu for every cell.
        SideBarContextMenu contextMenu = new SideBarContextMenu(this);
        setCellFactory(view -> {
            ListCell cell = new FileListCell();
            cell.setContextMenu(contextMenu);

            return cell;
        });

        registerListeners();
    }

    /**
     * Currently this only removes the listeners.
     */
    void unregisterListeners() {
        detach();
    }

    final SideBarPane getOwner() {
        return owner;
    }

    ObjectProperty getCurrentFileProperty() {
        return currentFile;
    }

    /**
     * Return the set of paths that we know are selected under our parent
     * directory.
     */
    ObservableSet getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * Say whether or not a path is selected.  Note that the parent dir is never considered
     * to be selected.
     * @param path the path that we're interested in determining state for.
     */
    boolean isSelected(Path path) {
        FxThreads.assertFxThread(true);

        return selectedPaths.contains(path);
    }

    /**
     * Tell the file list to select a path specified underneath the parent dir and start the
     * scan for new files anywhere below the parent dir.
     * @param path the path that we wish to select.
     */
    void selectPath(Path path) {
        FxThreads.assertFxThread(true);

        if (!selectedPaths.contains(path)) {
            List list = Lists.newArrayList();
            // The full desired set is sent: root first, then every expanded path, then the new
            // one. The scanner diffs it against selectedPaths.
            list.add((Path) owner.getPathProperty().get());
            list.addAll(selectedPaths);
            list.add(path);

            // This is ignored if a scan is already running, since it is not a replaceAll scan.
            new ScannerThread(false, (Path[]) list.toArray(new Path[0])).start();
        }
    }

    /**
     * Tell the file list to deselect a path.  If path specifies something
     * that is not selected, it will be ignored.
     * @param path the path that we wish to deselect.
     */
    void deselectPath(Path path) {
        if (selectedPaths.contains(path)) {
            // The root goes first, because scanPaths treats index 0 as the parent.
            List list = Lists.newArrayList();
            list.add((Path) owner.getPathProperty().get());

            for (Path p : (Set<Path>) selectedPaths) {
                if (!p.equals(path)) {
                    list.add(p);
                }
            }

            new ScannerThread(false, (Path[]) list.toArray(new Path[0])).start();
        }
    }

    /**
     * Open the currently selected item.  If the item is a directory, the directory
     * will be expanded or collapsed.  If it is a file, it will be opened by the owner.  It is
     * safe to call this method when there is no selected item.
     */
    void openSelected() {
        FileLocation selectedItem = (FileLocation) getSelectionModel().getSelectedItem();
        if ((selectedItem != null) && selectedItem.isDirectory()) {
            if (isSelected(selectedItem.getAbsolutePath())) {
                deselectPath(selectedItem.getAbsolutePath());
            } else {
                selectPath(selectedItem.getAbsolutePath());
            }
        } else if (selectedItem != null) {
            getOwner().openItem(false, selectedItem);
        }
    }

    private void registerListeners() {
        DocumentState documentState = owner.getController().getDocumentState();

        // Keep the current file marker in sync with the document.
        documentStateListener = event -> syncCurrentFile();
        documentState.subscribe(documentStateListener, DocumentState.DocumentEvent.DOCUMENT_FILE);

        fileChangeListener = observable -> {
            new ScannerThread(true, (Path) owner.getPathProperty().get()).start();
        };
        owner.getPathProperty().addListener(fileChangeListener);

        //Add Ctrl-A select all
        keyFilter = event -> {
            KeyEvent e = event;
            if ((e.getTarget() == this) && KeyCombination.valueOf("shortcut+a").match(e)) {
                e.consume();
                // The event is refired at the scene so a shortcut registered there handles
                // select-all, not the list's own default.
                KeyEvent copy = e.copyFor(this, getScene());
                Event.fireEvent(getScene(), copy);
            }
        };
        addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);

        //clear selection if the list loses focus
        focusListener = (ChangeListener<Boolean>) (ov, oldFocus, newFocus) -> {
            if (!newFocus) {
                getSelectionModel().clearSelection();
            }
        };
        focusedProperty().addListener(focusListener);

        //open the selected item by pressing keyboard enter while filesPane is focused
        setOnKeyPressed(e -> {
            if (KeyCombination.valueOf("enter").match(e)) {
                openSelected();
            }
        });
    }

    private void detach() {
        DocumentState documentState = owner.getController().getDocumentState();

        documentState.unsubscribe(documentStateListener);
        owner.getPathProperty().removeListener(fileChangeListener);

        removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
        focusedProperty().removeListener(focusListener);

        setOnKeyPressed(null);
    }

    private void syncCurrentFile() {
        DocumentState documentState = owner.getController().getDocumentState();
        DocumentState.DocumentFile loadedFile = documentState.getFile();
        FileLocation newFile = null;
        // The marker is shown only for a file flagged read-only in its DocumentFile.
        if ((loadedFile != null) && loadedFile.isReadOnly()) {
            newFile = new FileLocation(loadedFile.getPath(), (Path) owner.getPathProperty().get());
        }

        currentFile.set(newFile);
        // The view scrolls only if the file is already listed. Otherwise a later scan calls this
        // again once items are updated.
        if ((newFile != null) && getItems().contains(newFile)) {
            scrollTo(newFile);
        }
    }

    /**
     * Runs a scan of all the paths specified in the constructor, dropping the paths that
     * don't exist and falling back to the user's documents directory if none are left.
     * It lists the directories specified as well as their immediate subdirectories.
     */
    private class ScannerThread extends NamedThread {
        private final List paths;
        private final boolean replaceAll;

        private ScannerThread(boolean replaceAll, Path... paths) {
            super("FilesPaneScannerThread");
            this.replaceAll = replaceAll;

            // A null array or a null first element (an unset root) becomes an empty list, which
            // triggers the fallback to the documents directory.
            this.paths = Lists.newArrayList((paths == null) || ((paths.length > 0) && (paths[0] == null)) ? new Path[0] : paths);
        }

        @Override
        public synchronized void start() {
            FxThreads.assertFxThread(true);

            // Only start when no scan is running, unless this scan replaces everything.
            synchronized (owner) {
                // Incremental scans are dropped while another scan runs. A replaceAll scan cancels
                // the running one and then waits on scanLock.
                if ((scanCancel == null) || replaceAll) {
                    if (replaceAll && (scanCancel != null)) {
                        scanCancel.cancel();
                    }

                    super.start();
                }
            }
        }

        @Override
        public void run() {
            synchronized (scanLock) {
                Throwable error = null;

                synchronized (owner) {
                    // A fresh token is made per scan. A replaceAll scan that starts before this
                    // point cancels the previous scan's token, not the new one.
                    scanCancel = new CancelToken();
                }
                try {
                    scanPaths();
                } catch (Throwable err) {
                    error = err;
                } finally {
                    // Reset the loading state if paths are still loading.
                    FxThreads.runOnFxThread(() -> {
                        if (!loadingPaths.isEmpty()) {
                            owner.getLoadingProperty().set(false);
                            setDisable(false);
                            loadingPaths.clear();
                        }
                    });
                }

                synchronized (owner) {
                    scanCancel = null;
                }
                if (error != null) {
                    throw new RuntimeException("Error encountered scanning in the FilesList:", error);
                }
            }
        }

        private void scanPaths() {
            // The root is captured before missing paths are removed, so it is still the base for
            // relative paths.
            Path parent = paths.isEmpty() ? null : (Path) paths.get(0);

            // Filter paths that don't exist
            Set added = Sets.newHashSet();
            Set removed = Sets.newHashSet();

            Collection missing = Collections2.filter(paths, p -> !Files.exists((Path) p));
            paths.removeAll(missing);

            // A full rescan adds everything that exists. An incremental scan adds only newly
            // expanded paths and removes expanded paths that are no longer requested.
            if (replaceAll) {
                added.addAll(paths);
            } else {
                // Add all selected paths; skip the parent.
                for (Path p : (List<Path>) paths) {
                    if (!p.equals(parent) && !selectedPaths.contains(p)) {
                        added.add(p);
                    }
                }

                for (Path p : (Set<Path>) selectedPaths) {
                    if (!paths.contains(p)) {
                        removed.add(p);
                    }
                }
            }

            long startTime = System.currentTimeMillis();

            // Show the loading state if there are added paths
            if (!added.isEmpty()) {
                FxThreads.runOnFxThread(() -> {
                    // Only one scan may be loading at a time. Scans are serialized by scanLock.
                    Preconditions.checkState(loadingPaths.isEmpty());

                    loadingPaths.addAll(added);
                    owner.getLoadingProperty().set(true);

                    // Disable the list only when the single remaining path is scanned.
                    setDisable(paths.size() == 1);
                });
            }

            // Scan the paths
            SortedSet results = FileUtils.findFiles(added, owner.createPathMatcher(), 1, scanCancel, null);

            // Drop the results if the scan was cancelled.
            if (scanCancel.isCancelled()) {
                results.clear();
            } else {
                // Populate the directories.
                Set subdirs = Sets.newHashSet();
                for (Path p : (Set<Path>) added) {
                    if (Files.exists(p) && !FileUtils.isHiddenPath(p)) {
                        try (DirectoryStream stream = Files.newDirectoryStream(p)) {
                            for (Path f : (DirectoryStream<Path>) stream) {
                                if (Files.isDirectory(f) && !FileUtils.isHiddenPath(f)) {
                                    subdirs.add(f);
                                }
                            }
                        } catch (IOException ex) {
                            Log.logWithCause("Unable to scan dir for the files pane.", ex);
                        }
                    }
                }
                // Subdirectories are added explicitly, because the path matcher may filter out
                // directories.
                results.addAll(subdirs);
            }

            // Find all removed items in the items list.
            Set locations = Sets.newHashSet();
            for (Path p : (Set<Path>) removed) {
                collectChildren(locations, p);
            }

            // We should always remove any child directories of removed paths from the
            // selected paths
            for (FileLocation location : (Set<FileLocation>) locations) {
                if (location.isDirectory() && selectedPaths.contains(location.getAbsolutePath())) {
                    removed.add(location.getAbsolutePath());
                }
            }

            // Keep the loading state visible for at least 700 ms.
            if (!added.isEmpty()) {
                // With a fast scan, for example 200 ms, this sleeps the remaining 500 ms so the
                // indicator does not flicker.
                Sleeper.sleep(700 - (System.currentTimeMillis() - startTime));
            }

            // Update on the FX thread with our results.
            FxThreads.runOnFxThread(() -> {
                // The selection is captured before items change and re-selected afterwards, since
                // clearing items can drop it.
                FileLocation selectedItem = (FileLocation) getSelectionModel().getSelectedItem();

                if (replaceAll) {
                    items.clear();
                    selectedPaths.clear();
                } else {
                    selectedPaths.addAll(added);
                    selectedPaths.removeAll(removed);
                }

                // Swap to documents if nothing has been found
                if (replaceAll && paths.isEmpty()) {
                    Log.log("Warning: falling back to user's document dir in Files pane since dir doesn't exist!");
                    // Setting the path fires fileChangeListener, which starts a new replaceAll
                    // scan of the documents directory.
                    owner.getPathProperty().set(Paths.get(ProfilePaths.documentsDirectory().toString()));
                }

                Set newItems = Sets.newHashSet();
                for (Path path : (SortedSet<Path>) results) {
                    newItems.add(new FileLocation(path, parent));
                }

                items.addAll(newItems);
                // Removal runs after addition, so a path both found and collapsed ends up removed.
                items.removeAll(locations);

                if (selectedItem != null) {
                    getSelectionModel().select(selectedItem);
                }

                if (!loadingPaths.isEmpty()) {
                    owner.getLoadingProperty().set(false);

                    setDisable(false);

                    loadingPaths.clear();
                }

                // The marker is re-synced because new items may now contain the current file.
                syncCurrentFile();
            });
        }

        private void collectChildren(Set collected, Path parent) {
            Preconditions.checkNotNull(collected);
            Preconditions.checkNotNull(parent);

            // Items may only be read on the FX thread. The recursion descends through expanded
            // directories to collect nested entries too.
            FxThreads.runOnFxThread(() -> {
                for (FileLocation location : (List<FileLocation>) items) {
                    if (parent.equals(location.getAbsolutePath().getParent())) {
                        collected.add(location);

                        if (location.isDirectory()) {
                            collectChildren(collected, location.getAbsolutePath());
                        }
                    }
                }
            });
        }
    }
}
