package bratenia.ccma.binning.wizard;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.messages.DialogUtils;
import bratenia.ccma.binning.file.BinFiles;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.a.b.compoundset.CompoundSetComboBox;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.field.RangeField;
import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;
import bratenia.ccma.app.ui.controls.field.status.RangeStatus;
import bratenia.ccma.ui.window.DelayedWindow.CloseMode;
import bratenia.ccma.ui.step.ChangeListener2;
import bratenia.ccma.ui.step.Refreshable;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.ui.step.WizardStep;
import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.binning2.SpectrumBinner;
import bratenia.ccma.binning.wizard.BinningConfig.BinningMethod;
import bratenia.ccma.binning.wizard.BinningConfig.ConfigProperty;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Step in the binning wizard for selecting a binning method and parameters.
 */
final class BinningMethodStep extends WizardPage
{
    // Range restriction for the standard binning range.
    public static final ExpressionValue sizeRange = ExpressionValue.decimalRange(
        BinningConfig.maxBinRange.getMin().doubleValue(), BinningConfig.maxBinRange.getMax().doubleValue(),
        1, 2);

    // Radio buttons for binning method.
    private final RadioButton numBinsRadio     = new RadioButton(Messages.binningWiz3NumBinsRadioButtonText$);
    private final RadioButton sizeBinsRadio    = new RadioButton(Messages.binningWiz3SizeBinsRadioButtonText$);
    private final RadioButton standardRadio    = new RadioButton(Messages.binningWiz3StandardRadioButtonText$);
    private final RadioButton targetedRadio    = new RadioButton(Messages.binningWiz3TargetedRadioButtonText$);
    private final RadioButton customRadio      = new RadioButton(Messages.binningWiz3CustomRadioButtonText$);

    // Standard binning size/number options. Sizes must be greater than 0.
    private final NumberField numBinsField     = new NumberField(ExpressionValue.integerRange(1, 100000));
    private final RangeField  standardSizeField;
    private final NumberField sizeBinsField =
        new NumberField(ExpressionValue.decimalRange(0.0001, BinningConfig.maxBinRange.getWidth(), 1, 5));

    // Targeted binning compound set selector.
    private final CompoundSetComboBox compoundSetBox;

    // Custom binning file chooser.
    private final FileChooserField customFileChooser;

    // True if the selected custom bin file needs to be loaded during onDisplayed.
    private boolean customFileLoadPending = false;

    // Keep references to listeners for removal.
    private javafx.beans.value.ChangeListener inputListener;
    private StateListener   modelListener;
    private Refreshable     dataChangeListener;
    private javafx.beans.value.ChangeListener focusListener;


    /**
     * Constructs the Binning Method Step.
     *
     * @param application The application instance.
     * @param wizard The binning wizard.
     */
    public BinningMethodStep(ProfilerApplication application, BinningWizard wizard)
    {
        super("chooseMethodStep", wizard, Messages.binningWiz3Summary$);
        Preconditions.checkNotNull(application);

        FileChooserHelper helper = new FileChooserHelper(application.getUserDirectories());

        helper.setTitle(Messages.binningWiz3CustomChooserTitle$);
        helper.getExtensionFilters().add(FileChooserHelper.tsvFilter);

        customFileChooser = new FileChooserField(null, helper, FileChooserField.SelectionMode2.FILE_OPEN);
        compoundSetBox    = new CompoundSetComboBox();
        // The range field starts at the config's default range; refreshFromModel later replaces it
        // with the configured range if they differ.
        standardSizeField = new RangeField(sizeRange, 1.0);

        standardSizeField.setRange(BinningConfig.defaultBinRange);

        // The method radios share one toggle group.
        standardRadio.setToggleGroup(new ToggleGroup());
        targetedRadio.setToggleGroup(standardRadio.getToggleGroup());
        customRadio.setToggleGroup(standardRadio.getToggleGroup());

        sizeBinsRadio.setToggleGroup(new ToggleGroup());
        numBinsRadio.setToggleGroup(sizeBinsRadio.getToggleGroup());

        buildLayout();
        attachListeners();
    }


    /**
     * Cleans up listeners.
     *
     * {@inheritDoc }
     */
    @Override
    protected void onWizardDisposed()
    {
        // The step's listeners and the combo box are torn down here, so the handlers stop acting
        // on the config after this call.
        detachListeners();
        compoundSetBox.dispose();
    }


