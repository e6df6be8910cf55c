package bratenia.ccma.customizer;

import bratenia.ccma.application.command.args.CommandArguments;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.control.ToggleAction;
import bratenia.ccma.core.module.overlay.OverlayActions;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.ChangeType;
import bratenia.ccma.b.commands.ComputeDetailsCommand;
import bratenia.ccma.simulator.commands.general.ExitCommand;
import bratenia.ccma.customizer.ui.commands.GroupPeaksCommand;
import bratenia.ccma.b.commands.ManageClusterIdsCommand;
import bratenia.ccma.customizer.ui.commands.RemovePeaksCommand;
import bratenia.ccma.clusters.ClusterGenerateAction;
import bratenia.ccma.clusters.PeakOptimizeAction;
import bratenia.ccma.customizer.ui.commands.cluster.PhSensitivitiesAction;
import bratenia.ccma.customizer.ui.commands.debug.RandomCompoundCommand;
import bratenia.ccma.customizer.ui.commands.file.CompoundFileCloseTask;
import bratenia.ccma.gui.commands.edit.fileimport.CompoundFileImportTask;
import bratenia.ccma.customizer.ui.commands.file.CompoundFileSaveTask;
import bratenia.ccma.gui.commands.edit.fileimport.FileImportTask;
import bratenia.ccma.customizer.ui.commands.mode.AddPeakCommand;
import bratenia.ccma.customizer.ui.commands.mode.ToggleClusterNavigatorCommand;
import bratenia.ccma.customizer.ui.commands.mode.ToggleSelectionModeCommand;
import bratenia.ccma.b.commands.peaks.AdjustTransform;
import bratenia.ccma.b.commands.peaks.CalibrationTask;
import bratenia.ccma.b.commands.peaks.EditTransformTask;
import bratenia.ccma.customizer.ui.commands.selection.SelectAllCommand;
import bratenia.utils.expr.Expression;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Range;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.Set;

import javafx.scene.image.Image;
import javafx.scene.input.KeyCombination;

/**
 * Factory for creating actions for the customizer.
 */
public final class CustomizerActions extends OverlayActions {

    /**
     * Set by the constructor and never reassigned there; the action lambdas below read it only
     * when an action fires, so a null window surfaces at the first click rather than at
     * construction.
     */
    private MainWindow window = null;
    
    /**
     * Construct a new default instance of the customizer actions supplier for the given window.
     * 
     * @param window Main window for which to create menu actions
     */
    public CustomizerActions(final MainWindow window) {
        // The superclass receives the window before the null check, so a null window reaches
        // OverlayActions first; the check below guards only the code that follows it.
        super(window);
        this.window = window;
        Preconditions.checkNotNull(this.window);
        // Assigned in the constructor, unlike the other actions, which are field initializers;
        // AddPeakAction reads the window's customizer while it is being built, so it needs the
        // window passed in directly.
        addPeakAction = new AddPeakAction(this.window);
    }
    
    /**
     * The add-peak toggle is disposed before the superclass, so it stops reacting to changes while
     * the shared state it listens to still exists.
     */
    @Override
    public void dispose() {
        addPeakAction.dispose();
        super.dispose();
    }
    
    /**
     * Must run on the FX thread, since it changes the enabled state of UI actions; the check fails
     * fast when called from another thread.
     */
    @Override
    protected void updateActions() {
        // Every helper below re-reads the customizer state, so the order of the calls does not
        // matter; each one must treat a null compound as "no compound open".
        FxThreads.checkFxThread(true);
        super.updateActions();
        updateFileActions();
        updateSelectionActions();
        updateViewActions();
        updatePeakActions();
        updateClusterActions();
        updateMiscActions();
        updateHistoryActions();
    }
    
    /** Re-evaluates which actions are enabled, on the FX thread. */
    public void refreshActions() {
        FxThreads.runOnFxThread(this::updateActions);
    }

    /**
     * Execute file actions updates.
     */
    private void updateFileActions() {
        final OverlayLinesCustomizer mgr = this.window.getCustomizer();
        final Compound compound = mgr.getCompound();
        final boolean appUnblocked = mgr.isUnblocked();
        final boolean compoundOpen = (compound != null);
        final boolean compoundBusy = mgr.isBusy();
        this.newFileAction.setEnabled(appUnblocked);
        this.openFileAction.setEnabled(appUnblocked);
        // Save needs unsaved changes and an idle compound; Save As skips the modified test, so a
        // clean compound can still be written to a new file.
        this.saveFileAction.setEnabled(appUnblocked && compoundOpen && mgr.isModified() && ! compoundBusy);
        this.saveFileAsAction.setEnabled(appUnblocked && compoundOpen && ! compoundBusy);
        this.importFileAction.setEnabled(appUnblocked);
        // Close and details do not test the busy flag, unlike the two save actions.
        this.closeFileAction.setEnabled(appUnblocked && compoundOpen);
        this.compoundDetailsAction.setEnabled(appUnblocked && compoundOpen);
        this.exitAction.setEnabled(appUnblocked);
    }
    
