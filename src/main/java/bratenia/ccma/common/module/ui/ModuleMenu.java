/*
 * Builds the actions a processing window adds to the zoom and view actions it inherits from
 * OverlayActions, all tied to one ProcessorController host. The constructor creates the own
 * actions, aliases inherited ones under new names, and defers both registering the state listener
 * and the first updateState call to the JavaFX queue. After that, every document change reruns
 * updateState, which enables actions from the processor settings and the host's edit manager.
 * Revert and reload reopen a file through OpenFileCommand, text export runs as a task on the host,
 * and printing uses a JavaFX PrinterJob; detach undoes the listener and disposes the actions.
 */
package bratenia.ccma.common.module.ui;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.services.args.Arguments;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.module.overlay.OverlayActions;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.processor.ui.actions.file.OpenFileCommand;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.print.PrinterJob;

/**
 * The actions of a processing module window beyond its own: file revert and reload, text export
 * and printing, undo and redo, preferences, the view toggles, and the zoom and view actions it
 * inherits. The inherited view actions are also held as {@code sharedAction1} to
 * {@code sharedAction25}: they stay usable while a tool is installed on the spectrum.
 */
public abstract class ModuleMenu extends OverlayActions {

    /**
     * The same controller handed to the superclass; it supplies the settings, edit manager,
     * window, panel and status bar used below.
     */
    private final ProcessorController host;
    /** Brings the actions in line with the document whenever it changes. */
    private final StateListener stateListener = what -> FxThreads.runOnFx(this::updateState);

    /**
     * Undo and redo delegate to the host's edit manager at click time; updateState mirrors its
     * canUndo and canRedo.
     */
    public final MenuAction undoAction;
    public final MenuAction redoAction;
    public final MenuAction preferencesAction;
    /**
     * Revert reopens the input file and reload reopens the current file; both paths are read from
     * the settings when the action fires.
     */
    public final MenuAction revertAction;
    public final MenuAction reloadAction;
    public final MenuAction exportTextAction;
    public final MenuAction printAction;
    /**
     * These three get no handler and are disabled in the constructor; updateState here never
     * enables them.
     */
    public final MenuAction lineFitAction;
    public final MenuAction peakPickAction;
    public final MenuAction integrateAction;
    public final MenuAction processingAction;
    public final MenuAction toggleSpectrumAction;
    public final MenuAction toggleStackSliderAction;
    public final MenuAction toggleMagnetAction;

    /**
     * Aliases of inherited actions, not copies: each names the same object, so enabling or
     * disposing one affects its alias too.
     */
    public final MenuAction zoomInAction;
    public final MenuAction zoomOutAction;
    public final MenuAction zoomFitAction;
    public final MenuAction overviewAction;
    public final MenuAction toggleLeftSidebarAction;
    public final MenuAction toggleRightSidebarAction;

    /**
     * Also aliases, with overlaps: sharedAction3 is zoomFitAction, sharedAction6 and 7 are
     * zoomInAction and zoomOutAction, sharedAction16 is overviewAction.
     */
    public final MenuAction sharedAction1, sharedAction2, sharedAction3, sharedAction4, sharedAction5, sharedAction6,
        sharedAction7, sharedAction8, sharedAction9, sharedAction10, sharedAction11, sharedAction12, sharedAction13,
        sharedAction14, sharedAction15, sharedAction16, sharedAction17, sharedAction18, sharedAction19, sharedAction20,
        sharedAction21, sharedAction22, sharedAction23, sharedAction24, sharedAction25;