    /**
     * Loads the selected custom bin file into the config if it has not been loaded since it was selected.
     *
     * {@inheritDoc }
     */
    @Override
    protected void onDisplayed()
    {
        super.onDisplayed();

        BinningConfig config = getWizard().getConfig();
        Path          file   = config.getCustomBinFile();

        // Loads again only if a file is set and the last selection has not finished loading.
        // LoadBinsTask.complete clears the flag.
        if ((file != null) && customFileLoadPending) {
            getWizard().getTaskRunner().submit(new LoadBinsTask(file));
        }
    }


    /**
     * Builds widget layout.
     */
    private void buildLayout()
    {
        // Disable binning options based on method.
        standardSizeField.disableProperty().bind(Bindings.not(standardRadio.selectedProperty()));
        // The size and count options follow the standard radio; each field also requires its own
        // option to be selected.
        sizeBinsRadio.disableProperty().bind(Bindings.not(standardRadio.selectedProperty()));
        numBinsRadio.disableProperty().bind(Bindings.not(standardRadio.selectedProperty()));
        sizeBinsField.disableProperty().bind(
            Bindings.or(Bindings.not(sizeBinsRadio.selectedProperty()),
                        Bindings.not(standardRadio.selectedProperty())));
        numBinsField.disableProperty().bind(Bindings.or(Bindings.not(numBinsRadio.selectedProperty()),
                                                        Bindings.not(standardRadio.selectedProperty())));
        compoundSetBox.disableProperty().bind(
            Bindings.or(Bindings.not(targetedRadio.selectedProperty()), targetedRadio.disabledProperty()));
        customFileChooser.disableProperty().bind(Bindings.not(customRadio.selectedProperty()));

        Insets spacer = new Insets(0, 0, 0, UiScale.scale(1.75));

        GridPane.setMargin(sizeBinsRadio, spacer);
        GridPane.setMargin(numBinsRadio, spacer);

        GridPane standardBox = new GridPane();

        standardBox.setHgap(UiScale.scale(0.5));
        standardBox.setVgap(UiScale.scale(1));
        standardBox.add(standardRadio, 0, 0);
        standardBox.add(standardSizeField, 1, 0);
        standardBox.add(new Label(Unit.PPM.getSymbol()), 2, 0);
        standardBox.add(sizeBinsRadio, 0, 1);
        standardBox.add(sizeBinsField, 1, 1);
        standardBox.add(new Label(Unit.PPM.getSymbol()), 2, 1);
        standardBox.add(numBinsRadio, 0, 2);
        standardBox.add(numBinsField, 1, 2);

        HBox targetedBox = new HBox(UiScale.scale(0.5), targetedRadio, compoundSetBox);

        compoundSetBox.setMaxWidth(UiScale.scale(25.5));
        targetedBox.setMaxHeight(Double.NEGATIVE_INFINITY);
        targetedBox.setAlignment(Pos.BASELINE_LEFT);

        VBox.setMargin(customFileChooser, spacer);
        // The chooser is narrowed by the same 2-unit scale as the indent applied just above it.
        customFileChooser.setMinWidth(customFileChooser.getMinWidth() - UiScale.scale(2.0));

        VBox customBox = new VBox(UiScale.scale(0.5), customRadio, customFileChooser);

        customBox.setMaxWidth(Double.NEGATIVE_INFINITY);

        VBox baseBox = new VBox(UiScale.scale(2.5), standardBox, targetedBox, customBox);

        baseBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        baseBox.setAlignment(Pos.CENTER_LEFT);

        getChildren().add(baseBox);
        refreshFromModel();
    }