    /**
     * Execute selection actions updates.
     */
    private void updateSelectionActions() {
        final OverlayLinesCustomizer mgr = this.window.getCustomizer();
        final Compound compound = mgr.getCompound();
        final boolean appUnblocked = mgr.isUnblocked();
        final boolean compoundOpen = (compound != null);
        // The compoundOpen test comes first and short-circuits, so getPeakCount is never called on
        // a null compound.
        final boolean allLinesSelected = compoundOpen && mgr.getSelectedPeaks().size() == compound.getPeakCount();
        // Select All is disabled once every peak is selected, by comparing counts only: with 5
        // peaks and 5 selected it is off; with 0 peaks and 0 selected it is also off.
        this.selectAllAction.setEnabled(appUnblocked && compoundOpen && ! allLinesSelected);
        this.toggleSelectionModeAction.setEnabled(appUnblocked && compoundOpen);
    }
    
    /**
     * Execute view actions updates.
     */
    private void updateViewActions() {
        final OverlayLinesCustomizer mgr = this.window.getCustomizer();
        final boolean appUnblocked = mgr.isUnblocked();
        final Compound compound = mgr.getCompound();
        final boolean compoundOpen = (compound != null);
        // A closed compound counts as zero clusters, which disables both cluster views below.
        final int clusterCount = (compound == null ? 0 : compound.getClusterCount());
        final boolean clusterNavigatorSelected = mgr.isClusterNavigatorSelected();
        this.toggleClusterNavigatorAction.setEnabled(appUnblocked && compoundOpen);
        // The navigator and legend actions need at least one cluster and the navigator selected;
        // the toggle itself needs only an open compound.
        this.clusterNavigatorAction.setEnabled(appUnblocked && compoundOpen &&
                                               clusterCount > 0 && clusterNavigatorSelected);
        this.clusterLegendAction.setEnabled(appUnblocked && compoundOpen && 
                                            clusterCount > 0 && clusterNavigatorSelected);
    }
    
    /**
     * Execute peak actions updates.
     */
    private void updatePeakActions() {
        final OverlayLinesCustomizer mgr = this.window.getCustomizer();
        final Compound compound = mgr.getCompound();
        final boolean appUnblocked = mgr.isUnblocked();
        final boolean compoundOpen = (compound != null);
        // Lines and peaks are counted separately: the transform window editor needs exactly one
        // selected line, while the peak actions need at least one selected peak.
        final int selectedLinesCount = mgr.getSelectedLines().size();
        final int selectedPeakCount = mgr.getSelectedPeaks().size();
        // -1 stands for no selected cluster; grouping is allowed only then.
        final int clusterNumber = mgr.getSelectedClusterNumber();
        this.addPeakAction.setEnabled(appUnblocked && compoundOpen);
        this.editPeaksAction.setEnabled(appUnblocked && compoundOpen && selectedPeakCount > 0);
        this.removePeaksAction.setEnabled(appUnblocked && compoundOpen && selectedPeakCount > 0);
        this.groupPeaksAction.setEnabled(appUnblocked && compoundOpen && 
                                         selectedPeakCount > 0 && clusterNumber == -1 );
        this.editTransformWindowAction.setEnabled(appUnblocked && compoundOpen && 
                                                  selectedPeakCount > 0 && selectedLinesCount == 1);
        // Both transform-window actions skip the compoundOpen test because their helpers return
        // false for a null compound.
        this.defaultTransformWindowsSelectedAction.setEnabled(appUnblocked && hasNonDefaultTransformWindows(mgr, compound));
        this.clearSelectedTransformWindowsAction.setEnabled(appUnblocked && hasUnclearedTransformWindows(mgr, compound));
    }
    
