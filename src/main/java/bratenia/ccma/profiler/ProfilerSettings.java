/*
 * Holds every Profiler menu, toolbar and context-menu action as a final MenuAction built by
 * action(). The handlers reach the application through run (an edit executed on the FX thread),
 * submit (the application's task queue) or launch (another module). Handlers read the context
 * field only when fired, so creating them in field initialisers, which run before the constructor
 * assigns it, still works. Selection commands read and write the overlay lines' selected compounds
 * and channel map. Recorded edits push their inverses on an undo stack that undo and redo walk
 * through step, and the two actions' labels are refreshed after each change.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.command.document.FileDocument;
import bratenia.ccma.application.commands.documents.ProcessorDocument;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.document.state.DocumentCloseCommand;
import bratenia.ccma.document.state.DocumentSaveCommand;
import bratenia.ccma.document.state.DocumentSaveTask;
import bratenia.ccma.document.state.DocumentWriteTask;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.messages.FeatureDialogs;
import bratenia.ccma.prefs.PreferencesTool;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.profiler.cache.persistence.tasks.ProfilerSaveTask;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.autofit.AutofitTask;
import bratenia.ccma.autofit.ClearFitTask;
import bratenia.ccma.binning.BatchEditTask;
import bratenia.ccma.binning.CompoundTableExport;
import bratenia.ccma.binning.PDataExport;
import bratenia.ccma.binning.SpectralBinningTask;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.core.units.ConcUnit;
import bratenia.ccma.dialogs2.FilterCompoundsDialog;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.overlay.AddOverlayTask;
import bratenia.ccma.overlay.OverlaySession;
import bratenia.ccma.overlay.OverlayState;
import bratenia.ccma.overlaylines.OverlayLines.LineId;
import bratenia.ccma.profiler.commands.document.open.OpenSpectrumCommand;
import bratenia.ccma.profiler.controller.action.SelectionAction;
import bratenia.ccma.profiler.tasks.edit.metaprofile.AdjustConcScaleTask;
import bratenia.ccma.profiler.tasks.edit.metaprofile.ColorTask;
import bratenia.ccma.profiler.tasks.edit.metaprofile.PinTask;
import bratenia.ccma.profiler.tasks.edit.metaprofile.StarTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.event.EventHandler;
import javafx.print.PrinterJob;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;

/**
 * The Profiler's actions (menus, toolbar, context menus), its edit history and the preferences it
 * applies on start.
 */
public final class ProfilerSettings extends OverlaySession {
    /** The clipboard format of a copied profile: the annotations and concentrations of its compounds. */
    private static final DataFormat PROFILE_FORMAT = new DataFormat("application/x-profiler-profile");
    /**
     * Cap on the undo stack: when a push makes it hold 101 inverse edits, the oldest is dropped
     * from the tail, so at most 100 steps can be undone.
     */
    private static final int HISTORY_LIMIT = 100;

    /**
     * The application every handler talks to; it is assigned once, in the constructor, after the
     * field initialisers that build the actions have run.
     */
    private ProfilerApplication context;
    /**
     * Inverse edits, newest on top: popping and running the top reverses the most recently
     * recorded edit.
     */
    private final Deque<UndoableEdit> undoStack = new LinkedList<>();
    /**
     * Inverses of undone edits; only step fills it, and each newly recorded edit empties it.
     */
    private final Deque<UndoableEdit> redoStack = new LinkedList<>();
    /**
     * The last recorded edit, which is offered the next edit to merge with; it is null after undo,
     * redo or clearHistory, so a new edit never merges across them.
     */
    private UndoableEdit lastEdit = null;

    /** Brackets the changes of one edit for the change tracker. */
    public final EditMarkup markup = new EditMarkup();
    /** The preferences applied when the Profiler starts. */
    public final UserPreferences userPreferences = new UserPreferences();

    public ProfilerSettings(ProfilerApplication context) {
        super(context);
        this.context = context;
    }

    /**
     * Builds one action. A null icon or hot key leaves that property unset, and the JavaFX event
     * is discarded so that only the Runnable runs.
     */
    private MenuAction action(String name, String icon, String hotKey, Runnable handler) {
        MenuActionBuilder builder = MenuActionBuilder.create().name(name);
        if (icon != null) {
            builder.icon(icon);
        }
        if (hotKey != null) {
            builder.hotKey(hotKey);
        }
        return builder.onAction((EventHandler) event -> handler.run()).build();
    }

    // ---- File

