/*
 * Wizard page where the user chooses to write converted files next to their sources or collect
 * them into one chosen directory, storing the choice in ConversionModel. The radio buttons and
 * directory chooser write to the model; a model listener reacts to changes and calls refreshState,
 * which sets the controls, the status message and page validity from the model. When the output
 * directory, source map or file type changes, the listener either runs ConvertTask at once if this
 * page is showing, or clears the overwrite state and long-filename flag so onDisplayed runs it
 * later. ConvertTask maps every source path of the chosen file type to both possible output
 * locations and records whether any target exists or any name could not be made; complete stores
 * those results in the model.
 */
package bratenia.ccma.wizard.steps;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.ui.step.ChangeListener2;
import bratenia.ccma.ui.step.Refreshable;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.ui.step.WizardStep;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.batch.BatchConvertAction.DistinctNameMapper;
import bratenia.ccma.batch.BatchConvertAction.SameDirectoryMapper;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.gauge.CancelToken;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Wizard page to choose where the converted output is written.
 */
final class ChooseOutputStep extends WizardPage {

    private final RadioButton nextToSrcRadio =
            new RadioButton(ProcessorMessages.batchConvWiz5NextToSrcRadioButtonText$);

    private final RadioButton collectOutputRadio =
            new RadioButton(ProcessorMessages.batchConvWiz5CollectOutputRadioButtonText$);

    /**
     * Disabled whenever the next-to-source radio is selected, via the binding in the constructor.
     */
    private final FileChooserField outputChooser;
    /**
     * Both listeners are kept in fields so unwireListeners can remove the same instances.
     */
    private StateListener modelListener;
    private Refreshable refreshListener;

    ChooseOutputStep(ProcessorController controller, ConversionWizard wizard)
    {
        super("ChooseOutputStep", wizard, ProcessorMessages.batchConvWiz5Summary$);
        // A null controller fails here, before its user directories are read.
        Preconditions.checkNotNull(controller);

        FileChooserHelper chooser = new FileChooserHelper(controller.getUserDirectories());
        chooser.setTitle(ProcessorMessages.batchConvWiz5OutputChooserTitle$);
        outputChooser = new FileChooserField(null, chooser, FileChooserField.SelectionMode2.DIRECTORY);
        outputChooser.disableProperty().bind(nextToSrcRadio.selectedProperty());

        ToggleGroup nextToSrcGroup = new ToggleGroup();
        // The group makes the two radios mutually exclusive; neither is selected here, so
        // refreshState picks one from the model.
        nextToSrcGroup.getToggles().addAll(collectOutputRadio, nextToSrcRadio);

        buildLayout();
        wireListeners();
    }

    @Override
    protected void onExit()
    {
        // Listeners are added only in the constructor, so after exit this page neither writes to
        // nor reacts to the model.
        unwireListeners();
    }

    @Override
    protected void onDisplayed()
    {
        ConversionModel model = (ConversionModel) getWizard().getModel();
        // A null overwrite state means the output check has not run since an input changed, so it
        // is rerun when the page is shown.
        if (model.getOverwriteState() == null) {
            getWizard().getTaskQueue().submit(new ConvertTask());
        }
    }

    /** Builds the visual layout. */
    private void buildLayout()
    {
        Insets radioIndent = new Insets(0, 0, 0, UiScale.scale(2));
        VBox.setMargin(collectOutputRadio, radioIndent);
        // The negative top margin pulls the chooser up under its radio, and the 3.75 left indent
        // places it past the radios' indent of 2.
        VBox.setMargin(outputChooser, new Insets(UiScale.scale(-1.5), 0, 0, UiScale.scale(3.75)));
        VBox.setMargin(nextToSrcRadio, radioIndent);

        VBox vBox = new VBox(UiScale.scale(2), new Label(ProcessorMessages.batchConvWiz5OutputChoiceText$),
                collectOutputRadio, outputChooser, nextToSrcRadio);
        vBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        getChildren().add(vBox);
    }