    /**
     * Execute cluster actions updates.
     */
    private void updateClusterActions() {
        final OverlayLinesCustomizer mgr = this.window.getCustomizer();
        // Generate and optimize need exactly one source; with zero or several sources both stay
        // disabled.
        final boolean singleSourceSetUp = (mgr.getSources().getCount() == 1);
        final int selectedPeakCount = mgr.getSelectedPeaks().size();
        final Compound compound = mgr.getCompound();
        final boolean appUnblocked = mgr.isUnblocked(); 
        final boolean clinicalModuleAvailable = (mgr.getClinicalModule() != null);
        final boolean compoundOpen = (compound != null);
        // Generation also needs a selected region (in points); optimization does not check for one.
        final boolean ptsUnitAvailable = (mgr.getRange(Unit.PTS)!= null );
        final int clusterCount = (compound == null ? 0 : compound.getClusterCount());
        final boolean clustersDefined = compoundOpen && (clusterCount > 0);
        this.generateClusterAction.setEnabled(appUnblocked && compoundOpen && 
                                              clinicalModuleAvailable && singleSourceSetUp && 
                                              ptsUnitAvailable);
        this.optimizePeaksAction.setEnabled(appUnblocked && compoundOpen && 
                                            clinicalModuleAvailable && singleSourceSetUp && 
                                            selectedPeakCount > 0);
        // pH sensitivities needs at least one cluster, but managing cluster IDs needs at least
        // two.
        this.phSensitivitiesAction.setEnabled(appUnblocked && compoundOpen && 
                                              clinicalModuleAvailable && clustersDefined);
        this.manageClusterIDsAction.setEnabled(appUnblocked && compoundOpen && 
                                               clinicalModuleAvailable && clusterCount > 1);
    }
    
    /**
     * Miscellaneous actions updates; currently there are none.
     */
    private void updateMiscActions() {
    }
    
    /**
     * Check whether any selected line in the given overlay manager has a transform window
     * in the given compound other than the cleared one.
     * 
     * @param pOverlayMgr Overlay manager of interest
     * @param pCompound Compound of interest
     * @return Whether a non-cleared transform window exists
     */
    private static boolean hasUnclearedTransformWindows(final OverlayLinesCustomizer pOverlayMgr, 
                                                     final Compound pCompound) {
        // Returns false for a null compound or an empty selection, and stops at the first line
        // whose window is not the cleared pair.
        boolean nonDefaultFound = false;
        if (pCompound != null) {
            final Set<Integer> selectedSpectra = pOverlayMgr.getSelectedLines();
            if (selectedSpectra.size() > 0) {
                final Iterator<Integer> iter = selectedSpectra.iterator();
                while (iter.hasNext() && ! nonDefaultFound) {
                    final Integer spectrumIndex = iter.next();
                    final Expression fromBar = pCompound.getLowerBoundExpression(spectrumIndex);
                    final Expression toBar = pCompound.getUpperBoundExpression(spectrumIndex);
                    // A window counts as cleared only when both bounds equal the cleared
                    // constants; if only one bound matches, it is still uncleared.
                    if ( !(fromBar.equals(Expression.CLEARED_FROM) && toBar.equals(Expression.CLEARED_TO)) ) {
                        nonDefaultFound = true;
                    }
                }
            }
        }
        return nonDefaultFound;
    }
        
    /**
     * Check whether the transform window of any selected line in the given overlay manager
     * differs from the default range of that line in the given compound.
     * 
     * @param pOverlayMgr Overlay manager of interest
     * @param pCompound Compound of interest
     * @return Whether any window has non-default values
     */
    private boolean hasNonDefaultTransformWindows(final OverlayLinesCustomizer pOverlayMgr,
                                         final Compound pCompound) {
        // Same loop as the cleared check, but each bound is compared with the line's own default
        // range, so the default can differ from line to line.
        boolean nonDefaultFound = false;
        if (pCompound != null) {
            final Set<Integer> selectedSpectra = pOverlayMgr.getSelectedLines();
            if (selectedSpectra.size() > 0) {
                final Iterator<Integer> iter = selectedSpectra.iterator();
                while (iter.hasNext() && ! nonDefaultFound) {
                    final Integer spectrumIndex = iter.next();
                    final Expression fromBarExp = pCompound.getLowerBoundExpression(spectrumIndex);
                    final Expression toBarExp = pCompound.getUpperBoundExpression(spectrumIndex);
                    // The range bounds are wrapped as Expressions so they can be compared with
                    // equals against the stored bar expressions.
                    final Range defaultBarRange = (AdjustTransform.defaultRange(pCompound.getLine(spectrumIndex)));
                    final Expression defaultFromBarExp = Expression.valueOf(defaultBarRange.getStart());
                    final Expression defaultToBarExp = Expression.valueOf(defaultBarRange.getEnd());
                    if ( !(fromBarExp.equals(defaultFromBarExp) &&
                                    toBarExp.equals(defaultToBarExp)) ) {
                        nonDefaultFound = true;
                    }
                }
            }
        }
        return nonDefaultFound;
    }
        
