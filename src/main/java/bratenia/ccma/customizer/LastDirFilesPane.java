/*
 * Lists the XCPD files of the last used directory in a side bar and opens a chosen file through a
 * file import task. The constructor registers two options, zoom and overlays, each bound to its
 * own boolean property. createItem reads both properties at the moment a file is opened, so
 * changing an option affects only later opens.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.command.args.CommandArguments;
import bratenia.ccma.application.command.open.OpenFileCommand;
import bratenia.ccma.document.state.DocumentPaneBase;
import bratenia.ccma.files.pane.FilesPaneController;
import bratenia.ccma.files.pane.SideBarPane;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.gui.commands.edit.fileimport.FileImportTask;
import bratenia.utils.files.FileFilter;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * A side bar pane that lists the XCPD files of the last used directory. In addition,
 * this component manages a set of options
 * for opening a file.
 */
final class LastDirFilesPane extends SideBarPane {

    /**
     * Static, so a single matcher built from the XCPD extension serves every pane.
     */
    private static final PathMatcher xcpdFileMatcher = new FileFilter(FileType.XCPD.getExtension());
    private final BooleanProperty preserveZoomProperty;
    private final BooleanProperty preserveOverlaysProperty;

    /**
     * Construct a panel that displays the files in the last used directory.
     */
    LastDirFilesPane(final MainWindow pWindow) {
        super(pWindow, "customizer.filespane.lastdir");
        preserveZoomProperty     =  new SimpleBooleanProperty();
        preserveOverlaysProperty = new SimpleBooleanProperty();
        // Each option is bound to its property, and createItem reads that property's value.
        addOption(preserveZoomOptionName, "customizer.filespane.preserve.zoom",
                preserveZoomProperty);
        addOption(singularPreserveOverlaysName, "customizer.filespane.preserve.overlay",
                preserveOverlaysProperty);
    } /* ENDCONSTRUCTOR */

    // ............................................................................................
    protected MainWindow currentItem() {
        // Casts the base controller to MainWindow; any other controller type would throw
        // ClassCastException here.
        return (MainWindow)super.getController();
    } /* ENDMETHOD */

    // ............................................................................................
    @Override
    protected PathMatcher createPathMatcher() {
        return xcpdFileMatcher;
    } /* ENDMETHOD */

    // ............................................................................................
    @Override
    protected DocumentPaneBase createItem(final Path pPath) {
        // These keys match those used by CustomizerActions.openAgain, so opening a file from this
        // pane passes the same zoom and overlay flags as a reload.
        return new FileImportTask(currentItem(), new CommandArguments(
                ImmutableMap.of("opened.file", pPath,
                        "preserve.zoom", preserveZoomProperty.get(),
                        "preserve.overlays", preserveOverlaysProperty.get() )));
    } /* ENDMETHOD */

    @Override
    protected Command createNode(final Path pPath) {
        // Carries only the path, without the two preserve options.
        return new OpenFileCommand(new CommandArguments(pPath));
    }

    @Override
    protected FilesPaneController getController() {
        // currentItem calls the superclass getController directly, so this override does not
        // recurse.
        return currentItem();
    }
}
