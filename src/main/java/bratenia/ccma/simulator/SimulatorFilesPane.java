package bratenia.ccma.simulator;

import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.services.args.Arguments;
import bratenia.ccma.application.command.open.OpenFileCommand;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.document.state.DocumentPaneBase;
import bratenia.ccma.files.pane.FilesPaneController;
import bratenia.ccma.files.pane.SideBarPane;
import bratenia.ccma.simulator.commands.general.file.SampleSimulation;
import bratenia.utils.files.FileFilter;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Custom implementation of the file pane used for locating and opening spin simulations in the simulator.
 */
final class SimulatorFilesPane extends SideBarPane
{
    /** The file filter to use for selecting xss files */
    private static final PathMatcher pathMatcher = new FileFilter(FileType.XSS.getExtension());

    /**
     * These flags are read when an item is created, so changing an option affects only files
     * opened afterwards.
     */
    private final BooleanProperty preserveZoom = new SimpleBooleanProperty();
    private final BooleanProperty preserveOverlays = new SimpleBooleanProperty();

    /**
     * Creates a new files pane for the provided simulator.
     * @param theSimulator controller to whom this pane belongs
     */
    SimulatorFilesPane(SimulatorTool theSimulator)
    {
        // The key names the preference under which the last browsed directory is stored.
        super(theSimulator, "simulator.filespane.lastdir");
        addOption(preserveZoomOptionName, "simulator.filespane.preserve.zoom", preserveZoom);
        addOption(singularPreserveOverlaysName, "simulator.filespane.preserve.overlay", preserveOverlays);
    }

    protected SimulatorTool currentItem()
    {
        // The controller given to the base constructor is a SimulatorTool, which is what makes
        // this cast hold.
        return (SimulatorTool)super.getController();
    }

    /**
     * Creates path matcher for the simulator file pane, only simulations are shown.
     * @return A newly built path matcher for selecting Simulations.
     */
    @Override
    protected PathMatcher createPathMatcher()
    {
        // One shared matcher limits the listing to files with the XSS extension.
        return pathMatcher;
    }

    /**
     * Create instance of a SampleSimulation for opening a file
     * @param path path of the simulation document to create
     * @return A newly built simulation document for opening in the simulator
     */

    @Override
    protected DocumentPaneBase createItem(Path path)
    {
        // The option flags are boxed and captured at this moment, and ImmutableMap rejects null
        // keys and values, so path must not be null.
        return new SampleSimulation(
                currentItem(),
                new Arguments(ImmutableMap.of(
                            "opened.file", path,
                            "preserve.zoom", Boolean.valueOf(preserveZoom.get()),
                            "preserve.overlays", Boolean.valueOf(preserveOverlays.get()))));
    }

    /**
     * Creates command for opening a new simulation.
     * @param path path of the simulation
     * @return A newly built OpenFileCommand for use with simulation
     */
    @Override
    protected Command createNode(Path path)
    {
        // Opening from a node goes through the generic open-file command, with only the path as
        // its argument.
        return new OpenFileCommand(new Arguments(path));
    }
    
    @Override
    protected FilesPaneController getController()
    {
    	return currentItem();
    }
}
