package bratenia.ccma.simulator;

import bratenia.ccma.application.services.args.Arguments;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.overlay.AddOverlayTask;
import bratenia.utils.log.Log;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.control.ToggleAction;
import bratenia.ccma.core.module.overlay.OverlayActions;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.commands.general.ExitCommand;
import bratenia.ccma.jcoupling.export.SubtractionLineExport;
import bratenia.ccma.simulator.commands.general.file.CloseSimulationCommand;
import bratenia.ccma.simulator.commands.general.file.SampleSimulation;
import bratenia.ccma.simulator.commands.general.file.SaveSimulationCommand;
import bratenia.ccma.simulator.commands.general.selection.SelectAllCommand;
import bratenia.ccma.j.b.a.undo.AddSpinSystemAction;
import bratenia.ccma.j.b.a.undo.ReassignSpinDefinitionCommand;
import bratenia.ccma.j.b.a.undo.RemoveSpinDefinitionCommand;
import bratenia.ccma.j.b.a.undo.RemoveSpinSystemCommand;
import bratenia.ccma.jcoupling.uncouple.AddModifierCommand;
import bratenia.ccma.jcoupling.uncouple.EditModifierCommand;
import bratenia.ccma.simulator.commands.general.spins.modifiers.GroupJModifierCommand;
import bratenia.ccma.jcoupling.uncouple.RemoveModifierCommand;
import bratenia.ccma.jcoupling.uncouple.UncoupleJCouplingTask;
import bratenia.ccma.simulator.commands.general.view.ToggleAddingModeCommand;
import bratenia.ccma.simulator.commands.general.view.ToggleJValuesDraggerCommand;
import bratenia.ccma.simulator.commands.general.view.ToggleSpinNavigatorCommand;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import java.util.Set;

import javafx.print.PrinterJob;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCombination;

/**
 * A set of application actions for the simulator.
 */
public final class SimulatorActions extends OverlayActions
{
    /** The simulator tool to whom these actions belong */
    private SimulatorTool simulator = null;