    protected ModuleMenu(ProcessorController host) {
        super(host);
        this.host = host;

        undoAction = MenuActionBuilder.create().name(CommonMessages.undoRedoUndoActionName$)
            .hotKey(CommonMessages.undoRedoUndoActionHotKey$)
            .onAction(e -> host.getEditManager().undo()).build();
        redoAction = MenuActionBuilder.create().name(CommonMessages.undoRedoRedoActionName$)
            .hotKey(CommonMessages.undoRedoRedoActionHotKey$)
            .onAction(e -> host.getEditManager().redo()).build();
        preferencesAction = MenuActionBuilder.create().name(CommonMessages.openPrefManActionName$)
            .onAction(e -> ActivationDialogs.getInstance().getModuleNames().preferences.execute()).build();
        // A null file makes reopen do nothing, so the action is harmless when fired without an
        // input file.
        revertAction = MenuActionBuilder.create().name(ProcessorMessages.revertSpectrumActionName$)
            .onAction(e -> reopen(host.getProcessorSettings().getInputFile())).build();
        reloadAction = MenuActionBuilder.create().name(ProcessorMessages.reloadSpectrumActionName$)
            .onAction(e -> reopen(host.getProcessorSettings().getFile())).build();
        // The export goes through host.execute, so choosing the file and writing happen inside an
        // AbstractTask rather than in the handler itself.
        exportTextAction = MenuActionBuilder.create().name(ProcessorMessages.exportTextActionName$)
            .onAction(e -> host.execute(new ExportTextTask())).build();
        printAction = MenuActionBuilder.create().name(ProcessorMessages.printSpectrumActionName$)
            .onAction(e -> print()).build();
        // The processor has no line fitting, peak picking or integration tool of its own; these
        // entries of the shared menu layout stay disabled in it.
        lineFitAction = MenuActionBuilder.create().name(ProcessorMessages.lineFitActionName$).build();
        peakPickAction = MenuActionBuilder.create().name(ProcessorMessages.peakPickActionName$).build();
        integrateAction = MenuActionBuilder.create().name(ProcessorMessages.integrateActionName$).build();
        // Flips the right sidebar flag in the processor settings; the panel is expected to follow
        // that flag.
        processingAction = MenuActionBuilder.create().name(ProcessorMessages.processingActionName$)
            .icon("/graphics/icons/processor/24x24/history.panel.png")
            .onAction(e -> host.getProcessorSettings().setRightSidebarVisible(!host.getProcessorSettings().isRightSidebarVisible()))
            .build();
        toggleSpectrumAction = MenuActionBuilder.create().name(ProcessorMessages.toggleSpectrumActionName$)
            .onAction(e -> toggleSpectrum()).build();
        toggleStackSliderAction = MenuActionBuilder.create().name(CommonMessages.toggleStackSliderActionName$)
            .onAction(e -> host.getProcessorSettings().setStackSliderVisible(!host.getProcessorSettings().isStackSliderVisible()))
            .build();
        toggleMagnetAction = MenuActionBuilder.create().name(ProcessorMessages.toggleMagnetActionName$)
            .onAction(e -> host.getProcessorSettings().setMagnetVisible(!host.getProcessorSettings().isMagnetVisible()))
            .build();
        lineFitAction.setEnabled(false);
        peakPickAction.setEnabled(false);
        integrateAction.setEnabled(false);

        // These reads come after super(host) has returned, so they pick up whatever the superclass
        // constructor assigned.
        zoomInAction = horizontalZoomIncreaseAction;
        zoomOutAction = horizontalZoomDecreaseAction;
        zoomFitAction = zoomOutFullyAction;
        overviewAction = graphOverviewAction;
        toggleLeftSidebarAction = leftToggle;
        toggleRightSidebarAction = rightToggle;

        sharedAction1 = undoZoomAction;
        sharedAction2 = redoZoomAction;
        sharedAction3 = zoomOutFullyAction;
        sharedAction4 = verticalZoomIncreaseAction;
        sharedAction5 = verticalZoomDecreaseAction;
        sharedAction6 = horizontalZoomIncreaseAction;
        sharedAction7 = horizontalZoomDecreaseAction;
        sharedAction8 = autoVerticalZoomAction;
        sharedAction9 = setZoomAction;
        sharedAction10 = expandSelectedRegionAction;
        sharedAction11 = autoZoomSelectedRegionAction;
        sharedAction12 = zoomToClusterNextAction;
        sharedAction13 = zoomToClusterPrevAction;
        sharedAction14 = toggleGridlinesAction;
        sharedAction15 = selectRegionAction;
        sharedAction16 = graphOverviewAction;
        sharedAction17 = ppmPresetAction;
        sharedAction18 = hzPresetAction;
        sharedAction19 = ptsPresetAction;
        sharedAction20 = siTypeAction;
        sharedAction21 = niTypeAction;
        sharedAction22 = ptsTypeAction;
        sharedAction23 = leftToggle;
        sharedAction24 = rightToggle;
        sharedAction25 = copyGraphAction;

        // Deferred so the subclass has built its actions before the first update runs.
        FxThreads.runLater(() -> {
            // Adding the listener inside the deferred block also keeps it from calling updateState
            // before the subclass's fields are assigned.
            host.getProcessorSettings().addListener(stateListener);
            updateState();
        });
    }