    // Toggle action for adding peaks.
    public static class AddPeakAction extends ToggleAction {
        /**
         * Both icons are static, so they are loaded once for the class and shared by every
         * instance.
         */
        private static  final Image addPeakOnIcon  = 
                                       IconLoader.loadImage("/graphics/icons/customizer/24x24/addpeak.on.png");
        private static  final Image addPeakOffIcon = 
                                       IconLoader.loadImage("/graphics/icons/customizer/24x24/addpeak.off.png");
        // Construct action attached to given window.
        public AddPeakAction(final MainWindow pWindow) {
            // Listens for add-mode changes and compound changes, so the label stays in sync after
            // a compound switch.
            super(     pWindow, ChangeType.ADDING_MODE_CS, ChangeType.COMPOUND);
            setAccelerator(KeyCombination.valueOf(Messages.toggleAddModeActionHotKey$));
            // Called once here so the text and icon match the current mode before the first change
            // notification arrives.
            update(pWindow.getCustomizer(), ChangeType.ADDING_MODE_CS);
            setOnAction(evt -> { pWindow.execute(new AddPeakCommand(pWindow)); });
        }
        /** {@inheritDoc} */
        @Override
        protected void update(final ChangeSource pChangeSource, final Object pArg) {
            // Shows the action that would happen next: while adding, it offers "off" with the off
            // icon; otherwise it offers "on".
            if (((OverlayLinesCustomizer)pChangeSource).isAddingPeaks()) {
                setText(Messages.toggleAddPeakModeOffActionName$);
                setIcon(addPeakOffIcon);  
            } else {
                setText(Messages.toggleAddPeakModeOnActionName$);
                setIcon(addPeakOnIcon);  
            }            
        }
    };

    /** Action for creating a new compound file. */
    public final MenuAction newFileAction = 
                                    MenuActionBuilder.create().text(Messages.openCompoundFileNewActionName$)
    .icon("/graphics/icons/common/24x24/new.png")
    .hotKey(Messages.openCompoundFileNewActionHotKey$).onAction(evt -> {
        // The field initializers below read this.window, which the constructor has not set yet;
        // that is fine only because the lambdas run later, when an action fires.
        this.window.execute(FileImportTask.createNew(this.window)); }).build();
    
    /** Action for opening an existing compound file. */
    public final MenuAction openFileAction = 
                                    MenuActionBuilder.create().text(Messages.openCompoundFileOpenActionName$)
    .icon("/graphics/icons/common/24x24/open.png")
    .hotKey(Messages.openCompoundFileOpenActionHotKey$).onAction(evt -> {
        this.window.execute(
            new FileImportTask(this.window,new CommandArguments())); }).build();
    
    /** Action for saving the current compound file. */
    public final MenuAction saveFileAction = 
                                    MenuActionBuilder.create().text(Messages.saveCompoundFileSaveActionName$)
    .icon("/graphics/icons/common/24x24/save.png")
    .hotKey(Messages.saveCompoundFileSaveActionHotKey$).onAction(evt -> {
        // false keeps the current file; Save As passes true.
        this.window.execute(new CompoundFileSaveTask(this.window, false)); }).build();
    
    /** Action for saving the current compound to a new file. */
    public final MenuAction saveFileAsAction = 
                                    MenuActionBuilder.create().text(Messages.saveCompoundFileSaveAsActionName$)
    .icon("/graphics/icons/common/24x24/save.as.png")
    .onAction(evt -> {this.window.execute(new CompoundFileSaveTask(this.window, true)); }).build();
         
    /** Toggle action for the peak adding mode. */  
    public final MenuAction addPeakAction;  
   
    /** Action for importing a compound file. */
    public final MenuAction importFileAction = 
                                    MenuActionBuilder.create().text(Messages.importCompoundFileActionName$)
    .icon("/graphics/icons/common/24x24/import.png").onAction(evt -> {
        this.window.execute(new CompoundFileImportTask(this.window, new CommandArguments())); 
    }).build();
    
    /** Action for closing the current compound file. */
    public final MenuAction closeFileAction = 
                                    MenuActionBuilder.create().text(Messages.closeCompoundFileActionName$)
    .icon("/graphics/icons/common/24x24/folder.closed.png")
    .hotKey(Messages.closeCompoundFileActionHotKey$).onAction(evt -> {
        // Closing goes through the close task with true; exit uses a separate command.
        this.window.execute(new CompoundFileCloseTask(this.window, true)); }).build();
    