    public final MenuAction openAction = action(Messages.openActionName$, "/graphics/icons/common/24x24/open.png",
            "Shortcut+O", () -> run(new OpenSpectrumCommand(context, null)));
    /**
     * Picks a folder to browse in the files side bar; it opens no document.
     */
    public final MenuAction openFolderAction = action(Messages.openFolderActionName$, null, null, this::openFolder);
    public final MenuAction importAction = action(Messages.importActionName$, null, null,
            () -> submit(new AddOverlayTask(context)));
    public final MenuAction closeAction = action(Messages.closeActionName$, null, "Shortcut+W", this::closeDocument);
    public final MenuAction saveAction = action(Messages.saveActionName$, "/graphics/icons/common/24x24/save.png",
            "Shortcut+S", this::save);
    public final MenuAction saveAsAction = action(Messages.saveAsActionName$, null, "Shortcut+Shift+S",
            this::saveAs);
    public final MenuAction printAction = action(Messages.printActionName$, "/graphics/icons/common/24x24/print.png",
            "Shortcut+P", this::print);
    public final MenuAction propertiesAction = action(Messages.propertiesActionName$, null, null,
            () -> run(() -> context.getSideBarContainer().selectSideBarItem(
                    bratenia.ccma.ui.spectrum.SpectrumDetailsPane.SIDEBAR_ENTRY)));
    /**
     * Delegates to the inherited graph export action, which is looked up when this action fires
     * rather than when the field is built.
     */
    public final MenuAction exportImageAction = action(Messages.exportImageActionName$,
            "/graphics/icons/common/24x24/export.graph.png", null, () -> exportGraphAction.fire());
    public final MenuAction exportTableAction = action(Messages.exportTableActionName$, null, null,
            () -> submit(new CompoundTableExport(context)));
    public final MenuAction exportSpectrumAction = action(Messages.exportSpectrumActionName$, null, null,
            () -> submit(new PDataExport(context, false)));
    public final MenuAction preferencesAction = action(Messages.preferencesActionName$, null, null,
            () -> launch(ModuleId.PREFMAN));
    public final MenuAction exitAction = action(Messages.exitActionName$, null, "Shortcut+Q", () -> context.exit());

    // ---- Edit

    public final MenuAction undoAction = action(Messages.undoActionName$, "/graphics/icons/common/24x24/undo.png",
            "Shortcut+Z", this::undo);
    public final MenuAction redoAction = action(Messages.redoActionName$, "/graphics/icons/common/24x24/redo.png",
            "Shortcut+Y", this::redo);
    /**
     * Copies only the names of the selected compounds, not their data; see copyCompoundNames.
     */
    public final MenuAction copyAction = action(Messages.copyActionName$, null, "Shortcut+C", this::copyCompoundNames);
    public final MenuAction selectAllAction = action(Messages.selectAllActionName$, null, "Shortcut+A",
            () -> selectCompounds(allShown()));
    public final MenuAction copyProfileAction = action(Messages.copyProfileActionName$, null, null, this::copyProfile);
    public final MenuAction pasteProfileAction = action(Messages.pasteProfileActionName$, null, null, this::pasteProfile);
    /**
     * Flips the overlay lines' current enforceXforms flag, so the item alternates on each use.
     */
    public final MenuAction enforceXformsToggle = action(Messages.enforceXformsActionName$, null, null,
            () -> context.getOverlayLines().setEnforceXforms(!context.getOverlayLines().isEnforceXforms()));

    // ---- View