    /**
     * Syncs the UI with the wizard config object.
     */
    private void refreshFromModel()
    {
        BinningConfig config = getWizard().getConfig();

        // Update the standard binning size options fields to keep the controls/model in sync and make sure there are no
        // discrepancies between the size and number of bins.
        double size = config.getSizeOfBins();

        // Writes the field only when the config holds a different size, so an unchanged model does
        // not rewrite the text and fire inputListener again.
        if (size != sizeBinsField.getValue().doubleValue()) {
            sizeBinsField.setValue(size);
        }

        int numBins = config.countBins();

        // Skips counts above 100000, the numBinsField limit, so the field never gets a value it
        // would reject. Also skips while the field has focus, so a model refresh does not
        // overwrite digits the user is still typing.
        if ((numBins <= 100000) && (numBins != numBinsField.getValue().intValue()) && !numBinsField.isFocused()) {
            numBinsField.setValue(numBins);
        }

        Range range = config.getBinningRange();

        if (!range.equals(standardSizeField.getRange())) {
            standardSizeField.setRange(range);
        }

        // This must run before numBinsRadio.isSelected() is read below, because sizeBinsRadio's
        // state is derived from it.
        numBinsRadio.setSelected(config.isNumberOfBins());

        // If the compound set id in the config changed, check to see if it was deleted/undeleted.
        UUID csId = config.getCompoundSetId();

        // Acts only when the config's set id differs from the box's current set. If the library
        // has the set, it is loaded into the box; otherwise the box shows UNKNOWN_SET.
        if ((csId != null) && !csId.equals(compoundSetBox.getValue().getUuid())) {
            if (LibraryDatabase.getInstance().getSet(csId) != null) {
                compoundSetBox.setValue(LibraryDatabase.getInstance().getSet(csId));
            } else {
                compoundSetBox.setValue(CompoundSetComboBox.UNKNOWN_SET);
            }
        }

        // Update the radio buttons.
        BinningMethod binningMethod = config.getMethod();
        boolean       isNumBins     = numBinsRadio.isSelected();

        // The two bin-option radios share one toggle group, so size is selected only for STANDARD
        // when the count option is off. For any other method neither option stays selected.
        sizeBinsRadio.setSelected((binningMethod == BinningMethod.STANDARD) && (!isNumBins));
        targetedRadio.setSelected(binningMethod == BinningMethod.TARGETED);
        standardRadio.setSelected(binningMethod == BinningMethod.STANDARD);
        customRadio.setSelected(binningMethod == BinningMethod.CUSTOM);

        // Clear custom bins if not custom binning.
        if (binningMethod != BinningMethod.CUSTOM) {
            config.setCustomBinFile(null);
            config.setCustomBins(null);
        }

        // Display the custom bin file in the file chooser.
        if (config.getCustomBinFile() == null) {
            customFileChooser.getSelectedPaths().clear();
        } else if (!customFileChooser.getSelectedPaths().contains(config.getCustomBinFile())) {
            customFileChooser.getSelectedPaths().clear();
            customFileChooser.getSelectedPaths().add(config.getCustomBinFile());
        }

        // Targeted binning is only allowed if there exist compound sets. Only allow it to be selected if there are
        // sets.
        boolean hasSets = !compoundSetBox.getItems().isEmpty();

        // Targeted binning stays disabled when the combo box has no compound sets. compoundSetBox
        // is also bound to disable with it.
        targetedRadio.setDisable(!hasSets);
        validateInput();
    }