    /** Action for showing the compound details. */
    public final MenuAction compoundDetailsAction = 
                                    MenuActionBuilder.create().text(Messages.compDetailsActionName$)
    .icon("/graphics/icons/customizer/24x24/compound.details.png")
    .onAction(evt -> { this.window.execute(new ComputeDetailsCommand(this.window)); }).build();
   
    /** Action for exiting the customizer. */
    public final MenuAction exitAction = 
                                    MenuActionBuilder.create().text(Messages.exitCustomizerActionName$)
    .icon("/graphics/icons/common/24x24/exit.png").onAction(evt -> {
        this.window.execute(new ExitCommand(this.window)); }).build();
     
    /** Action for selecting all the spectral lines. */
    public final MenuAction selectAllAction = 
                                    MenuActionBuilder.create().text(Messages.selectAllActionName$)
    .icon("/graphics/icons/common/24x24/select.all.png")
    .hotKey(Messages.selectAllActionHotKey$).onAction(evt -> {
        this.window.execute(new SelectAllCommand(this.window)); }).build();
                
    /** Action for toggling the selection mode. */
    public final MenuAction toggleSelectionModeAction = 
                                    MenuActionBuilder.create().text(Messages.toggleSelectionModeActionName$)
    .hotKey(Messages.toggleSelectionModeActionHotKey$).onAction(evt -> {
        this.window.execute(new ToggleSelectionModeCommand(this.window)); }).build();
    
    /** Action for toggling the cluster navigator. */
    public final MenuAction toggleClusterNavigatorAction = 
                                    MenuActionBuilder.create().text(Messages.toggleClusterNavigatorActionName$)
    .onAction(evt -> {this.window.execute(new ToggleClusterNavigatorCommand(this.window.getCustomizer())); }).build();
    
    /** Action for allowing the user to edit one or more peaks. */
    public final MenuAction editPeaksAction = 
                                    MenuActionBuilder.create().text(Messages.editPeaksActionName$)
    .icon("/graphics/icons/customizer/24x24/edit.peaks.png")
    .toolTip(Messages.editPeaksActionToolTip$)
    .hotKey(Messages.editPeaksActionHotKey$).onAction(evt -> {
        this.window.execute(new CalibrationTask(this.window)); }).build();
    
    /** Action for allowing the user to remove one or more peaks. */
    public final MenuAction removePeaksAction = 
                                    MenuActionBuilder.create().text(Messages.removePeaksActionName$)
    .icon("/graphics/icons/customizer/24x24/remove.peak.png")
    .hotKey(Messages.removePeaksActionHotKey$).onAction(evt -> {
        this.window.execute(RemovePeaksCommand.create(this.window)); }).build();
    
    /** Action for allowing the user to group peaks. */
    public final MenuAction groupPeaksAction = 
                                    MenuActionBuilder.create().text(Messages.groupPeaksActionName$)
    .icon("/graphics/icons/customizer/24x24/group.peaks.png")
    .hotKey(Messages.groupPeaksActionHotKey$).onAction(evt -> {
        this.window.execute(new GroupPeaksCommand(this.window)); }).build();
    
    /** Action for allowing the user to edit the peak transform window of one or more selected
     * spectral lines. */
    public final MenuAction editTransformWindowAction = 
                                    MenuActionBuilder.create().text(Messages.editTransformWindowActionName$)
    .icon("/graphics/icons/customizer/24x24/edit.transform.png")
    .hotKey(Messages.editTransformWindowActionHotKey$).onAction(evt -> {
        this.window.execute(EditTransformTask.create(this.window)); }).build();
    
    /** Action for allowing the user to restore the default peak transform windows for all of the
     * selected lines. */
    public final MenuAction defaultTransformWindowsSelectedAction = 
                         MenuActionBuilder.create().text(Messages.defaultTransformWindowsSelectedActionName$)
    .icon("/graphics/icons/customizer/24x24/create.transform.png").onAction(evt -> {
        // Restore sets the windows back to each line's default range; the clear action sets them
        // to the cleared pair. Each action is enabled by its matching helper above.
        this.window.execute(AdjustTransform.createRestoreDefaults(this.window)); }).build();
    