    public final MenuAction mmolPerLitreText = action(ConcUnit.MMOL_PER_LITRE.getLabel(), null, null,
            () -> context.getOverlayLines().setConcUnit(ConcUnit.MMOL_PER_LITRE));
    /**
     * Like the item above, this item is labelled by its ConcUnit and sets that unit as the overlay
     * lines' unit.
     */
    public final MenuAction micromolPerLitreText = action(ConcUnit.MICROMOL_PER_LITRE.getLabel(), null, null,
            () -> context.getOverlayLines().setConcUnit(ConcUnit.MICROMOL_PER_LITRE));
    public final MenuAction mgPerDlitreText = action(ConcUnit.MG_PER_DLITRE.getLabel(), null, null,
            () -> context.getOverlayLines().setConcUnit(ConcUnit.MG_PER_DLITRE));
    public final MenuAction zoomInAction = action(Messages.zoomInActionName$, "/graphics/icons/common/24x24/zoom.in.png",
            null, () -> horizontalZoomIncreaseAction.fire());
    public final MenuAction zoomOutAction = action(Messages.zoomOutActionName$, "/graphics/icons/common/24x24/zoom.out.png",
            null, () -> horizontalZoomDecreaseAction.fire());
    public final MenuAction zoomPreviousAction = action(Messages.zoomPreviousActionName$,
            "/graphics/icons/common/24x24/zoom.previous.png", null, () -> undoZoomAction.fire());
    public final MenuAction zoomFullAction = action(Messages.zoomFullActionName$, "/graphics/icons/common/24x24/zoom.full.png",
            null, () -> zoomOutFullyAction.fire());
    public final MenuAction zoomFitAction = action(Messages.zoomFitActionName$, null, null, () -> autoVerticalZoomAction.fire());
    /**
     * Fires the full horizontal zoom first and then the vertical auto zoom, as two separate
     * inherited actions.
     */
    public final MenuAction zoomResetAction = action(Messages.zoomResetActionName$, null, null, () -> {
        zoomOutFullyAction.fire();
        autoVerticalZoomAction.fire();
    });
    public final MenuAction overviewToggle = action(Messages.overviewToggleName$, "/graphics/icons/common/24x24/overview.png",
            null, () -> graphOverviewAction.fire());
    /**
     * Toggles the spectrum's legend line. toggleLine leaves the line alone when the legend lacks
     * it or fixes its visibility.
     */
    public final MenuAction spectrumToggle = action(Messages.spectrumToggleName$, "/graphics/icons/common/24x24/spectrum.png",
            null, () -> toggleLine(LineId.SPEC_LINE_ID));
    /**
     * Same for the summed line, SUM_LINE_ID.
     */
    public final MenuAction clusterToggle = action(Messages.clusterToggleName$, null, null,
            () -> toggleLine(LineId.SUM_LINE_ID));
    public final MenuAction overlayToggle = action(Messages.overlayToggleName$, null, null,
            this::toggleOverlays);
    public final MenuAction stackToggle = action(Messages.stackToggleName$, null, null,
            () -> context.getOverlayLines().setStackSliderVisible(!context.getOverlayLines().isStackSliderVisible()));
    public final MenuAction navigatorPanelToggle = action(Messages.navigatorToggleName$, null, null,
            () -> context.getOverlayLines().setShowNavigator(!context.getOverlayLines().isShowNavigator()));
    /**
     * Opens the preferences module, like preferencesAction; launch's default branch creates the
     * PreferencesTool for PREFMAN.
     */
    public final MenuAction viewOptionsAction = action(Messages.viewOptionsActionName$, null, null,
            () -> launch(ModuleId.PREFMAN));

    // ---- Compounds

    public final MenuAction toggleCompoundAction = action(Messages.toggleCompoundActionName$, null, "SPACE",
            this::toggleCompound);
    /**
     * Moves one row down in table order and wraps from the last compound to the first; see
     * stepCompound.
     */
    public final MenuAction nextCompoundAction = action(Messages.nextCompoundActionName$,
            "/graphics/icons/common/24x24/next.png", "Shortcut+DOWN", () -> stepCompound(1));
    public final MenuAction previousCompoundAction = action(Messages.previousCompoundActionName$,
            "/graphics/icons/common/24x24/previous.png", "Shortcut+UP", () -> stepCompound(-1));
    public final MenuAction compoundShortcutsAction = action(Messages.compoundShortcutsActionName$, null, null,
            () -> context.getCompoundTableController().getFilterField().requestFocus());
    public final MenuAction findCompoundAction = action(Messages.findCompoundActionName$, null, "Shortcut+F",
            this::findCompound);
    /**
     * clearAllAction and clearAllText both clear every profiled compound, whether fitted or not.
     */
    public final MenuAction clearAllAction = action(Messages.clearAllActionName$, null, null,
            () -> clearFit(allProfiled()));
    /**
     * Passing true for fitted keeps only fitted compounds, so unfitted ones are untouched;
     * clearUnfitAction passes false to get the opposite set.
     */
    public final MenuAction clearFitsAction = action(Messages.clearFitsActionName$, null, null,
            () -> clearFit(profiled(a -> true, true)));
    public final MenuAction clearSelectedAction = action(Messages.clearSelectedActionName$, null, null,
            () -> clearFit(selection()));
    /**
     * Profiled compounds that the table's filter hides: the profiled set minus the shown set.
     */
    public final MenuAction clearHiddenAction = action(Messages.clearHiddenActionName$, null, null,
            () -> clearFit(Sets.difference(allProfiled(), allShown())));
    public final MenuAction clearUnfitAction = action(Messages.clearUnfitActionName$, null, null,
            () -> clearFit(profiled(a -> true, false)));
    public final MenuAction selectAllText = action(Messages.selectAllActionName$, null, null,
            () -> selectCompounds(allShown()));
    public final MenuAction deselectAllText = action(Messages.deselectAllActionName$, null, null,
            () -> selectCompounds(ImmutableSet.of()));
    /**
     * Selects exactly the shown compounds that are not selected now, so selected compounds hidden
     * by the filter end up deselected.
     */
    public final MenuAction invertSelectionText = action(Messages.invertSelectionActionName$, null, null,
            () -> selectCompounds(Sets.difference(allShown(), selection())));
    /**
     * Toggles as a group: when every selected compound is pinned they are all unpinned, otherwise
     * all are pinned. With nothing selected, allPinned is false, so PinTask gets pin true and an
     * empty set.
     */
    public final MenuAction pinText = action(Messages.pinActionName$, null, null,
            () -> run(PinTask.create(context, selection(), !allPinned(selection()))));
    /**
     * Only the annotation test applies (fitted is null), so pinned compounds are cleared whether
     * or not they are fitted.
     */
    public final MenuAction clearPinnedText = action(Messages.clearPinnedActionName$, null, null,
            () -> clearFit(profiled(CompoundAnnotations::isPinned, null)));
    public final MenuAction clearUnpinnedText = action(Messages.clearUnpinnedActionName$, null, null,
            () -> clearFit(profiled(a -> !a.isPinned(), null)));
    public final MenuAction clearSelectionText = action(Messages.clearSelectedActionName$, null, null,
            () -> clearFit(selection()));
    public final MenuAction clearHiddenText = action(Messages.clearHiddenActionName$, null, null,
            () -> clearFit(Sets.difference(allProfiled(), allShown())));
    public final MenuAction clearAllText = action(Messages.clearAllActionName$, null, null,
            () -> clearFit(allProfiled()));
    /**
     * A SelectionAction with a null range; findCompound runs the same action with the range its
     * dialog returns.
     */
    public final MenuAction showAllText = action(Messages.showAllActionName$, null, null,
            () -> run(new SelectionAction(context, null, true)));