    /**
     * Validates user input.
     */
    private void validateInput()
    {
        BinningConfig config  = getWizard().getConfig();
        boolean       isValid = true;
        BinningMethod method  = config.getMethod();

        // Clears the previous message first, so only messages set in this pass remain shown.
        setStatus((StatusLabel.StatusMessage) null);

        int numBins = 0;

        // Only validate while the step is not complete.
        if (!isComplete()) {
            if (method == BinningMethod.STANDARD) {
                FieldStatus standardStatus = standardSizeField.getStatus();

                // Check range field.
                if (!standardStatus.isValid()) {
                    isValid       = false;

                    // TOO_SHORT gets its own message. Any other invalid range status shows the
                    // field's own status text.
                    if (standardStatus == RangeStatus.TOO_SHORT) {
                        setStepState(Messages.binningWiz3RangeTooShortMsg$, StatusLabel.StatusLevel.ERR);
                    } else {
                        setStepState(standardSizeField.getStatusText(false), StatusLabel.StatusLevel.ERR);
                    }
                }

                // Check number of bins/size of bins fields.
                for (NumberField field : new NumberField[] { sizeBinsField, numBinsField }) {
                    if (isValid && !field.isValid()) {
                        isValid = false;
                        setStepState(field.getDisplayText(false), StatusLabel.StatusLevel.ERR);

                        break;
                    }
                }

                if (isValid && sizeBinsRadio.isSelected()) {
                    double size      = sizeBinsField.getValue().doubleValue();
                    double rangeSize = standardSizeField.getRange().getWidth();

                    // With range width 10 ppm and size 0.0001, the count is 100000, which is
                    // exactly the limit; a smaller size would exceed it.
                    numBins = config.countBins();

                    if (size > rangeSize) {
                        isValid = false;
                        setStepState(Messages.binningWiz3SizeExceedsRangeWarningText$, StatusLabel.StatusLevel.ERR);
                    } else if (numBins > 100000) {
                        isValid = false;
                        setStepState(Messages.binningWiz3MaxBinsWarningText$, StatusLabel.StatusLevel.ERR);
                    }
                }

                if (isValid && numBinsRadio.isSelected()) {
                    numBins = numBinsField.getValue().intValue();

                    // 0.0001 ppm matches the lower bound of sizeBinsField. For example, 100000
                    // bins over a 5 ppm range gives 0.00005, which is rejected.
                    if (binSizeFor(numBins) < 0.0001) {
                        isValid = false;
                        setStepState(Messages.binningWiz3MinBinSizeWarningText$, StatusLabel.StatusLevel.ERR);
                    }
                }
            } else if (method == BinningMethod.TARGETED) {
                UUID compSetId = compoundSetBox.getValue().getUuid();

               // A set the library has is loaded and checked here; otherwise it is reported as
               // missing.
               if (LibraryDatabase.getInstance().getSet(compSetId) != null) {
                    CompoundSet set = LibraryDatabase.getInstance().getSet(compSetId);
                    // The call with false yields the active members. Any member of the set absent
                    // from this result marks the set as having missing compounds.
                    Set<Compound> activeComps = LibraryDatabase.getCompoundManager().getMembers(set, false);
                    Set<UUID> activeCompIds = Sets.newHashSet();

                    for (Compound comp : activeComps) {
                        activeCompIds.add(comp.getId());
                    }

                    boolean missingComps = false;

                    for (Compound comp : set.getMembers()) {
                        if (!activeCompIds.contains(comp.getId())) {
                            missingComps = true;

                            break;
                        }
                    }

                    // The empty check comes before the missing check, so a set with no active
                    // compounds reports empty even if all of its members are missing.
                    if (activeComps.isEmpty()) {
                        isValid = false;
                        setStepState(Messages.binningWiz3EmptyCompSetMsg$, StatusLabel.StatusLevel.ERR);
                    } else if (missingComps) {
                        isValid = false;
                        setStepState(Messages.binningWiz3MissingCompCompSetMsg$, StatusLabel.StatusLevel.ERR);
                    }
                } else {
                    isValid = false;
                    setStepState(Messages.binningWiz3MissingCompSetMsg$, StatusLabel.StatusLevel.ERR);
                }
            } else {
                List bins = config.getCustomBins();

                // The file check comes first because getCustomBins may still be unset while no
                // file is chosen. The refresh step sets it to null when the method is not CUSTOM.
                if (config.getCustomBinFile() == null) {
                    isValid = false;
                    setStepState(Messages.binningWiz3CustomNoFileWarningText$, StatusLabel.StatusLevel.ERR);
                } else if ((bins == null) || bins.isEmpty()) {
                    isValid = false;
                    setStepState(Messages.binningWiz3CustomInvalidFileWarningText$, StatusLabel.StatusLevel.ERR);
                } else if (!SpectrumBinner.validateBins(bins)) {
                    isValid = false;
                    setStepState(Messages.binningWiz3CustomInvalidBinsWarningText$, StatusLabel.StatusLevel.ERR);
                } else {
                    // With valid bins the step shows an OK count message, pluralized when there is
                    // more than one bin. For example, 3 bins uses the plural form.
                    setStepState(
                        Messages.printf(
                            Messages.pluralize(
                                Messages.binningWiz3CustomNumberBinsInfoText$, bins.size() > 1), bins.size()),
                            StatusLabel.StatusLevel.OK);
                }

                // numBins is still assigned when the custom file is invalid, but the column
                // warning below also requires isValid.
                numBins = (bins == null) ? 0 : bins.size();
            }

            // More than 16382 bins only raises a warning about spreadsheet columns; it does not
            // make the step invalid.
            if (isValid && (numBins > 16382)) {
                setStepState(Messages.binningWiz3ExcelTooManColsMsg$, StatusLabel.StatusLevel.WARN);
            }
        }

        setValid(isValid);
    }