    /** Action for allowing the user to clear the peak transform windows for all of the
     * selected lines. */
    public final MenuAction clearSelectedTransformWindowsAction = 
                     MenuActionBuilder.create().text(Messages.clearSelectedTransformWindowsActionName$)
    .icon("/graphics/icons/customizer/24x24/clear.transforms.png").onAction(evt -> {
        this.window.execute(AdjustTransform.createClearAll(this.window)); }).build();
    
    /** Action for allowing the user to generate a cluster. */
    public final MenuAction generateClusterAction = 
                                    MenuActionBuilder.create().text(Messages.generateClusterActionName$)
    .icon("/graphics/icons/customizer/24x24/generate.cluster.png")
    .hotKey(Messages.generateClusterActionHotKey$).onAction(evt -> {
        this.window.execute(new ClusterGenerateAction(this.window)); }).build(); 
    
    /** Action for allowing the user to optimize peak positions. */      
    public final MenuAction optimizePeaksAction = 
                                    MenuActionBuilder.create().text(Messages.optimizePeaksActionName$)
    .icon("/graphics/icons/customizer/24x24/optimize.peaks.png")
    .hotKey(Messages.optimizePeaksActionHotKey$).onAction(evt -> {
        this.window.execute(new PeakOptimizeAction(this.window)); }).build(); 
    
    /** Action for the pH sensitivities. */
    public final MenuAction phSensitivitiesAction = 
                                    MenuActionBuilder.create().text(Messages.phSensitivitiesActionName$)
    .icon("/graphics/icons/customizer/24x24/ph.sensitivities.png")
    .hotKey(Messages.phSensitivitiesActionHotKey$).onAction(evt -> {
        this.window.execute(new PhSensitivitiesAction(this.window)); }).build(); 
    
    /** Action for allowing the user to manage cluster IDs. */
    public final MenuAction manageClusterIDsAction = 
                                    MenuActionBuilder.create()
    .text(Messages.manageClusterIDsActionName$)
    .icon("/graphics/icons/customizer/24x24/manage.clusterids.png").onAction(evt -> {
        this.window.execute(new ManageClusterIdsCommand(this.window)); }).build();
    
    /** Debug action for a random compound. */
    public final MenuAction randomCompoundAction = 
                                    MenuActionBuilder.create()
    .text("Random compound")
    .icon("/graphics/icons/common/24x24/debug.green.png").onAction(evt -> {window.execute(
                                        new RandomCompoundCommand(this.window)); }).build();
    
    // ---- history of the compound edits -----------------------------------------------------

    private final java.util.Deque<UndoableEdit> done = new java.util.ArrayDeque<>();
    private final java.util.Deque<UndoableEdit> undone = new java.util.ArrayDeque<>();

    /**
     * Keeps an edit that ran for undo: one that is undoable, not cancelled and changed something.
     * An edit that merges into the last one kept becomes part of it.
     */
    public void record(final Runnable task) {
        if (!(task instanceof UndoableEdit)) {
            return;
        }
        final UndoableEdit edit = (UndoableEdit) task;
        if (!edit.isUndoable() || edit.isCancelled() || edit.isNoOp()) {
            return;
        }
        synchronized (done) {
            if (done.isEmpty() || !done.peek().mergeWith(edit)) {
                done.push(edit);
            }
            undone.clear();
        }
        this.window.getCustomizer().setModified(true); // an edit of the compound leaves it to be saved, as undo and redo do
        refreshActions();
    }

    /** Forgets the edits kept for undo, as when another compound is opened. */
    public void clearHistory() {
        synchronized (done) {
            done.clear();
            undone.clear();
        }
        refreshActions();
    }

    private void step(final java.util.Deque<UndoableEdit> from, final java.util.Deque<UndoableEdit> to) {
        final UndoableEdit edit;
        synchronized (done) {
            edit = from.poll();
        }
        if (edit != null) {
            final UndoableEdit inverse = edit.copy();
            if (inverse instanceof AbstractTask && !((AbstractTask) inverse).isFxTask()) { // runs on the module's worker
                this.window.enqueue(() -> { inverse.run(); FxThreads.runLater(() -> stepped(to, inverse)); });
            } else {
                inverse.run();
                stepped(to, inverse);
            }
        }
    }

    private void stepped(final java.util.Deque<UndoableEdit> to, final UndoableEdit inverse) {
        synchronized (done) {
            to.push(inverse);
        }
        this.window.getCustomizer().setModified(true);
        refreshActions();
    }

    private static String stepName(final java.util.Deque<UndoableEdit> edits, final boolean undo) {
        final UndoableEdit edit = edits.peek();
        final String name = edit == null ? null : undo ? edit.getUndoName() : edit.getRedoName();
        return name == null || name.isEmpty() ? (undo ? Messages.undoActionName$ : Messages.redoActionName$)
            : Messages.printf(undo ? Messages.undoNamedActionName$ : Messages.redoNamedActionName$, name);
    }

