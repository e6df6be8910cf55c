/*
 * Configures the profiler's files side pane. It lists files by the CNX extension, keeps the last
 * directory under a preference key, and offers four preserve options, each bound to a boolean
 * property. createItem opens a file as a ProfilerOpenTask that carries the path and the current
 * values of the preserve flags. createNode instead wraps the path in an OpenFileCommand.
 * currentItem and getController both return the controller given to the base class, cast to the
 * profiler.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.command.document.FileDocument;
import bratenia.ccma.application.command.open.OpenFileCommand;
import bratenia.ccma.document.state.DocumentPaneBase;
import bratenia.ccma.files.pane.FilesPaneController;
import bratenia.ccma.files.pane.SideBarPane;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.profiler.cache.persistence.tasks.ProfilerOpenTask;
import bratenia.utils.files.FileFilter;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Provides the configuration of an application's file pane.
 */
final class FilesPanePreferences extends SideBarPane {

    /**
     * A single static matcher is shared by every instance and handed out by createPathMatcher.
     */
    private static final PathMatcher pathMatcher = new FileFilter( FileType.CNX.getExtension() );

    private final BooleanProperty preserveZoom  = new SimpleBooleanProperty();
    private final BooleanProperty preserveCompSets = new SimpleBooleanProperty();
    private final BooleanProperty preserveCompSelection   = new SimpleBooleanProperty();
    private final BooleanProperty preserveOverlays = new SimpleBooleanProperty();


    /**
     * Initializes a new instance of this class for the specified application.
     *
     * @param profiler
     *            The application whose files that this pane manages; must not
     *            be {@code null}.
     */
    FilesPanePreferences( final ProfilerApplication profiler ) {
        super( profiler, "profiler.filespane.lastdir" );

        // Each option pairs a label, a preference key and the property that holds its current
        // value.
        addOption( preserveZoomOptionName, "profiler.filespane.preserve.zoom" , preserveZoom );
        addOption(pluralPreserveOverlaysName  , "profiler.filespane.preserve.overlays" , preserveOverlays );
        addOption(Messages.filesPanePreserveCompSetsOptionName$, "profiler.filespane.preserve.compsets" , preserveCompSets );
        addOption( Messages.filesPanePreserveCompSelOptionName$, "profiler.filespane.preserve.compselection"   , preserveCompSelection );
    }

    /**
     * Acquires the specified application object.
     *
     * @return The associated application object, never {@code null}.
     */
    protected ProfilerApplication currentItem() {
        // The cast holds because the constructor passes a ProfilerApplication to the base class as
        // its controller.
        return ( ProfilerApplication )super.getController();
    }

    @Override
    protected PathMatcher createPathMatcher(){
        return pathMatcher;
    }

    @Override
    protected DocumentPaneBase createItem(Path path ){

        // The compound set is preserved only when the option is on and a compound set is currently
        // selected; with the option on and none selected, the flag is false.
        final boolean compSet = currentItem().getOverlayLines().getSelectedCompoundSet() != null && preserveCompSets.get();

        // The flags are read at the moment the file is opened, so changing an option affects later
        // opens only.
        return new ProfilerOpenTask( currentItem(), new FileDocument(ImmutableMap.of(
            "opened.file", path,
            "preserve.zoom", preserveZoom.get(),
            "preserve.comp.selection", preserveCompSelection.get(),
            "preserve.compset", compSet,
            "preserve.overlays", preserveOverlays.get()
        )));

    }

    @Override
    protected Command createNode(Path path ){

        // Unlike createItem, this path carries none of the preserve options.
        return new OpenFileCommand( new FileDocument( path ) );

    }

    @Override
    protected FilesPaneController getController() {
        // This does not recurse: currentItem calls the base class's getController, not this
        // override.
        return currentItem();
    }

}