    // ---- Tools

    public final MenuAction autoFitAction = action(Messages.autoFitActionName$, "/graphics/icons/profiler/24x24/autofit.png",
            "Shortcut+T", this::autofit);
    /**
     * Calibrate, phase and baseline each just open the Processor on the current spectrum's file.
     */
    public final MenuAction calibrateAction = action(Messages.calibrateActionName$, null, null,
            () -> launch(ModuleId.PROCESSOR));
    public final MenuAction phaseAction = action(Messages.phaseActionName$, null, null, () -> launch(ModuleId.PROCESSOR));
    public final MenuAction baselineAction = action(Messages.baselineActionName$, null, null,
            () -> launch(ModuleId.PROCESSOR));
    public final MenuAction libraryManagerAction = action(ModuleId.LIBMAN.getName(), null, null,
            () -> launch(ModuleId.LIBMAN));
    public final MenuAction compoundBuilderAction = action(ModuleId.CUSTOMIZER.getName(), null, null,
            () -> launch(ModuleId.CUSTOMIZER));
    /**
     * Batch fit and batch edit run the same task, and its flag tells it whether to fit.
     */
    public final MenuAction batchFitAction = action(Messages.batchFitActionName$, null, null,
            () -> submit(new BatchEditTask(context, true)));
    public final MenuAction batchEditAction = action(Messages.batchEditActionName$, null, null,
            () -> submit(new BatchEditTask(context, false)));
    public final MenuAction spikeInAction = action(Messages.spikeInActionName$, null, null,
            () -> submit(new AdjustConcScaleTask(context)));
    /**
     * The report uses the spectrum export task with its flag set to true.
     */
    public final MenuAction reportAction = action(Messages.reportActionName$, null, null,
            () -> submit(new PDataExport(context, true)));
    public final MenuAction developerToolsAction = action(Messages.developerToolsActionName$, null, null,
            () -> submit(new SpectralBinningTask(context)));
    /**
     * Writes the overlay lines' toString to the log.
     */
    public final MenuAction debugDumpAction = action(Messages.debugDumpActionName$, null, null,
            () -> Log.log(context.getOverlayLines().toString()));
    public final MenuAction debugReloadAction = action(Messages.debugReloadActionName$, null, null,
            () -> context.getProfilerView().requestLayout());

    // ---- behaviour

    /** Runs an edit on the FX thread and records it for undo. */
    private void run(Runnable task) {
        // The Runnable reaches context.execute on the FX thread. pasteProfile passes a Runnable
        // that itself calls run, so its task is created only when that outer Runnable executes.
        FxThreads.runOnFxThread(() -> context.execute(task));
    }

    /** Queues a long task (a wizard, an export) behind the Profiler's other work. */
    private void submit(Runnable task) {
        // Unlike run, the task is neither moved to the FX thread here nor passed through
        // context.execute.
        context.submitTask(task);
    }