    /**
     * Returns the bin size for the specified number of bins based on the current binning range.
     *
     * @param numBins The number of bins.
     *
     * @return The bin size, in ppm.
     */
    private double binSizeFor(int numBins)
    {
        BinningConfig config = getWizard().getConfig();
        Range         range  = config.getBinningRange();

        // Returns the width of the config range divided by the count, for example 10 ppm / 1000 =
        // 0.01 ppm. Callers pass values from numBinsField, which allows 1 to 100000, so the count
        // is never zero.
        return range.getWidth() / numBins;
    }


    /**
     * Installs listeners.
     */
    private void attachListeners()
    {
        BinningConfig config = getWizard().getConfig();

        // The pending flag is set before the refresh, so any CUSTOM_BIN_FILE change marks the file
        // for loading in onDisplayed until LoadBinsTask.complete clears it.
        modelListener = prop -> {
            if (ConfigProperty.CUSTOM_BIN_FILE.equals(prop)) {
                // A new custom bin file was selected; flag it so it gets loaded when going back.
                customFileLoadPending = true;
            }

            refreshFromModel();
        };

        config.addListener(modelListener, ConfigProperty.METHOD, ConfigProperty.SIZE_BINS,
            ConfigProperty.IS_NUMBER_OF_BINS, ConfigProperty.BINNING_RANGE, ConfigProperty.COMPOUND_SET,
            ConfigProperty.CUSTOM_BIN_FILE);

        // Put all listeners for the standard binning radios in a single set. Only set the config method when the
        // corresponding radio button is selected. Only modify the size of bins if the bins are not too small.
        ActionHandler standardHandler = (ActionEvent e) -> {
            if (standardRadio.isSelected()) {
                // These asserts run only with assertions enabled; otherwise an invalid field does
                // not stop the method from being set.
                assert(numBinsField.getValidation().isValid());
                assert(sizeBinsField.getValidation().isValid());
                config.setMethod(BinningMethod.STANDARD);
                // The count flag is stored before the size, because listeners that refresh on
                // SIZE_BINS read isNumberOfBins.
                config.setIsNumberOfBins(numBinsRadio.isSelected());

                if (numBinsRadio.isSelected()) {
                    double size = binSizeFor(numBinsField.getValue().intValue());

                    // Don't set the bin size if the bins are too small.
                    if (size >= 0.0001) {
                        config.setSizeOfBins(size);
                    }
                } else if (sizeBinsRadio.isSelected()) {
                    config.setSizeOfBins(sizeBinsField.getValue().doubleValue());
                }

            }
        };

        standardRadio.setOnAction(standardHandler);
        sizeBinsRadio.setOnAction(standardHandler);
        numBinsRadio.setOnAction(standardHandler);

        ActionHandler targetedHandler = (ActionEvent e) -> {
            if (targetedRadio.isSelected()) {
                config.setMethod(BinningMethod.TARGETED);

                // Sets the id only for a real selection, so UNKNOWN_SET never overwrites the
                // stored id. With no sets at all, the code falls back to STANDARD.
                if (!compoundSetBox.getItems().isEmpty()) {
                    if (compoundSetBox.getValue() != CompoundSetComboBox.UNKNOWN_SET) {
                        config.setCompoundSetId(compoundSetBox.getValue().getUuid());
                    }
                } else {
                    assert(false);
                    config.setCompoundSetId(null);
                    config.setMethod(BinningMethod.STANDARD);
                }

                // Refreshes even when the config did not change, so the radios and validation
                // reflect the fallback above.
                refreshFromModel();
            }
        };

        targetedRadio.setOnAction(targetedHandler);
        compoundSetBox.setOnAction(targetedHandler);

        customRadio.setOnAction((ActionEvent e) -> {
            if (customRadio.isSelected()) {
                config.setMethod(BinningMethod.CUSTOM);
            }
        });

        // Choosing a file sets it in the config and starts loading right away. The CUSTOM_BIN_FILE
        // listener also marks it pending until the load completes.
        customFileChooser.setOnAction(e -> {
            Path file = customFileChooser.getFirstPath();

            config.setCustomBinFile(file);
            getWizard().getTaskRunner().submit(new LoadBinsTask(file));
        });

        // Pushes valid field edits into the config and revalidates.
        inputListener = (observable, oldValue, newValue) -> {
            // Only an edit of the range field pushes the range, and only while the range status is
            // valid. Text edits in the other fields do not re-push it.
            if ((observable == standardSizeField.rangeProperty()) && standardSizeField.getStatus().isValid()) {
                config.setBinningRange(standardSizeField.getRange());
            }

            // Any change pushes the size-field value while the size option is selected. The count
            // only converts to a size when its own text changed.
            if (sizeBinsRadio.isSelected() && sizeBinsField.getValidation().isValid()) {
                config.setSizeOfBins(sizeBinsField.getValue().doubleValue());
            } else if ((observable == numBinsField.textProperty()) && numBinsRadio.isSelected() &&
                       numBinsField.getValidation().isValid()) {
                double size = binSizeFor(numBinsField.getValue().intValue());

                if (size >= 0.0001) {
                    config.setSizeOfBins(size);
                }
            }

            // Always revalidates, even when nothing was written to the config, so error messages
            // follow each edit.
            validateInput();
        };

        numBinsField.textProperty().addListener(inputListener);
        sizeBinsField.textProperty().addListener(inputListener);
        standardSizeField.rangeProperty().addListener(inputListener);

        dataChangeListener = new ChangeListener2() {
                @Override
                public void refresh() {
                    refreshFromModel();
                }

            };

        addListener(dataChangeListener);

        // When the numBinsField gains or loses focus, refresh from the model.
        focusListener = (observable, oldValue, newValue) -> {
            refreshFromModel();
        };
        numBinsField.focusedProperty().addListener(focusListener);
    }


