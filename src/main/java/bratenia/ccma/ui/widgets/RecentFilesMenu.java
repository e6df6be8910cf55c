/*
 * A menu of recently used paths, most recent first, kept in a linked list that is persisted one
 * path per line in a file the subclass supplies. Construction starts a background load, and when
 * it finishes refreshMenuItems prunes unavailable paths in the background and then rebuilds the
 * items, each carrying its path as user data. addRecent moves a path to the front, trims the list
 * to ten, refreshes and saves on a separate thread. Every access to the list locks on the list
 * itself, because loading, pruning and saving run off the calling thread.
 */
package bratenia.ccma.ui.widgets;

import bratenia.ccma.common.IconLoader;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.utils.events.BackgroundTask2;
import bratenia.utils.events.NamedThread;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public abstract class RecentFilesMenu extends ExtendedMenu {
    /**
     * addRecent trims this to ten entries; it is always accessed while synchronized on itself.
     */
    private final LinkedList recentPaths = Lists.newLinkedList();
    /**
     * Shared by every item: reads the path from the clicked item's user data, opens it, then
     * rebuilds the items.
     */
    private final ActionHandler menuItemHandler = event -> {
        openRecent((Path) ((MenuItem) event.getTarget()).getUserData());
        refreshMenuItems();
    };

   
    
    public RecentFilesMenu(String menuName, String iconResource) {
        setText(menuName);
        setGraphic(iconResource == null ? null : IconLoader.loadGraphic(iconResource));
        setCompact(true);
        loadRecent();
    }

    
    
    /**
     * The items shown are capped at the smaller of this value and ten.
     */
    protected abstract int getMaxItems();

    protected abstract Path getPersistFile();

    protected abstract void openRecent(Path path);

    /**
     * The default keeps paths that FileUtils.isReadablePath accepts; override it to change which
     * entries survive pruning.
     */
    protected boolean isAvailable(Path path) { 
        return FileUtils.isReadablePath(path); 
    }
    
    public void refreshMenuItems() {
        new BackgroundTask2() {  
            @Override
            public Object compute() {
                synchronized(recentPaths) {
                    // Removing an entry shifts later ones left, so i steps back to re-check the
                    // same index.
                    for (int i=0; i < recentPaths.size(); i++) {
                        Path path = (Path)recentPaths.get(i);
                        if (!isAvailable(path)) {
                            recentPaths.remove(path);
                            i--;
                        }
                    }                 
                    return null;
                }
            }
            @Override
            public void done(Object result) {
                List<MenuItem> menuItems = getItems();
                // Handlers are detached from the old items before the items are cleared.
                for (MenuItem menuItem : menuItems) {
                    menuItem.setOnAction(null);
                }
                menuItems.clear();
                int i = 0;
                // Example: getMaxItems of 5 shows the first five entries, while 20 still shows at
                // most ten.
                int maxIndex = Math.min(getMaxItems(), 10);
                List<Path> snapshot;
                synchronized(recentPaths) {
                    // Items are built from a copy, so the lock is held only while copying.
                    snapshot = Lists.newArrayList((LinkedList<Path>)recentPaths);
                }
                for (Path path : snapshot) {
                    if (i >= maxIndex) {
                        break;
                    }                
                    String menuLabel = FileUtils.getFileNameOrSelf(path).toString();
                    ActionItem menuItem = new ActionItem(menuLabel);
                    // keep a '_' in the file name from being interpreted as the mnemonic char
                    menuItem.setMnemonicParsing(false);
                    Image fileTypeIcon = FileType.fromPath(path).getIcon();
                    if (fileTypeIcon != null) {
                        menuItem.setGraphic(new ImageView(fileTypeIcon));
                    }
                    menuItem.setUserData(path);
                    menuItem.setOnAction(menuItemHandler);
                    menuItems.add(menuItem);               
                    i++;
                }
            }
        }.execute();
    }

    public void addRecent(Path path) {
        if (path != null) {
            synchronized(recentPaths) {
                // A path already listed is moved to the front rather than duplicated.
                if (recentPaths.contains(path)) {
                    recentPaths.remove(path);
                }
                recentPaths.addFirst(path);
                // Trimming drops the oldest entries from the end.
                while (recentPaths.size() > 10) {
                    recentPaths.removeLast();
                }
            }
            refreshMenuItems();
            saveRecent();
        }
    }
           
    private void loadRecent() {
        new BackgroundTask2() {
            @Override
            protected Object compute() {
                Path source = getPersistFile();
                // A null, missing or unreadable file leaves the list unchanged.
                if (source != null && FileUtils.isReadablePath(source)) {
                    synchronized(recentPaths) {
                        recentPaths.clear();
                        try (
                         Reader fileReader = FileUtils.openReader(source, StandardCharsets.UTF_8);
                         LineNumberReader reader = new LineNumberReader(fileReader);){
                            for (String path = reader.readLine(); 
                                    path != null; path = reader.readLine()){
                                // Lines are trimmed and blank ones skipped; the rest become paths
                                // in file order, so the first line is the most recent.
                                path = path.trim();
                                if (!"".equals(path)) {
                                    recentPaths.addLast(Paths.get(path));
                                }
                            }
                        }
                        catch (IOException e) {
                            // A read error is logged, and the entries read before it stay in the
                            // list.
                            Log.logWithCause("ERROR: can't read " + source, e);
                        }
                    }
                }
                return null;
            }          
            @Override
            protected void done(Object result) {
                // Items appear only after loading finishes, through a refresh that also prunes.
                refreshMenuItems();
            }
        }.execute();
    }

    private void saveRecent() {
        new NamedThread("RecentFilesMenuPersistence") {
            @Override
            public void run() {
                
                Path destination = getPersistFile();
                // The lock is held for the whole write, so the list cannot change mid-save.
                synchronized(recentPaths) {
                    try (Writer out = Files.newBufferedWriter(destination, 
                            StandardCharsets.UTF_8);) {
                        for (Path path : (LinkedList<Path>)recentPaths) {
                            // Only existing paths are written, each resolved with toRealPath, so
                            // links and relative parts are stored resolved.
                            if (Files.exists(path)) {
                                out.write(path.toRealPath() + FileUtils.LINE_SEPARATOR);
                            }
                        }                       
                    }
                    catch(IOException e) {
                        Log.logWithCause("ERROR writing " + destination, e);
                    }                  
                }
            }
        }.start();
    }
}