    /** Moves the view by the fraction of its width, to the left for a negative fraction. */
    private void scrollView(final double fraction) {
        final bratenia.ccma.zoom.ZoomController zoom = this.window.getSpectrumView().getZoomController();
        zoom.applyZoom(zoom.getZoom().translate(fraction, 0.0), bratenia.ccma.zoom.ZoomController.ZoomMode.SINGLE, true);
    }

    /** Moves the view, keeping its size, to center on the selected peaks. */
    private void centerOnSelection() {
        final OverlayLinesCustomizer mgr = this.window.getCustomizer();
        final Compound compound = mgr.getCompound();
        final bratenia.ccma.convert.SpectralAxis axis = mgr.getSpectralAxis();
        if (compound == null || axis == null || mgr.getSelectedPeaks().isEmpty()) {
            return;
        }
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        for (bratenia.ccma.core.model.compound.cluster.ClusterIndex peak : mgr.getSelectedPeaks()) {
            final double pts = axis.convert(Unit.PPM, Unit.PTS, compound.getPpm(peak.getCluster(), peak.getPeak()));
            low = Math.min(low, pts);
            high = Math.max(high, pts);
        }
        final bratenia.ccma.graph.view.SpectrumPlotCanvas canvas = this.window.getSpectrumView();
        final javafx.geometry.Rectangle2D all = canvas.getViewport();
        final bratenia.ccma.zoom.ZoomController zoom = canvas.getZoomController();
        final double cx = ((low + high) / 2.0 - all.getMinX()) / all.getWidth();
        zoom.applyZoom(zoom.getZoom().withCenter(cx, zoom.getZoom().getCenterY()),
            bratenia.ccma.zoom.ZoomController.ZoomMode.SINGLE, true);
    }

    /** Prints the graph of the compound on a printer the user picks. */
    private void printGraph() {
        final javafx.print.PrinterJob job = javafx.print.PrinterJob.createPrinterJob();
        if (job != null && job.showPrintDialog(this.window.getStage())) {
            if (job.printPage(this.window.getSpectrumView())) {
                job.endJob();
            } else {
                job.cancelJob();
            }
        }
    }

    /** Opens the compound's own file again: without keeping anything (revert), or keeping the view (reload). */
    private void openAgain(final boolean keepView) {
        final bratenia.ccma.document.state.DocumentState.DocumentFile file = this.window.getCustomizer().getFile();
        if (file != null) {
            this.window.execute(new FileImportTask(this.window, new CommandArguments(
                com.google.common.collect.ImmutableMap.of("opened.file", file.getPath(),
                    "preserve.zoom", keepView, "preserve.overlays", keepView))));
        }
    }

    /** Updates the actions that follow the document and the edit history. */
    private void updateHistoryActions() {
        final OverlayLinesCustomizer mgr = this.window.getCustomizer();
        final boolean appUnblocked = mgr.isUnblocked();
        final boolean hasFile = mgr.getFile() != null && mgr.getCompound() != null;
        synchronized (done) {
            this.undoAction.setEnabled(appUnblocked && !done.isEmpty());
            this.redoAction.setEnabled(appUnblocked && !undone.isEmpty());
            this.undoAction.setText(stepName(done, true));
            this.redoAction.setText(stepName(undone, false));
        }
        this.revertFileAction.setEnabled(appUnblocked && hasFile && mgr.isModified());
        this.reloadFileAction.setEnabled(appUnblocked && hasFile);
        this.cutAction.setEnabled(!this.removePeaksAction.isDisabled());
        this.fitPeaksAction.setEnabled(!this.optimizePeaksAction.isDisabled());
        this.fitAllAction.setEnabled(appUnblocked && mgr.getCompound() != null && mgr.getCompound().getPeakCount() > 0
                                     && mgr.getClinicalModule() != null && mgr.getSources().getCount() == 1);
        this.panAction.setEnabled(appUnblocked && !mgr.getSelectedPeaks().isEmpty());
        this.printAction.setEnabled(mgr.getCompound() != null);
    }

    /** Undoes the last compound edit. */
    public final MenuAction undoAction = MenuActionBuilder.create().text(Messages.undoActionName$)
    .icon("/graphics/icons/common/24x24/undo.png").hotKey(Messages.undoActionHotKey$)
    .onAction(evt -> step(done, undone)).build();