    /** Syncs display state with model state. */
    private void refreshState()
    {
        ConversionModel model = (ConversionModel) getWizard().getModel();
        boolean hasOutputDir = model.getOutputDir() != null;
        boolean nextToSrc = model.isOutputNextToSource();
        // Always the opposite of nextToSrc; kept separate for readability of the checks below.
        boolean collect = !model.isOutputNextToSource();

        if (nextToSrc) {
            nextToSrcRadio.setSelected(true);
        } else {
            collectOutputRadio.setSelected(true);
        }
        // Clearing first makes the field show exactly the model's single directory, or nothing
        // when it is null.
        outputChooser.getSelectedPaths().clear();
        if (model.getOutputDir() != null) {
            outputChooser.getSelectedPaths().add(model.getOutputDir());
        }

        boolean overwrite = false;
        boolean isValid = true;
        ConversionModel.OutputState state = model.getOverwriteState();
        // A null state means no check has finished yet, so overwrite stays false and no warning
        // appears.
        if (state != null) {
            if (nextToSrc) {
                overwrite = state.isNextToSourceOverwrite();
            } else if (collect) {
                overwrite = state.isCollectOverwrite();
            }
        }

        // The first matching branch wins; for example, collecting with no output directory and
        // existing targets shows the missing-directory error, not the overwrite warning.
        if (isComplete()) {
            setStepData(null);
            isValid = false;
        } else if (collect && model.isMaxFilenameFound()) {
            setStepState(ProcessorMessages.batchConvWiz5MaxFilenameText$, StatusLevel.ERR);
            isValid = false;
        } else if (collect && !hasOutputDir) {
            setStepState(ProcessorMessages.batchConvWiz5NoOutputDirText$, StatusLevel.ERR);
            isValid = false;
        } else if (overwrite) {
            setStepState(ProcessorMessages.batchConvWiz5OverwriteText$, StatusLevel.WARN);
        } else {
            setStepData(null);
        }

        setValid(isValid);
    }

    /** Wires listeners to keep display and model in sync. */
    private void wireListeners()
    {
        final ConversionModel model = (ConversionModel) getWizard().getModel();

        // One handler serves both radios and always reads the next-to-source radio, so clicking
        // either writes the matching true or false.
        ActionHandler optionHandler = event ->
                model.setOutputNextToSource(nextToSrcRadio.isSelected());
        nextToSrcRadio.setOnAction(optionHandler);
        collectOutputRadio.setOnAction(optionHandler);

        outputChooser.setOnAction(e -> model.setOutputDir(outputChooser.getFirstPath()));

        modelListener = o ->
        {
            // Only these three properties change which output paths would be produced, so only
            // they invalidate the previous check.
            if (o == ConversionModel.ModelProperty.OUTPUT_DIR ||
                    o == ConversionModel.ModelProperty.SOURCE_SPECTRA_MAP ||
                    o == ConversionModel.ModelProperty.FILETYPE)
            {
                if (getWizard().getNavigator().getCurrentPage() == this) {
                    getWizard().getTaskQueue().submit(new ConvertTask());
                } else {
                    // Clearing the state makes onDisplayed resubmit the check when the user
                    // reaches this page.
                    model.setOverwriteState((ConversionModel.OutputState) null);
                    model.setMaxFilenameFound(false);
                }
            }
            // Every listed property refreshes the display, including the result properties written
            // by ConvertTask.
            refreshState();
        };
        model.addListener(modelListener,
                ConversionModel.ModelProperty.SOURCE_SPECTRA_MAP,
                ConversionModel.ModelProperty.OUTPUT_DIR,
                ConversionModel.ModelProperty.OUTPUT_NEXT_TO_SRC,
                ConversionModel.ModelProperty.MAX_FILENAME_FOUND,
                ConversionModel.ModelProperty.FILETYPE,
                ConversionModel.ModelProperty.OVERWRITE_STATE);

        refreshListener = new ChangeListener2() {

            @Override
            public void onStepChanged()
            {
                refreshState();
            }

        };
        // Refreshes whenever the step reports a change, independent of model events.
        addListener(refreshListener);
    }