    /** Brings the own actions in line with the open spectrum; subclasses add theirs and call super. */
    protected void updateState() {
        final OverlayLinesProcessor settings = host.getProcessorSettings();
        // Both a loaded spectrum and a spectral axis are needed; a loaded spectrum without an axis
        // still counts as unavailable.
        final boolean available = settings.isSpectrumLoaded() && settings.getSpectralAxis() != null;
        undoAction.setEnabled(host.getEditManager().canUndo());
        redoAction.setEnabled(host.getEditManager().canRedo());
        // Revert also needs unsaved changes: an unmodified loaded spectrum with an input file has
        // revert disabled but reload enabled if getFile is set.
        revertAction.setEnabled(available && settings.isModified() && settings.getInputFile() != null);
        reloadAction.setEnabled(available && settings.getFile() != null);
        // Export, print and the spectrum toggle depend on availability alone.
        exportTextAction.setEnabled(available);
        printAction.setEnabled(available);
        toggleSpectrumAction.setEnabled(available);
    }

    /** Releases the actions. */
    public void detach() {
        host.getProcessorSettings().removeListener(stateListener);
        // Only the fourteen actions built here are disposed one by one; the inherited aliases are
        // not in this list.
        for (MenuAction action : new MenuAction[] { undoAction, redoAction, preferencesAction, revertAction, reloadAction,
            exportTextAction, printAction, lineFitAction, peakPickAction, integrateAction, processingAction,
            toggleSpectrumAction, toggleStackSliderAction, toggleMagnetAction }) {
            action.dispose();
        }
        // The inherited dispose follows, once the own actions are released.
        dispose();
    }

    /** Opens the file again, so the spectrum shows what it holds, and keeps the zoom. */
    private void reopen(DocumentState.DocumentFile file) {
        if (file != null) {
            // The path and the preserve.zoom flag travel as named arguments of the open command,
            // so the view keeps its zoom after reloading.
            host.execute(new OpenFileCommand(host, new Arguments(ImmutableMap.of(
                "opened.file", file.getPath(), "preserve.zoom", Boolean.TRUE))));
        }
    }

    private void toggleSpectrum() {
        // The spectrum line's visibility is flipped in the legend; if the legend does not contain
        // that line, nothing changes.
        final LegendModel legend = host.getProcessorSettings().getLegendModel();
        final Object line = OverlayLinesProcessor.LineId.SPEC_LINE_ID;
        if (legend.containsLine(line)) {
            legend.setVisible(line, !legend.isVisible(line));
        }
    }

    private void print() {
        // createPrinterJob gives null without a printer and showPrintDialog false when the user
        // cancels; in either case nothing is printed.
        final PrinterJob job = PrinterJob.createPrinterJob();
        if (job != null && job.showPrintDialog(host.getWindow())) {
            // endJob is called only when the page printed; a failed page is just logged.
            if (job.printPage(host.getProcessingPanel())) {
                job.endJob();
            } else {
                Log.log("Printing the spectrum failed");
            }
        }
    }

    /** Writes the spectrum as text: one line per point with its shift in ppm and its intensity. */
    private final class ExportTextTask extends AbstractTask {
        ExportTextTask() {
            super(false, false);
        }

        @Override
        public void run() {
            // The base run goes first, before any dialog is shown.
            super.run();
            final SpectralAxis axis = host.getProcessorSettings().getSpectralAxis();
            final DocumentState.DocumentFile input = host.getProcessorSettings().getInputFile();
            // Without an input file the suggested name is spectrum.txt; otherwise it is the
            // input's file name passed through FileUtils.replaceExtension with the given
            // extensions.
            final String suggestion = input == null ? "spectrum.txt"
                : FileUtils.replaceExtension(FileUtils.getFileNameOrSelf(input.getPath()).toString(), ".txt", ".cnx");
            final FileChooserHelper chooser = new FileChooserHelper(host.getUserDirectories(), suggestion);
            chooser.setTitle(ProcessorMessages.exportTextFileChooserTitle$);
            // The axis is read before the dialog opens, yet the dialog still appears when it is
            // null; a null axis or a cancelled dialog then marks the task cancelled.
            final Path target = chooser.chooseSaveFile(host.getWindow());
            if (axis == null || target == null) {
                setCancelled(true);
                return;
            }
            // Line i holds the index i converted from points to ppm, a tab, then data[i]; three
            // points give three lines, the first being ppm(0), tab, data[0].
            final double[] data = axis.getData();
            try (Writer out = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
                for (int i = 0; i < data.length; i++) {
                    out.write(axis.convertAxisUnit(Unit.PTS, Unit.PPM, i) + "\t" + data[i] + FileUtils.LINE_SEPARATOR);
                }
                // The status message is shown only after every line was written without an
                // IOException.
                host.getStatusBar().showMessage(ProcessorMessages.printf(ProcessorMessages.exportTextDoneStatusText$, target));
            } catch (IOException e) {
                // A write or close failure is logged and the task marked cancelled; no status
                // message is shown then.
                Log.logWithCause("Exporting the spectrum as text failed", e);
                setCancelled(true);
            }
        }
    }
}