    /** Opens another module; the Processor opens the current spectrum. */
    private void launch(ModuleId module) {
        // Only the Processor gets a document, a ProcessorDocument on the current file's path. With
        // no file, or for any other module, the document is null.
        final DocumentFile file = context.getOverlayLines().getDocumentFile();
        final FileDocument document = module == ModuleId.PROCESSOR && file != null ? new ProcessorDocument(file.getPath()) : null;
        new Command(module, document) {
            @Override
            protected Module newModule() {
                // Maps the module id to a new instance; PREFMAN and any id not listed fall to the
                // default and get the preferences tool.
                switch (module) {
                    case PROCESSOR:
                        return new ProcessorController();
                    case CUSTOMIZER:
                        return new MainWindow();
                    case LIBMAN:
                        return new LibmanTool();
                    default:
                        return new PreferencesTool();
                }
            }
        }.execute();
    }

    /** Saves the profile to its file; without activation the feature dialog is shown instead. */
    private void save() {
        // The task is built on the calling thread and only queued; the write happens when the
        // queue runs it.
        DocumentSaveTask task = context.createSaveTask();
        if (task == null) {
            submit(() -> FeatureDialogs.showFeatureDialog(context.getWindow())); // the dialog waits off the FX thread
        } else {
            submit(task);
        }
    }

    /** Saves the profile to a file the user chooses, which then becomes the document's file. */
    private void saveAs() {
        // This save task only tests whether saving is allowed and is then dropped; the real task
        // is built for the chosen path.
        if (context.createSaveTask() == null) {
            submit(() -> FeatureDialogs.showFeatureDialog(context.getWindow())); // the dialog waits off the FX thread
        } else {
            FxThreads.runOnFxThread(() -> {
                FileChooserHelper chooser = new FileChooserHelper(context.getUserDirectories());
                chooser.getExtensionFilters().add(FileChooserHelper.cnxFilter);
                Path target = chooser.chooseSaveFile(context.getWindow());
                // A cancelled chooser returns null, and nothing is saved.
                if (target != null) {
                    submit(new ProfilerSaveTask(context, target));
                }
            });
        }
    }

    /** Prints the graph on the page of the printer the user picks. */
    private void print() {
        FxThreads.runOnFxThread(() -> {
            // createPrinterJob returns null when no printer is available, and showPrintDialog
            // returns false when the user cancels; in either case nothing prints.
            PrinterJob job = PrinterJob.createPrinterJob();
            if (job != null && job.showPrintDialog(context.getWindow())) {
                // endJob is called only after printPage reports success.
                if (job.printPage(context.getProfilerView())) {
                    job.endJob();
                }
            }
        });
    }

    /**
     * Lets the user pick a folder, makes it the files pane's path and brings the files side bar
     * forward; a cancelled chooser changes nothing.
     */
    private void openFolder() {
        DirectoryChooser chooser = new DirectoryChooser();
        java.io.File dir = chooser.showDialog(context.getWindow());
        if (dir != null) {
            context.getFilesPanePreferences().getPathProperty().set(dir.toPath());
            context.getSideBarContainer().selectSideBarItem(bratenia.ccma.files.pane.SideBarPane.filesSideBarItem);
        }
    }

    private void closeDocument() {
        // The close command is queued through submit, as the other long tasks are, rather than run
        // directly.
        submit(createCloseCommand());
    }

    /** Closes the profile, leaving the window empty; a modified one is first offered for saving (see the base). */
    public DocumentCloseCommand createCloseCommand() {
        return new DocumentCloseCommand(context, true) {
            @Override
            protected DocumentSaveCommand<?> createSave() {
                return createSaveCommand();
            }

            @Override
            protected void clear() {
                // Clearing also drops the undo history, so undo cannot run edits of the closed
                // profile against the emptied window.
                context.getOverlayLines().reset();
                clearHistory();
            }
        };
    }

    /** Saves the profile to its own file, or to one the user picks when it has none, as Close and Open offer. */
    public DocumentSaveCommand<SpectralAxis> createSaveCommand() {
        return new DocumentSaveCommand<SpectralAxis>(context, false, FileType.CNX, FileChooserHelper.cnxFilter) {
            @Override
            protected boolean isAllowed() { // without activation the feature dialog is shown instead
                // Here the dialog is shown directly from isAllowed, not queued through submit as
                // save and saveAs do.
                final boolean allowed = context.createSaveTask() != null;
                if (!allowed) {
                    FeatureDialogs.showFeatureDialog(context.getWindow());
                }
                return allowed;
            }

            @Override
            protected DocumentWriteTask<?, SpectralAxis> createWriter(Path target) {
                // Writes to whichever path the base command settles on: the document's own file or
                // one the user picked.
                return new ProfilerSaveTask(context, target);
            }
        };
    }

    private Set<Compound> selection() {
        // An immutable copy, so later changes to the overlay selection do not alter a set already
        // handed to a task or used in a Sets view.
        return ImmutableSet.copyOf((Set<Compound>) context.getOverlayLines().getSelectedCompounds());
    }