    /**
     * Removes bound listeners in onWizardDisposed.
     */
    private void detachListeners()
    {
        BinningConfig config = getWizard().getConfig();

        config.removeListener(modelListener);

        standardRadio.setOnAction(null);
        sizeBinsRadio.setOnAction(null);
        numBinsRadio.setOnAction(null);
        targetedRadio.setOnAction(null);
        compoundSetBox.setOnAction(null);
        customRadio.setOnAction(null);
        customFileChooser.setOnAction(null);

        numBinsField.textProperty().removeListener(inputListener);
        sizeBinsField.textProperty().removeListener(inputListener);
        standardSizeField.rangeProperty().removeListener(inputListener);

        removeListener(dataChangeListener);
        numBinsField.focusedProperty().removeListener(focusListener);
    }


    /**
     * Loads custom bins from a file as a delayed task.
     */
    private class LoadBinsTask
        extends WizardStep
    {
        private final Path      binFile;
        private List            loadedBins;


        /**
         * Constructs the load task delay dialog for the specified file.
         *
         * @param binFile The file to load.
         */
        public LoadBinsTask(Path binFile)
        {
            super(BinningMethodStep.this, CloseMode.CANCEL, false, true);

            this.binFile = binFile;
        }


        /**
         * Loads the bins from the file.
         *
         * {@inheritDoc }
         */
        @Override
        protected void prepare()
        {
            try {
                loadedBins = BinFiles.readBinFile(binFile, getCurrentTask().getCancelToken(), getCurrentTask().getGauge());
            } catch (OutOfMemoryError e) {
                // On out-of-memory, partly loaded bins are dropped, the task and dialog close, a
                // message is shown, and then the whole wizard closes.
                if (loadedBins != null) {
                    loadedBins.clear();
                    loadedBins = null;
                }

                setAutoClose(true);
                getCurrentTask().close();
                DialogUtils.showDialog(BinningMethodStep.this.getWizard().getWindow(),
                    CommonMessages.outOfMemoryDialogText$, CommonMessages.outOfMemoryDialogTitleText$, true);
                BinningMethodStep.this.getWizard().closeWizard();
            }
        }


        /**
         * Stores the loaded bins in the wizard config. If the task is cancelled, clears the custom bin file.
         *
         * {@inheritDoc }
         */
        @Override
        protected void complete()
        {
            BinningConfig config = ((BinningConfig) getPage().getWizard().getConfig());

            // The bins are stored even when cancelled, which may be null. A cancelled load also
            // clears the file, so validation reports that no file is chosen.
            config.setCustomBins(loadedBins);

            if (isCancelled()) {
                config.setCustomBinFile(null);
            }

            // The flag is cleared after any completion, cancelled or not, so onDisplayed does
            // not reload the file.
            customFileLoadPending = false;
        }


        /**
         * {@inheritDoc }
         */
        @Override
        protected String getStepId()
        {
            return Messages.binningWiz3CustomLoadingDelayDialogText$;
        }
    }
}
