/*
 * Reads the conversion log from the open spectrum's CNX details and hands it to a text viewer
 * dialog that offers to save it under a timestamped file name, starting from the user's
 * directories.
 */
package bratenia.ccma.processor.ui.actions.debug;

import bratenia.ccma.analysis.io.cnx.CnxDetails;
import bratenia.ccma.dialog.TextViewerDialog;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.utils.files.FileUtils;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Shows the log written when the open spectrum was converted to CNX, with the option to save it.
 */
public final class ShowConverterLogAction extends AbstractTask {

    private final ProcessorController processor;

    public ShowConverterLogAction(ProcessorController processor) {
        super(false, false);
        this.processor = Preconditions.checkNotNull(processor);
    }

    @Override
    public void run() {
        super.run();
        final CnxDetails details = processor.getProcessorSettings().getDetails();
        // With no details or no recorded log, the dialog still opens, showing an empty text rather
        // than being skipped.
        final String log = details == null || details.getConversionLog() == null ? "" : details.getConversionLog();
        TextViewerDialog.saveText(processor.getWindow(), log,
            FileUtils.timestampedName(ProcessorMessages.showConverterLogLogFilename$),
            ProcessorMessages.showConverterLogDialogTitle$, processor.getUserDirectories(), true, true);
    }
}