    private void selectCompounds(Set<Compound> compounds) {
        // Copies its argument, so callers may pass live views such as Sets.difference, or sets
        // they go on changing.
        context.getOverlayLines().setSelectedCompounds(ImmutableSet.copyOf(compounds));
    }

    /** The compounds the compound table shows (its filter applied), in table order. */
    private Set<Compound> allShown() {
        // A linked set keeps the table's row order, which toggleCompound and stepCompound index
        // into; each row is unwrapped from its BaseCompound.
        Set<Compound> shown = Sets.newLinkedHashSet();
        for (Object row : context.getCompoundsPane().getItems()) {
            shown.add((Compound) ((BaseCompound) row).getCompound());
        }
        return shown;
    }

    private Set<Compound> allProfiled() {
        ChannelMap map = context.getOverlayLines().getChannelMap();
        // With no channel map the result is empty, so every clear or pin command on profiled
        // compounds then does nothing.
        return map == null ? ImmutableSet.of() : map.getCompounds();
    }

    /**
     * The profiled compounds whose annotations match, and (unless {@code fitted} is null) that are
     * or are not fitted.
     */
    private Set<Compound> profiled(java.util.function.Predicate<CompoundAnnotations> test, Boolean fitted) {
        // When the map is null, allProfiled is empty and the filter, the only user of map, never
        // runs. Example: with A fitted and B unfitted, fitted true keeps only A, and fitted null
        // keeps both if their annotations pass.
        ChannelMap map = context.getOverlayLines().getChannelMap();
        return allProfiled().stream()
                .filter(c -> test.test(map.getAnnotations(c)) && (fitted == null || map.isFitted(c) == fitted))
                .collect(Collectors.toCollection(Sets::newLinkedHashSet));
    }

    private boolean allPinned(Set<Compound> compounds) {
        ChannelMap map = context.getOverlayLines().getChannelMap();
        // False for an empty set or a missing map, which makes the pin action pin rather than
        // unpin.
        return map != null && !compounds.isEmpty() && compounds.stream().allMatch(c -> map.getAnnotations(c).isPinned());
    }

    /** Clears the fit of the given compounds, as an undoable edit of the selection. */
    private void clearFit(Set<Compound> compounds) {
        // An empty set does nothing at all and leaves the selection untouched.
        if (!compounds.isEmpty()) {
            FxThreads.runOnFxThread(() -> {
                // The user's selection is kept so it can be put back once the clear has run.
                Set previous = context.getOverlayLines().getSelectedCompounds();
                context.getOverlayLines().setSelectedCompounds(ImmutableSet.copyOf(compounds));
                // the selection is stored on a later pulse; the task is made from it after that
                FxThreads.runLater(() -> {
                    context.execute(ClearFitTask.create(context));
                    // Restored right after the clear, so the temporary selection of cleared
                    // compounds is not left behind.
                    context.getOverlayLines().setSelectedCompounds(previous);
                });
            });
        }
    }

    /** Fits the selection on the worker; the fit is then recorded for undo, as the other edits are. */
    private void autofit() {
        // Nothing happens without a selection. The task is created on the calling thread from the
        // selection at that moment, and only then queued.
        if (!context.getOverlayLines().getSelectedCompounds().isEmpty()) {
            UndoableEdit task = AutofitTask.create(context);
            submit(() -> context.execute(task));
        }
    }

    /** Selects the compound of the table's focused row, or deselects it when it is selected; the row keeps the focus. */
    private void toggleCompound() {
        // Focused indices match positions in this list, because allShown follows the table's row
        // order.
        List<Compound> shown = Lists.newArrayList(allShown());
        int index = context.getCompoundsPane().getFocusModel().getFocusedIndex();
        // A focused index of -1 (no focused row), or one past the end of the list, leaves
        // everything unchanged.
        if (index >= 0 && index < shown.size()) {
            Compound compound = shown.get(index);
            Set<Compound> selected = Sets.newLinkedHashSet(selection());
            // remove returns false when the compound was not selected, so it is then added;
            // otherwise the removal itself is the toggle.
            if (!selected.remove(compound)) {
                selected.add(compound);
            }
            selectCompounds(selected);
            context.getCompoundsPane().getFocusModel().focus(index); // the table's new selection took the focus
        }
    }

    /** Selects the compound after (or before) the single selected one in table order. */
    private void stepCompound(int step) {
        List<Compound> shown = Lists.newArrayList(allShown());
        if (!shown.isEmpty()) {
            Compound single = context.getOverlayLines().getSingleCompound();
            // Without a single selected compound in the list, the start sits just outside the ends
            // so that the first step lands on an end. With 5 rows, step 1 starts at -1 and goes to
            // 0, and step -1 starts at 5 and goes to 4.
            int index = single == null || !shown.contains(single) ? (step > 0 ? -1 : shown.size()) : shown.indexOf(single);
            // floorMod wraps both ways. From row 4 of 5, step 1 gives 0; from row 0, step -1 gives
            // floorMod(-1, 5) = 4, where % would give -1.
            int next = Math.floorMod(index + step, shown.size());
            selectCompounds(ImmutableSet.of(shown.get(next)));
        }
    }

