package bratenia.ccma.simulator.commands.general.file;

import bratenia.ccma.application.documents.imports.ImportInfo;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.services.args.Arguments;
import bratenia.ccma.document.state.DocumentOpenTask;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulation.io.SimulationReader;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.zoom.ZoomController;
import bratenia.utils.events.FxThreads;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Opens a simulation (.xss) in the Spin Simulator, or starts a new one. Without a file in the
 * request the user picks one; a welcome sample names its .xss among its files.
 */
public class SampleSimulation extends DocumentOpenTask
{
    private final SimulatorTool simulator;
    private final ImportInfo request;
    private final boolean blank;

    public SampleSimulation(final SimulatorTool simulator, final ImportInfo request)
    {
        this(simulator, request, false);
    }

    private SampleSimulation(final SimulatorTool simulator, final ImportInfo request, final boolean blank)
    {
        super(simulator, request, FileChooserHelper.xssFilter);
        this.simulator = Preconditions.checkNotNull(simulator);
        this.request = Preconditions.checkNotNull(request);
        this.blank = blank;
    }

    /** The task that starts the module with a new simulation of one empty spin system. */
    public static SampleSimulation createDefault(final SimulatorTool simulator)
    {
        return new SampleSimulation(simulator, new Arguments(), true);
    }

    /** The task that replaces the current simulation with a new, empty one. */
    public static SampleSimulation create(final SimulatorTool simulator)
    {
        return new SampleSimulation(simulator, new Arguments(), true);
    }

    @Override
    public void run()
    {
        if (blank)
        {
            final Simulation simulation = new Simulation();
            final CloseSimulationCommand close = new CloseSimulationCommand(simulator, true, simulation);
            close.run(); // a modified simulation is offered for saving first, as Close does; the new one replaces it
            setCancelled(close.isCancelled());
            if (!isCancelled())
                show(null, simulation);
            return;
        }
        Path path = findPath();
        if (path == null)
        {
            path = choosePath();
            if (path == null)
            {
                setCancelled(true);
                return;
            }
        }
        beforeOpen(path);
        final Simulation simulation = (Simulation) new SimulationReader().readFile(path);
        if (simulation == null)
        {
            showCannotOpen(path);
            setCancelled(true);
            return;
        }
        if (!simulation.isValid())
        {
            showTooManySpins(path);
            setCancelled(true);
            return;
        }
        final CloseSimulationCommand close = new CloseSimulationCommand(simulator, true, simulation);
        close.run(); // a modified simulation, untitled or not, is offered for saving first, as New does
        setCancelled(close.isCancelled());
        if (isCancelled())
            return;
        show(path, simulation);
        afterOpen(path);
    }

    /** @return the .xss file of the request: its opened file, or the .xss among a sample's files */
    private Path findPath()
    {
        if (request.getPath() != null)
            return request.getPath();
        if (request instanceof DocumentBase)
            for (final Object value : ((DocumentBase) request).getProperties().values())
                if (value instanceof Path && value.toString().toLowerCase().endsWith(".xss"))
                    return (Path) value;
        return null;
    }

    private void show(final Path path, final Simulation simulation)
    {
        final OverlayLinesSettings store = simulator.getStore();
        FxThreads.runAndWait(() -> { // shown, and its file announced, before afterOpen zooms
            store.setAddingMode(false);
            store.setSpinSystem(simulation);
            store.setFile(path == null ? null : new DocumentState.DocumentFile(path, true)); // on disk
            store.setDirty(false);
            if (request instanceof DocumentBase)
                ((DocumentBase) request).restoreInto(store); // a restored session's copy becomes its file's unsaved document
        });
    }

    /**
     * Shows the opened simulation at the initial zoom of Preferences › Spin Simulator (the full axis when it is off), as
     * GraphDocumentView shows an opened graph, unless the request keeps the zoom.
     */
    @Override
    protected void afterOpen(final Path path)
    {
        super.afterOpen(path);
        if (!request.isPreserveZoom())
            FxThreads.runOnFxThread(() -> simulator.getSpectrumView().getZoomController().zoomToAxisRange(ZoomController.ZoomMode.SINGLE, true));
    }

    @Override
    public UndoableEdit copy()
    {
        return new SampleSimulation(simulator, request, blank);
    }
}
