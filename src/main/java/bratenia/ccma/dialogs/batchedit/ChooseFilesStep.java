/*
 * Wizard page where the user picks source files for a batch edit or auto-fit run, and the picked
 * paths are scanned in the background for CNX files. Confirming a selection stores the paths in
 * the wizard's shared BatchState and submits a ScanFilesTask to the wizard's executor, which
 * stores the CNX list on success or clears both lists when cancelled. State changes and page
 * change events call refreshState, which syncs the chooser, sets validity from the CNX count and
 * shows the status.
 */
package bratenia.ccma.dialogs.batchedit;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.step.ChangeListener2;
import bratenia.ccma.ui.step.ScanTask;
import bratenia.ccma.ui.step.Wizard;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.utils.files.FileFilter;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

final class ChooseFilesStep
extends WizardPage
{
    private final FileChooserField fileChooser;

    private final boolean autoFit;
    /**
     * Stays true until the user first confirms a selection; while true, refreshState still updates
     * validity but shows no status message.
     */
    private boolean notSubmitted = true;

    private StateListener selectionListener;
    private ChangeListener2 scanListener;

    /**
     * Creates a new ChooseFilesStep object.
     */
    public ChooseFilesStep(ProfilerApplication app, Wizard wizard, boolean aAutoFit)
    {
        super("chooseFilesStep", wizard, aAutoFit ? Messages.batchAutoFitWiz1Summary$ : Messages.batchEditWiz1Summary$);
        Preconditions.checkNotNull(app);
        autoFit = aAutoFit;

        final String title = autoFit ? Messages.batchAutoFitWiz1SourceChooserTitleText$
                : Messages.batchEditWiz1SourceChooserTitleText$;

        FileChooserHelper chooser = new FileChooserHelper(app.getUserDirectories());
        chooser.setTitle(title);
        chooser.getExtensionFilters().add(FileChooserHelper.cnxFilter);
        // Multi-open mode lets several source paths be picked at once, and only the CNX extension
        // filter is registered on the dialog.
        fileChooser = new FileChooserField(title, chooser, FileChooserField.SelectionMode2.MULTI_OPEN);

        addChildren();
        wireListeners();
        refreshState();
    }

    @Override
    protected void onWizardDisposed()
    {
        // The chooser and state listeners wired in the constructor are released here.
        unwireListeners();
    }

    private void addChildren()
    {
        getChildren().add(fileChooser);
    }

    private void wireListeners()
    {
        final BatchState state = (BatchState) getWizard().getResult();

        // The file chooser has changed to a new set of paths...
        fileChooser.setOnAction((e) -> {
            // Let's scan off the fx thread here. Since this is a chooser we have
            // paths to examine.
            final Path[] paths = (Path[]) fileChooser.getSelectedPaths().toArray(new Path[0]);
            // The paths are recorded and notSubmitted cleared before the scan is submitted, so
            // later refreshes show a status; the scan runs on the wizard's executor rather than in
            // this handler.
            state.setSourceFiles(paths);
            notSubmitted = false;
            getWizard().getExecutor().submit(new ScanFilesTask(paths));
        });

        selectionListener = (x) -> refreshState();
        // A change to either key, the picked source files or the scanned CNX list, re-runs
        // refreshState; the listener is kept in a field so unwireListeners removes that same
        // instance.
        state.addStateListener(selectionListener, BatchState.Key.CHOSEN_FILES, BatchState.Key.CNX_FILES);

        scanListener = new ChangeListener2()
        {
            @Override
            public void onChange()
            {
                refreshState();
            }
        };
        addListener(scanListener);
    }

    private void unwireListeners()
    {
        fileChooser.setOnAction(null);

        final BatchState state = (BatchState) getWizard().getResult();
        state.removeStateListener(selectionListener);
        removeListener(scanListener);
    }

    private void refreshState()
    {
        final BatchState state = (BatchState) getWizard().getResult();
        // anyChosen counts any picked path, hasChosen only paths the scan accepted; picking three
        // non-CNX files gives true and false, which leads to the no-CNX error below.
        final boolean anyChosen = state.getSourceFiles().length > 0;
        final boolean hasChosen = state.getCnxFiles().size() > 0;
        final List<Path> selectedPaths = Arrays.asList(state.getSourceFiles());

        // The chooser list is rewritten only when it differs from the state, by size or by a
        // missing path, so a refresh where both already agree leaves it untouched.
        if ((fileChooser.getSelectedPaths().size() != selectedPaths.size())
                || !(fileChooser.getSelectedPaths().containsAll(selectedPaths)))
        {
            fileChooser.getSelectedPaths().clear();
            fileChooser.getSelectedPaths().addAll(selectedPaths);
        }
        fileChooser.setDisable(isComplete());

        // Can't finish until at least one CNX file is chosen...
        setValid(hasChosen);

        if (isComplete() || notSubmitted)
        {
            setStepData(null);
        }
        else if (hasChosen)
        {
            final int count = state.getCnxFiles().size();
            final String msg;
            // A count of 1 uses the singular message; a count of 4 formats the plural message with
            // 4.
            if (count == 1)
            {
                msg = Messages
                        .singular(autoFit ? Messages.batchAutoFitWiz1SomeCNXChosenMsg$ : Messages.batchEditWiz1SomeCNXChosenMsg$);
            }
            else
            {
                msg = Messages.printf(Messages
                        .plural(autoFit ? Messages.batchAutoFitWiz1SomeCNXChosenMsg$ : Messages.batchEditWiz1SomeCNXChosenMsg$),
                        count);
            }
            setStepState(msg, StatusLevel.OK);
        }
        else
        {
            final String msg;

            if (!anyChosen)
            {
                msg = Messages.batchEditWiz1NoFilesChosenMsg$;
            }
            else
            {
                msg = Messages.batchEditWiz1NoCNXChosenMsg$;
            }
            setStepState(msg, StatusLevel.ERR);
        }
    }

    private class ScanFilesTask
    extends ScanTask
    {
        protected ScanFilesTask(Path[] paths)
        {
            super(ChooseFilesStep.this, paths, new FileFilter(FileType.CNX.getExtension()));
        }

        @Override
        protected String getProgressMessage()
        {
            return Messages.batchEditWiz1ScanningDelayMsg$;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        protected void onSucceeded()
        {
            BatchState state = (BatchState) getPage().getWizard().getResult();
            // A cancelled scan clears both the source paths and the CNX list, so the page falls
            // back to the no-files state instead of keeping an unscanned selection.
            if (!isCancelled())
            {
                state.setCnxFiles(getResult());
            }
            else
            {
                state.setSourceFiles((Path[]) null);
                state.setCnxFiles(null);
            }
        }
    }

}