    private void findCompound() {
        FxThreads.runOnFxThread(() -> {
            Object result = new FilterCompoundsDialog(context).show().getResult();
            // Only a Range result selects anything; any other result, such as that of a cancelled
            // dialog, is ignored.
            if (result instanceof Range) {
                context.execute(new SelectionAction(context, (Range) result, true));
            }
        });
    }

    private void copyCompoundNames() {
        // Names are sorted alphabetically and joined by newlines with no trailing newline; an
        // empty selection puts an empty string on the clipboard.
        String names = selection().stream().map(Compound::getName).sorted().collect(Collectors.joining("\n"));
        ClipboardContent content = new ClipboardContent();
        content.putString(names);
        Clipboard.getSystemClipboard().setContent(content);
    }

    /** Copies the pins, stars and colours of the profiled compounds, by compound id. */
    private void copyProfile() {
        ChannelMap map = context.getOverlayLines().getChannelMap();
        // Without a channel map the clipboard is left as it was.
        if (map != null) {
            StringBuilder text = new StringBuilder();
            for (Compound compound : map.getCompounds()) {
                CompoundAnnotations a = map.getAnnotations(compound);
                // One line per profiled compound: uuid, starred, pinned and colour text, separated
                // by tabs. A compound without a colour ends its line with an empty field.
                text.append(compound.getUuid()).append('\t').append(a.isStarred()).append('\t').append(a.isPinned())
                        .append('\t').append(a.getColor() == null ? "" : a.getColor().toString()).append('\n');
            }
            ClipboardContent content = new ClipboardContent();
            // Stored only under PROFILE_FORMAT, so pasteProfile reads it back by that format and
            // not as plain text.
            content.put(PROFILE_FORMAT, text.toString());
            Clipboard.getSystemClipboard().setContent(content);
        }
    }

    /** Applies copied pins, stars and colours to the same compounds of this profile, as one edit each kind. */
    private void pasteProfile() {
        Object copied = Clipboard.getSystemClipboard().getContent(PROFILE_FORMAT);
        ChannelMap map = context.getOverlayLines().getChannelMap();
        // Nothing happens unless the clipboard holds text in the profile format and a channel map
        // exists.
        if (copied instanceof String && map != null) {
            // Compounds are gathered into four sets so that pinning, unpinning, starring and
            // unstarring each become one edit rather than one per compound.
            Set<Compound> pin = Sets.newHashSet(), unpin = Sets.newHashSet(), star = Sets.newHashSet(), unstar = Sets.newHashSet();
            for (String line : ((String) copied).split("\n")) {
                // The -1 limit keeps a trailing empty colour: "id\ttrue\tfalse\t" splits into four
                // fields with an empty last one, where the default split would give three and fail
                // the length check.
                String[] f = line.split("\t", -1);
                for (Compound compound : map.getCompounds()) {
                    // A line without exactly four fields, or whose uuid names no compound of this
                    // profile, adds nothing; every compound is scanned for each line.
                    if (f.length == 4 && compound.getUuid().toString().equals(f[0])) {
                        (Boolean.parseBoolean(f[1]) ? star : unstar).add(compound);
                        (Boolean.parseBoolean(f[2]) ? pin : unpin).add(compound);
                        // Colours are applied per compound, one edit each, with Color.valueOf
                        // parsing the colour text that copyProfile wrote.
                        if (!f[3].isEmpty()) {
                            run(() -> run(ColorTask.create(context, ImmutableSet.of(compound), Color.valueOf(f[3]))));
                        }
                    }
                }
            }
            // each edit reads the annotations it keeps once the edits queued before it have run
            run(() -> run(PinTask.create(context, pin, true)));
            run(() -> run(PinTask.create(context, unpin, false)));
            run(() -> run(StarTask.create(context, star, true)));
            run(() -> run(StarTask.create(context, unstar, false)));
        }
    }

    /** Shows or hides one line of the graph's legend. */
    private void toggleLine(Object lineId) {
        LegendModel legend = context.getOverlayLines().getLegendModel();
        // Lines missing from the legend, or whose visibility the legend fixes, are left as they
        // are.
        if (legend.containsLine(lineId) && !legend.isVisibilityFixed(lineId)) {
            legend.setVisible(lineId, !legend.isVisible(lineId));
        }
    }