    /** Removes listeners when the step exits. */
    private void unwireListeners()
    {
        nextToSrcRadio.setOnAction(null);
        collectOutputRadio.setOnAction(null);
        outputChooser.setOnAction(null);

        ConversionModel model = (ConversionModel) getWizard().getModel();
        model.removeListener(modelListener);
        removeListener(refreshListener);
    }

    /**
     * Background task that checks whether the output files already exist
     * and whether an output name could be made for every source file.
     */
    private class ConvertTask extends WizardStep {

        /**
         * Flags accumulate across paths and start at false, false for each new task.
         */
        private ConversionModel.OutputState lastState = new ConversionModel.OutputState(false, false);
        private boolean anySkipped = false;

        public ConvertTask() {
            super(ChooseOutputStep.this, DelayedWindow.CloseMode.CANCEL, true, true);
        }

        @Override
        protected boolean shouldSkip()
        {
            // With no source spectra at all there is nothing to map, so the check is skipped.
            return ((ConversionModel) getPage().getWizard().getModel()).getSourceSpectraMap().isEmpty();
        }

        @Override
        protected void prepare()
        {
            ConversionModel model = (ConversionModel) getPage().getWizard().getModel();
            // Only paths of the currently selected file type are checked.
            List<Path> paths = (List<Path>) model.getSourceSpectraMap().get(model.getFileType());

            DelayedWindow w = getCurrentTask();
            BoundedCounter counter = new BoundedCounter(w.getGauge(), paths.size());
            CancelToken clock = w.getCancelToken();

            Path outputDir = model.getOutputDir();
            SameDirectoryMapper sameMapper = new SameDirectoryMapper();
            DistinctNameMapper distinctMapper = new DistinctNameMapper(paths, outputDir);
            int actual = 0;
            for (Path p : paths) {
                // On cancel the loop stops, leaving lastState and anySkipped with results for the
                // paths seen so far.
                if (clock.isCancelled()) {
                    setCancelled(true);
                    break;
                } else {
                    boolean sameExists = false;
                    boolean distinctExists = false;
                    boolean skip = false;

                    // Once any next-to-source target is found to exist, later paths skip this file
                    // check; the OR below keeps the flag true.
                    if (!lastState.isNextToSourceOverwrite()) {
                        sameExists = Files.exists(sameMapper.map(p));
                    }
                    // skip is still false here, so every path gets mapped
                    if (!lastState.isCollectOverwrite() || !skip) {
                        Path distinct = distinctMapper.map(p);
                        // A null mapping means no distinct output name could be made for this
                        // path, so no existence check is done.
                        skip = distinct == null;
                        if (!skip) {
                            distinctExists = Files.exists(distinct);
                        }
                    }
                    // For example, if the first path finds nothing and the second finds an
                    // existing collected target, the state becomes (false, true) and stays true
                    // for the rest.
                    lastState = new ConversionModel.OutputState(sameExists || lastState.isNextToSourceOverwrite(),
                            distinctExists || lastState.isCollectOverwrite());
                    // Sticky: one unmappable path marks the whole run.
                    anySkipped = skip || anySkipped;
                    counter.increment();
                }
            }
            // actual stays 0, so this sets the gauge to the full path count even after an early
            // cancel.
            counter.setCount(actual + paths.size());
        }

        @Override
        protected void complete()
        {
            final ConversionModel model = (ConversionModel) ChooseOutputStep.this.getWizard().getModel();
            // Both results go to properties this page's model listener watches, which lead back to
            // refreshState.
            model.setOverwriteState(lastState);
            model.setMaxFilenameFound(anySkipped);
        }

        @Override
        protected String getStepId()
        {
            // The delay window text doubles as this task's id.
            return ProcessorMessages.batchConvWiz5DelayText$;
        }

    }

}
