package bratenia.ccma.batch.wizard.summary;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.step.ChangeListener2;
import bratenia.ccma.ui.step.Refreshable;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.utils.files.FileFilter;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * First step in the batch wizard. The user chooses which experiments the batch processor will work on.
 */
final class ChooseFilesStep extends WizardPage {

    private final FileChooserField fileField;

    /**
     * Stays true until the user first picks files, which keeps the status message hidden before
     * any choice has been made.
     */
    private boolean initialLoad = true;
    private StateListener chosenFilesListener;
    private Refreshable filesListener;

    ChooseFilesStep(ProcessorController controller, BatchWizard wizard) {
        super("chooseFilesStep", wizard, ProcessorMessages.batchProcessWiz1Summary$);

        FileChooserHelper fileChooser = new FileChooserHelper(controller.getUserDirectories());
        fileChooser.setTitle(ProcessorMessages.batchProcessWiz1SourceChooserTitle$);
        fileChooser.getExtensionFilters().addAll(FileChooserHelper.cnxFilter);
        fileField = new FileChooserField(ProcessorMessages.batchProcessWiz1FileFieldTitle$, fileChooser,
                FileChooserField.SelectionMode2.MULTI_OPEN);

        buildLayout();
        bindListeners();
    }

    @Override
    protected void onExit() {
        unbindListeners();
    }

    private void buildLayout() {
        getChildren().add(fileField);
        refreshStatus();
    }

    private void bindListeners() {
        // Monitor the selection of files to be converted
        final BatchSettings settings = (BatchSettings) getWizard().getResult();
        // The settings change only when the chooser fires its action; refreshStatus copies the
        // settings back into the chooser, so the two stay in step in both directions.
        fileField.setOnAction((evt) -> {
            // Start a directory scan to see what's in the chosen files
            Path[] paths = (Path[]) fileField.getSelectedPaths().toArray(new Path[0]);
            settings.setChosenFiles(paths);
            // setChosenFiles above fires refreshStatus while this flag is still true, so no
            // message appears then. The message first shows when the scan stores its results.
            initialLoad = false;
            getWizard().getTaskRunner().execute(new ScanTask(paths));
        });

        // Knowledge about changes to the chosen files or the items in those files is needed
        // to determine whether processing can begin
        chosenFilesListener = (state) -> {
            refreshStatus();
        };
        settings.addListener(chosenFilesListener, BatchSettings.ChangeKind.CHOSEN_FILES, BatchSettings.ChangeKind.CNX_FILES);

        filesListener = new ChangeListener2() {
            @Override
            public void refresh() {
                refreshStatus();
            }
        };
        addListener(filesListener);

    }

    /**
     * Removes exactly what bindListeners added. The listener instances are kept in fields so these
     * calls can find them.
     */
    private void unbindListeners() {
        fileField.setOnAction(null);
        BatchSettings settings = (BatchSettings) getWizard().getResult();
        settings.removeListener(chosenFilesListener);
        removeListener(filesListener);
    }

    private void refreshStatus() {
        BatchSettings settings = (BatchSettings) getWizard().getResult();
        boolean hasFileSelected = settings.getChosenFiles().length > 0;
        boolean hasCnxSelected = settings.getCnxFiles().size() > 0;

        // Synchronize the selection of files in the chooser with the current choices, if necessary
        List<Path> chosenList = Arrays.asList(settings.getChosenFiles());
        // Equal size plus containsAll treats the chooser as in step whatever the order. The
        // chooser is cleared and refilled only when the sets differ.
        if ((fileField.getSelectedPaths().size() != chosenList.size())
                || !fileField.getSelectedPaths().containsAll(chosenList)) {
            fileField.getSelectedPaths().clear();
            fileField.getSelectedPaths().addAll(chosenList);
        }
        // The chooser is locked once the step reports complete.
        fileField.setDisable(isComplete());
        // Picking files is not enough to go on; the scan must have found at least one CNX
        // experiment.
        setValid(hasCnxSelected);
        // No message once the step is complete, or before the user has chosen anything.
        if (isComplete() || (initialLoad)) {
            setStatus(null);
        } else if (hasCnxSelected) {
            int cnxCount = settings.getCnxFiles().size();
            // One experiment uses the singular text. Any other count is formatted into the plural
            // text, so 3 gives the plural message with 3.
            String msg2show =
                    (cnxCount == 1)
                                   ? ProcessorMessages
                                           .singular(ProcessorMessages.batchProcessWiz1SomeCNXChosenMsg$)
                                   : ProcessorMessages.printf(ProcessorMessages.plural(
                                           ProcessorMessages.batchProcessWiz1SomeCNXChosenMsg$), cnxCount);
            setStepState(msg2show, StatusLevel.OK);
        } else {
            // Provide an informative message about what needs to be done to allow processing to
            // begin.
            String msg2show =
                    !hasFileSelected
                                    ? ProcessorMessages.batchProcessWiz1NoFilesChosenMsg$
                                    : ProcessorMessages.batchProcessWiz1NoCNXChosenMsg$;
            setStepState(msg2show, StatusLevel.ERR);
        }
    }

    /**
     * Task that scans the given file list for contained experiments.
     */
    private class ScanTask extends bratenia.ccma.ui.step.ScanTask {
        protected ScanTask(Path[] inputFiles) {

            // Only files with the CNX extension are counted as experiments.
            super(ChooseFilesStep.this, inputFiles, new FileFilter(FileType.CNX.getExtension()));

        }

        @Override
        protected String getScanningMessage() {
            return ProcessorMessages.batchProcessWiz1ScanningDelayMsg$;
        }

        /**
         * Save the actual list of experiments found by the scan
         */
        @Override
        protected void onScanFinished() {
            BatchSettings settings = (BatchSettings) getPage().getWizard().getResult();
            // A finished scan replaces the CNX list with what it found, which may be empty.
            if (wasCancelled() == false) {
                settings.setCnxFiles(getFoundFiles());
            } else {
                // If the task was cancelled, forget about the current lists.
                settings.setChosenFiles(null);
                settings.setCnxFiles(null);
            }
        }
    }
}