    /*
     * File actions.
     */
    public final MenuAction newAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.openSimulationNewActionName$)
            .icon("/graphics/icons/common/24x24/new.png")
            .hotKey(SimulatorMessages.openSimulationNewActionHotKey$)
            .onAction(event -> simulator.execute(SampleSimulation.create(simulator)))
            .build();

    public final MenuAction openAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.openSimulationFileOpenActionName$)
            .icon("/graphics/icons/common/24x24/open.png")
            .hotKey(SimulatorMessages.openSimulationFileOpenActionHotKey$)
            .onAction(event -> simulator.execute(new SampleSimulation(simulator, new Arguments())))
            .build();

    public final MenuAction closeAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.closeSimulationActionName$)
            .icon("/graphics/icons/common/24x24/folder.closed.png")
            .hotKey(SimulatorMessages.closeSimulationActionHotKey$)
            .onAction(event -> simulator.execute(new CloseSimulationCommand(simulator, true)))
            .build();
    
    public final MenuAction saveAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.saveSimulationFileSaveActionName$)
            .icon("/graphics/icons/common/24x24/save.png")
            .hotKey(SimulatorMessages.saveSimulationFileSaveActionHotKey$)
            .onAction(event -> simulator.execute(new SaveSimulationCommand(simulator, false)))
            .build();

    public final MenuAction saveAsAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.saveSimulationFileSaveAsActionName$)
            .icon("/graphics/icons/common/24x24/save.as.png")
            .onAction(event -> simulator.execute(new SaveSimulationCommand(simulator, true)))
            .build();               

    public final MenuAction exitAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.exitSimulatorActionName$)
            .icon("/graphics/icons/common/24x24/exit.png")
            .onAction(event -> simulator.execute(new ExitCommand(simulator)))
            .build();

    /*
     * Edit Menu Actions.
     */
    public final MenuAction selectAllAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.selectAllActionName$)
            .icon("/graphics/icons/common/24x24/select.all.png")
            .hotKey(SimulatorMessages.selectAllActionHotKey$)
            .onAction(event -> simulator.execute(new SelectAllCommand(simulator)))
            .build();

    /*
     * View Menu Actions.
     */
    public final MenuAction toggleSpinNavigatorAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.toggleSpinNavigatorActionName$)
            .onAction(event -> simulator.execute(new ToggleSpinNavigatorCommand(simulator)))
            .build();

    public final MenuAction toggleJValuesDraggerAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.toggleJValuesDraggerActionName$)
            .onAction(event -> simulator.execute(new ToggleJValuesDraggerCommand(simulator)))
            .build();

    /*
     * Spinsys Menu Actions.
     */
    public final MenuAction addSpinSystemAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.addSpinSystemActionName$)
            .icon("/graphics/icons/simulator/24x24/add.spinsys.png")
            .onAction(event -> simulator.execute(new AddSpinSystemAction(simulator)))
            .build();

    public final MenuAction removeSpinSystemAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.removeSpinSystemActionName$)
            .icon("/graphics/icons/simulator/24x24/remove.spinsys.png")
            .onAction(event -> simulator.execute(new RemoveSpinSystemCommand(simulator)))
            .build();

    public final MenuAction addSpinDefModeAction;

    public final MenuAction reassignSpinDefAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.reassignSpinDefActionName$)
            .icon("/graphics/icons/simulator/24x24/reassign.spindef.png")
            .onAction(event -> simulator.execute(new ReassignSpinDefinitionCommand(simulator)))
            .build();

    public final MenuAction removeSpinDefinitionAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.removeSpinDefinitionActionName$)
            .hotKey(SimulatorMessages.removeSpinDefinitionActionHotKey$)
            .icon("/graphics/icons/simulator/24x24/remove.spindef.png")
            .onAction(event -> simulator.execute(new RemoveSpinDefinitionCommand(simulator)))
            .build();

    public final MenuAction addJModifierAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.addJModifierActionName$)
            .icon("/graphics/icons/simulator/24x24/add.jmodifier.png")
            .toolTip(SimulatorMessages.addJModifierActionToolTip$)
            .hotKey(SimulatorMessages.addJModifierActionHotKey$)
            .onAction(event -> simulator.execute(new AddModifierCommand(simulator)))
            .build();

    public final MenuAction editJModifierAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.editJModifierActionName$)
            .icon("/graphics/icons/simulator/24x24/edit.jmodifier.png")
            .toolTip(SimulatorMessages.editJModifierActionToolTip$)
            .onAction(event -> simulator.execute(new EditModifierCommand(simulator)))
            .build();

    public final MenuAction removeJModifierAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.removeJModifierActionName$)
            .icon("/graphics/icons/simulator/24x24/remove.jmodifier.png")
            .toolTip(SimulatorMessages.removeJModifierActionToolTip$)
            .onAction(event -> simulator.execute(new RemoveModifierCommand(simulator)))
            .build();

    public final MenuAction uncoupleJModifierAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.uncoupleJModifierActionName$)
            .icon("/graphics/icons/simulator/24x24/jsplit.png")
            .onAction(event -> simulator.execute(new UncoupleJCouplingTask(simulator)))
            .build();

    public final MenuAction groupJModifierAction;

	public final MenuAction exportSubtractionLineAction = MenuActionBuilder.builder()
			.name("Export Subtraction Line...")
			.icon("/graphics/icons/common/24x24/debug.yellow.png")
			.onAction(event -> simulator.execute(new SubtractionLineExport(simulator)))
			.build();

    /*
     * The actions of the menu bar and toolbar that the graph's actions hold under other names.
     */
    public final MenuAction toggleLeftSidebarAction = leftToggle;
    public final MenuAction toggleRightSidebarAction = rightToggle;
    public final MenuAction toggleOverviewAction = graphOverviewAction;
    public final MenuAction copyAction = copyGraphAction;
    public final MenuAction zoomInAction = horizontalZoomIncreaseAction;
    public final MenuAction zoomOutAction = horizontalZoomDecreaseAction;
    public final MenuAction zoomPreviousAction = undoZoomAction;
    public final MenuAction zoomNextAction = redoZoomAction;
    public final MenuAction zoomToFitAction = autoVerticalZoomAction;
    public final MenuAction resetZoomAction = zoomOutFullyAction;
    /** The debug menu's action: the subtraction export, which carries the debug icon. */
    public final MenuAction debugAction = exportSubtractionLineAction;

    /** Overlays a measured spectrum, which the simulation is compared with and subtracted from. */
    public final MenuAction importAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.importSpectrumActionName$)
            .icon("/graphics/icons/common/24x24/import.png")
            .onAction(event -> simulator.execute(new AddOverlayTask(simulator)))
            .build();

    /** Opens the simulation's file again, dropping the changes since it was saved. */
    public final MenuAction reloadAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.reloadSimulationActionName$)
            .onAction(event -> {
                DocumentState.DocumentFile file = simulator.getStore().getFile();
                if (file != null)
                    simulator.execute(new SampleSimulation(simulator, new Arguments(file.getPath())));
            })
            .build();

    public final MenuAction printAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.printGraphActionName$)
            .onAction(event -> printGraph())
            .build();

    public final MenuAction undoAction = MenuActionBuilder.builder()
            .name(CommonMessages.undoRedoUndoActionName$)
            .icon("/graphics/icons/common/24x24/undo.png")
            .hotKey(CommonMessages.undoRedoUndoActionHotKey$)
            .onAction(event -> simulator.getUndoSupport().undo())
            .build();

    public final MenuAction redoAction = MenuActionBuilder.builder()
            .name(CommonMessages.undoRedoRedoActionName$)
            .icon("/graphics/icons/common/24x24/redo.png")
            .hotKey(CommonMessages.undoRedoRedoActionHotKey$)
            .onAction(event -> simulator.getUndoSupport().redo())
            .build();

    public final MenuAction preferencesAction = MenuActionBuilder.builder()
            .name(CommonMessages.openPrefManActionName$)
            .icon("/graphics/icons/common/24x24/preferences.png")
            .onAction(event -> ActivationDialogs.getInstance().getModuleNames().preferences.execute())
            .build();

    public final MenuAction toggleLegendAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.toggleLegendActionName$)
            .onAction(event -> simulator.getStore().setShowLegend(!simulator.getStore().isShowLegend()))
            .build();

    /** Shows or hides the graph's detail lines. */
    public final MenuAction toggleDetailsAction = MenuActionBuilder.builder()
            .name(SimulatorMessages.toggleDetailsActionName$)
            .icon("/graphics/icons/common/24x24/spectrum.details.png")
            .onAction(event -> simulator.getStore().setShowDetails(!simulator.getStore().isShowDetails()))
            .build();

    public final MenuAction launchAnalysisToolAction = MenuActionBuilder.builder()
            .name(ModuleId.PROFILER.getName())
            .onAction(event -> ActivationDialogs.getInstance().getModuleNames().profiler.execute())
            .build();

    public final MenuAction launchLibraryToolAction = MenuActionBuilder.builder()
            .name(ModuleId.LIBMAN.getName())
            .onAction(event -> ActivationDialogs.getInstance().getModuleNames().libraryManager.execute())
            .build();

    private void printGraph()
    {
        final PrinterJob job = PrinterJob.createPrinterJob();
        if (job != null && job.showPrintDialog(simulator.getWindow()))
        {
            if (job.printPage(simulator.getSpectrumView()))
                job.endJob();
            else
                Log.log("Printing the simulation failed");
        }
    }

    /**
     * Creates new menu actions objects for this application action set.
     * @param theSimulator parent simulator tool
     */
    /** The tool whose document state keys the change tracking of multi-step edits. */
    public final SimulatorTool documentTracker;

    public SimulatorActions(SimulatorTool theSimulator)
    {
        // The two toggle actions are built before the simulator field is set, so they take the
        // constructor argument directly rather than reading the field.
        super(theSimulator);
        groupJModifierAction = new GroupToggleAction(theSimulator);
        addSpinDefModeAction = new AddSpinDefModeAction(theSimulator);

        // Override name for next/prev cluster navigation action names
        zoomToClusterPrevAction.setText(SimulatorMessages.zoomToClusterPrevName$);
        zoomToClusterNextAction.setText(SimulatorMessages.zoomToClusterNextName$);

        // The menu action lambdas read this field only when invoked, so assigning it after the
        // field initializers is enough; an action fired before this line would hit a null
        // simulator.
        simulator = theSimulator;
        documentTracker = theSimulator;
        // A null tool would surface later as a NullPointerException inside an action handler or
        // refresh, so the null check runs here instead.
        Preconditions.checkNotNull(simulator);
    }

    /**
     * Disposes all the property binding stuff we created on our actions.
     */
    @Override
    public void dispose()
    {
        // The toggle actions bind to the store, so they must be disposed before the base class
        // releases its own bindings.
        groupJModifierAction.dispose();
        addSpinDefModeAction.dispose();
        super.dispose();
    }

    /**
     * Updates the state of all the action objects, this allows them to be enabled or disabled (or anything else)
     * based on the current state of the application.
     */
    @Override
    protected void refresh()
    {
        // Action states are JavaFX properties, so refresh must run on the FX application thread.
        FxThreads.checkFxThread(true);

        // Update the states of all the actions
        super.refresh();
        // Each update reads the store afresh; the order among these calls does not matter because
        // none depends on another's result.
        updateFileActionStates();
        updateEditActionStates();
        updateViewActionStates();
        updateSpinSystemActionStates();
        updateExportActionState();
    }

    /**
     * Updates the states of the file actions.
     */
    private void updateFileActionStates()
    {
        // Get pieces of data from the shared data store
        OverlayLinesSettings store = simulator.getStore();
        Simulation simulation = store.getSpinSystem();
        boolean isActive = store.isActive();
        boolean isModified = store.isModified();
        // An open simulation requires both an active tool and a loaded spin system; every later
        // check in this class repeats that pair.
        boolean isOpen = isActive && simulation != null;
        boolean isUntitled = store.isUntitled();

        // "New" and "Open" only need an active tool
        newAction.setEnabled(isActive);
        openAction.setEnabled(isActive);
        closeAction.setEnabled(isOpen);
        // Save is offered only for a modified document that already has a name; an untitled one
        // must go through Save As.
        saveAction.setEnabled(isOpen && isModified && !isUntitled);
        // Save As is available for any open simulation, so an untitled one can be given a name.
        saveAsAction.setEnabled(isOpen);
    }

    /**
     * Updates the states of the edit actions.
     */
    private void updateEditActionStates()
    {
        OverlayLinesSettings store = simulator.getStore();
        Simulation simulation = store.getSpinSystem();
        int selectedSpinSystemIndex = store.getSelectedSpinSystem();

        boolean isActive = store.isActive();
        Set<?> selectedSpinDefs = store.getSelectedSpinDefs();

        int numSpinSystems = 0;
        int numSpinDefs = 0;
        if (simulation != null)
        {
            numSpinSystems = simulation.getSystemCount();
            // An index of -1 or one past the end means no valid selection, and the definition
            // count stays 0.
            if (selectedSpinSystemIndex >= 0 && selectedSpinSystemIndex < numSpinSystems)
            {
                numSpinDefs = simulation.getDefinitionCount(selectedSpinSystemIndex);
            }
        }

        // "Select All" needs a selected spin system that has spin definitions
        boolean isSpinSystemSelected = isActive && simulation != null &&
                selectedSpinSystemIndex != -1 && selectedSpinSystemIndex < numSpinSystems &&
                simulation.getDefinitionCount(selectedSpinSystemIndex) > 0;
        // Select All is disabled once every definition is already selected, for example 4
        // definitions with 4 selected.
        selectAllAction.setEnabled(isSpinSystemSelected && numSpinDefs > selectedSpinDefs.size());
        undoAction.setEnabled(isActive && simulator.getUndoSupport().canUndo());
        redoAction.setEnabled(isActive && simulator.getUndoSupport().canRedo());
    }

    /**
     * Updates the states of the view actions.
     */
    private void updateViewActionStates()
    {
        OverlayLinesSettings store = simulator.getStore();
        boolean isActive = store.isActive();
        Simulation simulation = store.getSpinSystem();
        boolean isOpen = isActive && simulation != null;

        toggleSpinNavigatorAction.setEnabled(isOpen);
        toggleJValuesDraggerAction.setEnabled(isOpen);

        int selectedSpinSystemIndex = store.getSelectedSpinSystem();
        // With no simulation both counts stay 0, which by itself keeps cluster navigation
        // disabled.
        int numSpinSystems = simulation != null ? simulation.getSystemCount() : 0;
        int numSpinDefs = 0;
        if (simulation != null)
        {
            // Definitions are summed across all spin systems, not only the selected one, so any
            // definition anywhere allows navigation.
            for(int index = 0; index < simulation.getSystemCount(); ++index)
            {
                numSpinDefs += simulation.getDefinitionCount(index);
            }
        }

        boolean canClusterNav = isActive && simulation != null &&
                                selectedSpinSystemIndex != -1 && selectedSpinSystemIndex < numSpinSystems &&
                                numSpinDefs > 0;
        boolean isShowNavigator = store.isShowNavigator();
        // Cluster navigation is also gated on the navigator being shown.
        zoomToClusterNextAction.setEnabled(canClusterNav && isShowNavigator);
        zoomToClusterPrevAction.setEnabled(canClusterNav && isShowNavigator);
    }

    /**
     * Updates the states of the spin system actions.
     */
    private void updateSpinSystemActionStates()
    {
        OverlayLinesSettings store = simulator.getStore();
        Simulation simulation = store.getSpinSystem();
        boolean isActive = store.isActive();
        Set<?> selectedSpinDefs = store.getSelectedSpinDefs();
        boolean isAddingMode = store.isAddingMode();

        // Splits and couplings are counted separately because uncouple needs one coupling and zero
        // splits, while edit and remove use the combined total.
        int selectedSplitsCount = store.getSelectedSplits().size();
        int selectedCouplingsCount = store.getSelectedCouplings().size();
        int selectedItemsCount = selectedCouplingsCount + selectedSplitsCount;

        addSpinSystemAction.setEnabled(isActive && simulation != null);
        removeSpinSystemAction.setEnabled(
                isActive && simulation != null &&
                simulation.getSystemCount() > 1);             // you can't remove the only spin system

        addSpinDefModeAction.setEnabled(isActive && simulation != null);
        // Enable for one or more spin definitions selcted and no spin definition being added
        reassignSpinDefAction.setEnabled(
        		isActive && simulation != null &&
        		!isAddingMode &&
                selectedSpinDefs.size() > 0);
        // Enable only if one or more spin definitions are selected 
        removeSpinDefinitionAction.setEnabled(
                isActive && simulation != null &&
                !isAddingMode &&
                selectedSpinDefs.size() > 0);
        // Every spin-definition and modifier action is disabled while adding mode is on.
        addJModifierAction.setEnabled(
                isActive && simulation != null &&
                !isAddingMode &&
                selectedSpinDefs.size() == 1);              // you can only add modifiers to one spindef at a time
        editJModifierAction.setEnabled(                     // enable if exactly one split or coupling is selected
                isActive && simulation != null &&
                !isAddingMode &&
                selectedItemsCount == 1);
        removeJModifierAction.setEnabled(                   // enable if one or more modifiers is selected
                isActive && simulation != null &&
                !isAddingMode &&
                selectedItemsCount > 0);
        uncoupleJModifierAction.setEnabled(                 // enable if exactly one coupling line and no split is selected
                isActive && simulation != null &&
                !isAddingMode &&
                selectedCouplingsCount == 1 &&
                selectedSplitsCount == 0);
        // Whether grouping can apply is delegated to the command itself, so the menu state matches
        // what executing it would do.
        groupJModifierAction.setEnabled(                    // enable if there is a group function that will succeed
                isActive && simulation != null &&
                !isAddingMode &&
                GroupJModifierCommand.canApply(simulator));
    }

    private void updateExportActionState()
    {
        OverlayLinesSettings store = simulator.getStore();
        boolean isActive = store.isActive();
        
        // Export needs a loaded simulation and at least one subtraction line.
        int sub_lines = store.getSubtractionLines().size();
        boolean active_sub_line = store.getSpinSystem() != null && sub_lines > 0;
        
        exportSubtractionLineAction.setEnabled(isActive && active_sub_line);
    }
    /**
     * Menu Toggle Action responsible for displaying either "Group" or "Unroup" on a toggle menu item based on the
     * current selection state of the overlay line.
     */
    public static class GroupToggleAction extends ToggleAction
    {
        /**
         * Creates a new toggle action to use for the Group J-Values Action.
         * @param parent parent tool for the group toggle action
         */
        public GroupToggleAction(SimulatorTool parent)
        {
            // Initialize base
            super(parent, OverlayLinesSettings.ChangeType.SELECTED_SPLITS);

            // Initialize fields
            setText(SimulatorMessages.ungroupJModifierActionName$);
            // The initial text is the ungroup form; onChange switches it to group once more than
            // one split is selected.
            setGraphic(IconLoader.loadImage("/graphics/icons/simulator/24x24/group.jmodifier.png"));

            // Listen for selection changes
            bindTo(parent.getStore(), OverlayLinesSettings.ChangeType.SELECTED_SPLITS);

            // Let the action base handle the action
            addActionHandler(event -> parent.execute(new GroupJModifierCommand(parent)));
        }

        /**
         * Called when data changes within the tool that might cause the state of the action to change.
         * @param source object that contains the changed data
         * @param change the data that changed
         */
        @Override
        protected void onChange(ChangeSource source, Object change)
        {
            // The store passed in is assumed to be the OverlayLinesSettings this action was bound
            // to; another ChangeSource would fail the cast.
            boolean multipleSelected = ((OverlayLinesSettings)source).getSelectedSplits().size() > 1;
            // Zero or one selected split shows the ungroup text, and two or more show the group
            // text.
            if(multipleSelected)
            {
                setText(SimulatorMessages.groupJModifierActionName$);
            }
            else
            {
                setText(SimulatorMessages.ungroupJModifierActionName$);
            }
        }
    }

    /**
     * Toggle menu item responsible for toggling the add spin definition mode on and off.
     */
    public static class AddSpinDefModeAction extends ToggleAction
    {
        /**
         * The base listens to both adding-mode and simulation changes, but bindTo below covers
         * adding mode only.
         */
        public AddSpinDefModeAction(SimulatorTool simulator)
        {
            // Initialize base
            super(simulator, OverlayLinesSettings.ChangeType.ADDING_MODE_SS, OverlayLinesSettings.ChangeType.SIMULATION);

            // Initialize fields
            setAccelerator(KeyCombination.valueOf(SimulatorMessages.toggleAddModeActionHotKey$));

            // Listen for changes to "adding" mode
            bindTo(simulator.getStore(), OverlayLinesSettings.ChangeType.ADDING_MODE_SS);

            // Let the action base handle the action
            addActionHandler(event -> simulator.execute(new ToggleAddingModeCommand(simulator)));
        }

        /**
         * Called when data changes within the tool that might cause the state of the action to change.
         * @param source object that contains the changed data
         * @param change the data that changed
         */
        @Override
        protected void onChange(ChangeSource source, Object change)
        {
            OverlayLinesSettings store = (OverlayLinesSettings)source;
            if(store.isAddingMode())
            {
                setText(SimulatorMessages.toggleAddSpinDefModeOffActionName$);
                // The off icon is shown while adding mode is on, because it depicts what clicking
                // will do next.
                setGraphic(addSpinDefOffIcon);
            }
            else
            {
                setText(SimulatorMessages.toggleAddSpinDefModeOnActionName$);
                setGraphic(addSpinDefOnIcon);
            }
        }

        /** The icon to use on the toggle button while adding mode is off */
        private static final Image addSpinDefOnIcon =
            IconLoader.loadImage("/graphics/icons/simulator/24x24/add.spindef.on.png");

        /** The icon to use on the toggle button while adding mode is on */
        private static final Image addSpinDefOffIcon =
            IconLoader.loadImage("/graphics/icons/simulator/24x24/add.spindef.off.png");
    }

}