    /** Shows or hides the overlaid spectra, all together. */
    private void toggleOverlays() {
        LegendModel legend = context.getOverlayLines().getLegendModel();
        // Without an overlay colour group there are no lines to change, and the toggle does
        // nothing.
        List<Object> overlays = legend.hasGroup(OverlayState.COLOR_KEY)
                ? legend.getLines(OverlayState.COLOR_KEY) : ImmutableList.of();
        boolean show = !context.getOverlayLines().isShowOverlay(); // all shown when none is, else all hidden
        overlays.forEach(line -> legend.setVisible(line, show));
    }

    // ---- edit history

    /**
     * Records an edit that ran, so that undo can reverse it; an edit that merges into the last one
     * is not recorded apart.
     */
    void record(UndoableEdit edit) {
        // Edits that cannot be undone, changed nothing or were cancelled are ignored, and the
        // history actions are not refreshed for them.
        if (edit.isUndoable() && !edit.isNoOp() && !edit.isCancelled()) {
            // When the last edit absorbs this one through mergeWith, no new inverse is pushed and
            // lastEdit stays the same, so a run of merging edits adds only one stack entry.
            if (lastEdit == null || !lastEdit.mergeWith(edit)) {
                UndoableEdit inverse = inverseOf(edit);
                // Without an inverse the edit leaves the history unchanged, lastEdit included.
                if (inverse != null) {
                    undoStack.push(inverse);
                    while (undoStack.size() > HISTORY_LIMIT) {
                        undoStack.removeLast();
                    }
                    // A new edit makes the undone edits unreachable, so redo is emptied.
                    redoStack.clear();
                    lastEdit = edit;
                }
            }
            updateHistoryActions();
        }
    }

    /**
     * An AbstractTask that names a next task uses it as the inverse; any other edit, or a task
     * without a next task, contributes a copy of itself.
     */
    private static UndoableEdit inverseOf(UndoableEdit edit) {
        return edit instanceof AbstractTask && ((AbstractTask) edit).getNextTask() != null
                ? ((AbstractTask) edit).getNextTask() : edit.copy();
    }

    private void undo() {
        step(undoStack, redoStack);
    }

    private void redo() {
        step(redoStack, undoStack);
    }

    private void step(Deque<UndoableEdit> from, Deque<UndoableEdit> to) {
        if (!from.isEmpty()) {
            // The pop happens at once on the calling thread while the edit runs on the FX thread.
            // The inverse of the edit just run goes onto the other stack, so undo feeds redo and
            // redo feeds undo.
            UndoableEdit edit = from.pop();
            FxThreads.runOnFxThread(() -> {
                edit.run();
                UndoableEdit inverse = inverseOf(edit);
                if (inverse != null) {
                    to.push(inverse);
                }
                // Cleared so that the next recorded edit cannot merge into one made before this
                // undo or redo.
                lastEdit = null;
                updateHistoryActions();
            });
        }
    }

    private void updateHistoryActions() {
        undoAction.setEnabled(!undoStack.isEmpty());
        redoAction.setEnabled(!redoStack.isEmpty());
        // Labels come from the top edits, getUndoName for undo and getRedoName for redo, and fall
        // back to the plain names when a stack is empty.
        undoAction.setText(undoStack.isEmpty() ? Messages.undoActionName$ : undoStack.peek().getUndoName());
        redoAction.setText(redoStack.isEmpty() ? Messages.redoActionName$ : redoStack.peek().getRedoName());
    }

    /** Forgets the edit history, as when another document is opened. */
    public void clearHistory() {
        undoStack.clear();
        redoStack.clear();
        lastEdit = null;
        // This disables both actions and restores their plain labels, since both stacks are now
        // empty.
        updateHistoryActions();
    }

    /** The key under which the change tracker groups the changes of one Profiler edit. */
    public final class EditMarkup {
        /**
         * Every edit of this Profiler gets the same key, the enclosing settings object, so each
         * ProfilerSettings instance has a key of its own.
         */
        public Object getId() {
            return ProfilerSettings.this;
        }
    }

    /** The preferences applied when the Profiler starts: the initial zoom. */
    public final class UserPreferences {
        public void apply() {
            // Activation is read on every call, and save and save-as are enabled only while it is
            // on.
            boolean licensed = AppContext.getInstance().isActivated();
            // With this preference off, the spectrum view keeps whatever zoom it already has.
            if (Preferences.getBoolean("profiler.initial.zoom.enabled")) {
                // The right-edge preference is passed as the Range's first argument and the left
                // edge as its second.
                Range range = new Range(Preferences.getDouble("profiler.initial.zoom.right"),
                        Preferences.getDouble("profiler.initial.zoom.left"));
                context.getSpectrumView().getZoomController().setRange(range);
            }
            saveAction.setEnabled(licensed);
            saveAsAction.setEnabled(licensed);
        }
    }
}
