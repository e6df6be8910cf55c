/*
 * Exports the current spectral data of a processor session to a UTF-8 text file, one value per
 * line. run first asks for a target file through a modal dialog unless a path is already set, then
 * writes either the frequency trace values or the formatted time-domain points. The chosen path is
 * kept in a static field so the next export's dialog starts from it. The whole run is bracketed by
 * beginTask and endTask on the session's processor settings, and any error is logged rather than
 * thrown to the caller.
 */
package bratenia.ccma.export.trace;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.math.DataPoint;
import bratenia.utils.task.AbstractTask;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

public final class ExportTraceAction extends AbstractTask {
    
    /**
     * Shared by every instance, so a later export of any session opens its dialog at the last path
     * that was used.
     */
    private static Path lastExportPath;
    
    private final ProcessorController session;
    /**
     * Filled from the dialog on the first run; once set, later calls to run on the same instance
     * skip the dialog and overwrite that file.
     */
    private Path exportPath;
    private boolean exportPoints;
        
    public ExportTraceAction(ProcessorController session, boolean exportPoints) {
        super(false, false);
        if (session == null) {
            throw new IllegalArgumentException();
        }
        this.session = session;
        this.exportPoints = exportPoints;
    }

    @Override
    public void run() {
        super.run();
        FxThreads.requireFxThread(false);

        String name = getClass().getName();
        // Matched by endTask in the finally block, so the task is ended on every exit, including
        // the early return after an error.
        session.getProcessorSettings().beginTask(name);

        try {
            // prompt user for paths first if necessary
            if (exportPath == null) {
                // A cancelled dialog leaves exportPath null, so the write step below is skipped
                // and nothing is created.
                final ButtonDialog dialog = new ExportTraceDialog(session.getWindow(), lastExportPath).show();
                // only use result if any if not cancelled
                if (!dialog.isCancelled()) {
                    exportPath = (Path) dialog.getResult();
                }
            }
            
            // do not proceed if we don't have any paths
            if (exportPath != null) {
                lastExportPath = exportPath;
                
                final SpectralAxis spectrum = session.getProcessorSettings().getSpectralAxis();
                try (final BufferedWriter writer = 
                    Files.newBufferedWriter(exportPath, StandardCharsets.UTF_8)) {
                double[] rawDataTrace = null;
                if (exportPoints) {
                    // The frequency trace is read in both branches; with points the time-domain
                    // data is written instead, one complex point per line.
                    rawDataTrace = spectrum.getTrace();
                    assert (rawDataTrace != null && rawDataTrace.length > 0);
                    // Each point's format() supplies the whole line, so the line count follows the
                    // time data and not the trace length.
                    final DataPoint[] points = spectrum.getTimeData();
                    for (int i = 0; i < points.length; i++) {
                        writer.write(points[i].format() + "\n");
                    }
                } else {                    
                    rawDataTrace = spectrum.getTrace();
                    assert (rawDataTrace != null && rawDataTrace.length > 0);
                    for (int i = 0; i < rawDataTrace.length; i++) {
                        // Values use Double's default text form, for example 0.5 and 1.0E-5.
                        writer.write(rawDataTrace[i] + "\n");
                    }
                }
                // The writer is closed on leaving this block, also when a write throws; the error
                // is only logged.
                }
            }
        } catch (Throwable t) {
            Log.logWithCause("Encountered an error", t);
            return;
        } finally {
            session.getProcessorSettings().endTask(name);
        }
    }
        
    /**
     * Not static, so buildContent can read the enclosing session's file settings; its result is
     * the chosen Path, read by run only when the dialog was not cancelled.
     */
    private class ExportTraceDialog extends ButtonDialog {
                
        private final Path targetPath;
        private FileChooserField fileField;
        
        public ExportTraceDialog(Window window, Path targetPath) {
            super(window, ProcessorMessages.exportTraceDialogTitle$, null, false, true);
            this.targetPath = targetPath;
        }

        @Override
        protected Region buildContent() {
            FileChooserHelper chooser = new FileChooserHelper(session.getFileSettings());
            chooser.setTitle(ProcessorMessages.exportTraceFileChooserTitle$);
            chooser.setFile(targetPath);
            fileField = new FileChooserField(
                ProcessorMessages.exportTraceFileLabelText$, chooser, FileChooserField.SelectionMode2.FILE_SAVE);
            StackPane pane = new StackPane(fileField);
            pane.setPadding(new Insets(UiScale.scale(1.0)));

            addListeners();
            // Sets the OK button's starting state from the field before any action event has
            // fired.
            updateStatus();
            return pane;
        }
                
        @Override
        protected void reset() {
            super.reset();
            // Detaches the handler added in buildContent so the field keeps no reference to this
            // dialog after a reset.
            removeListeners();
        }
        
        private void addListeners() {
            fileField.setOnAction(e -> updateStatus());
        }
                
        private void removeListeners() {
            fileField.setOnAction(null);
        }
                
        @Override
        protected void onButtonPressed(ButtonBase button) {
            if (button == getOkButton()) {
                // close(false) marks the dialog as not cancelled so run takes this result; any
                // other button closes it as cancelled.
                setResult(fileField.getFirstPath());
                close(false);
            } else {
                close(true);
            }
        }

        private void updateStatus() {
           // OK stays disabled while the field holds no path, so an accepted dialog normally
           // carries a file.
           getOkButton().setDisable(fileField.getFirstPath() == null);
        }
    }
}