    /** Redoes the last undone compound edit. */
    public final MenuAction redoAction = MenuActionBuilder.create().text(Messages.redoActionName$)
    .icon("/graphics/icons/common/24x24/redo.png").hotKey(Messages.redoActionHotKey$)
    .onAction(evt -> step(undone, done)).build();

    /** Cuts the selected peaks out of the compound. */
    public final MenuAction cutAction = MenuActionBuilder.create().text(Messages.cutActionName$)
    .icon("/graphics/icons/common/24x24/cut.png").hotKey(Messages.cutActionHotKey$)
    .onAction(evt -> this.window.execute(RemovePeaksCommand.create(this.window))).build();

    /** Discards the changes by opening the compound's file again. */
    public final MenuAction revertFileAction = MenuActionBuilder.create().text(Messages.revertFileActionName$)
    .onAction(evt -> openAgain(false)).build();

    /** Opens the compound's file again, keeping the view and the overlays. */
    public final MenuAction reloadFileAction = MenuActionBuilder.create().text(Messages.reloadFileActionName$)
    .onAction(evt -> openAgain(true)).build();

    /** Exports the graph, from the File menu. */
    public final MenuAction exportFileAction = exportGraphAction;

    /** Prints the graph. */
    public final MenuAction printAction = MenuActionBuilder.create().text(Messages.printActionName$)
    .hotKey(Messages.printActionHotKey$).onAction(evt -> printGraph()).build();

    /** Fits the selected peaks to the overlay. */
    public final MenuAction fitPeaksAction = MenuActionBuilder.create().text(Messages.fitPeaksActionName$)
    .icon("/graphics/icons/customizer/24x24/optimize.peaks.png")
    .onAction(evt -> this.window.execute(new PeakOptimizeAction(this.window))).build();

    /** Fits all peaks of the compound to the overlay. */
    public final MenuAction fitAllAction = MenuActionBuilder.create().text(Messages.fitAllActionName$)
    .icon("/graphics/icons/customizer/24x24/generate.cluster.png").onAction(evt -> {
        this.window.execute(new SelectAllCommand(this.window));
        this.window.execute(new PeakOptimizeAction(this.window)); }).build();

    public final MenuAction zoomInAction = horizontalZoomIncreaseAction;

    public final MenuAction zoomOutAction = horizontalZoomDecreaseAction;

    public final MenuAction resetZoomAction = zoomOutFullyAction;

    /** Centers the view on the selected peaks. */
    public final MenuAction panAction = MenuActionBuilder.create().text(Messages.centerOnSelectionActionName$)
    .onAction(evt -> centerOnSelection()).build();

    /** Moves the view a quarter of its width to the left. */
    public final MenuAction leftSideBarAction = MenuActionBuilder.create().text(Messages.scrollLeftActionName$)
    .hotKey(Messages.scrollLeftActionHotKey$).onAction(evt -> scrollView(-0.25)).build();

    /** Moves the view a quarter of its width to the right. */
    public final MenuAction rightSideBarAction = MenuActionBuilder.create().text(Messages.scrollRightActionName$)
    .hotKey(Messages.scrollRightActionHotKey$).onAction(evt -> scrollView(0.25)).build();

    public final MenuAction toggleLeftSidebarAction = leftToggle;

    public final MenuAction toggleRightSidebarAction = rightToggle;

    public final MenuAction selectionToolAction = selectRegionAction;

    /** Shows or hides the graph overview. */
    public final MenuAction toggleNavigatorAction = MenuActionBuilder.create().text(Messages.toggleOverviewActionName$)
    .onAction(evt -> { final OverlayLinesCustomizer mgr = this.window.getCustomizer();
        mgr.setShowOverview(!mgr.isShowOverview()); }).build();

    /** Shows or hides the compound line. */
    public final MenuAction toggleCompoundAction = MenuActionBuilder.create().text(Messages.toggleCompoundLineActionName$)
    .onAction(evt -> { final OverlayLinesCustomizer mgr = this.window.getCustomizer();
        mgr.setShowCompound(!mgr.isShowCompound()); }).build();

    /** Moves the view to the next cluster, from the cluster navigator. */
    public final MenuAction clusterNavigatorAction = zoomToClusterNextAction;

    /** Moves the view to the previous cluster, from the cluster navigator. */
    public final MenuAction clusterLegendAction = zoomToClusterPrevAction;

    /** Generates a cluster from the selected region, from the region's menu. */
    public final MenuAction regionMenuAction = generateClusterAction;

} /* ENDCLASS */
