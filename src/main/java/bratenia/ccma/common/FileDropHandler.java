/*
 * Base drag-and-drop handler that lets a node accept dragged files and passes the dropped ones to
 * a subclass. The constructor fixes a path filter once. On drag-over the handler decides whether
 * to offer a copy, and on drop it collects the files and calls onFilesDropped. Register it only
 * for drag events, since handle casts every event to DragEvent.
 */
package bratenia.ccma.common;

import bratenia.utils.files.FileFilter;
import bratenia.utils.files.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;
import javafx.stage.Window;

public abstract class FileDropHandler implements EventHandler {

    /**
     * Null means any dragged file is acceptable; otherwise at least one dragged file must match.
     */
    private final PathMatcher matcher;

    /**
     * File types build a type filter that also rejects directories unless they are allowed. With
     * no types, directories alone are rejected when disallowed. With neither restriction, no
     * filter is kept.
     */
    public FileDropHandler(boolean allowDirectories, String... fileTypes) {
        if (fileTypes != null && fileTypes.length > 0) {
            matcher = new FileFilter(fileTypes) 
            {
                @Override
                public boolean matches(Path path) {
                    if (!allowDirectories && Files.isDirectory(path)) {
                        return false;
                    }
                    else {
                        return super.matches(path);
                    }
                }
            };
        }
        else if (!allowDirectories) {
            matcher = new PathMatcher() {
                @Override
                public boolean matches(Path path) {
                    return false == Files.isDirectory(path);
                }
            };
        }
        else {
            matcher = null;
        }
    }
    
    public void onDragEvent(DragEvent event) {
        if (DragEvent.DRAG_OVER == event.getEventType()) {

            boolean accept = false;

            // Accept when there is no filter or any dragged file matches it
            if (event.getDragboard().hasFiles()) {
                List<File> files = event.getDragboard().getFiles();
                // One matching file is enough, so a drag that mixes matching and other files is
                // still offered a copy.
                accept = null == matcher
                            || files.stream()
                               .filter(f -> matcher.matches(f.toPath()))
                               .findAny()
                               .isPresent();
            }

            // Accept the transfer mode
            if (accept) {
                // Bring window frame to front
                EventTarget source = event.getTarget();
                // Only a node target leads to a scene and window; any other target skips bringing
                // the stage forward.
                if (source instanceof Node) {
                    Scene scene = ((Node)source).getScene();
                    if (scene != null) {
                        Window window = scene.getWindow();
                        if (window instanceof Stage) {
                            ((Stage)window).toFront();
                        }
                    }
                }

                event.acceptTransferModes(TransferMode.COPY);
                event.consume();
            }
        }
        
        else if (DragEvent.DRAG_DROPPED == event.getEventType()) {

            // The matcher is not applied here, so onFilesDropped receives whatever list this
            // returns; null marks the drop as failed and skips the callback.
            List files = FileUtils.getDroppedFiles(event);

            if (null != files) {
                // Callback
                onFilesDropped(files);
            }

            // Finished
            event.setDropCompleted(null != files);
            event.consume();
        }
    }

    protected abstract void onFilesDropped(List<Path> files);

    @Override
    public void handle(Event event) {
        onDragEvent((DragEvent)event);
    }

}
