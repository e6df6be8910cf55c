package bratenia.ccma.processor;

import bratenia.ccma.common.MessagesBase;

import org.eclipse.osgi.util.NLS;

/**
 * NLS message class and message definitions for the {@code ccma.processor} package.
 */
public final class ProcessorMessages extends MessagesBase {

    static {
        // initialize resource bundle
        NLS.initializeMessages("messages.en_US.processor-messages", ProcessorMessages.class);
    }

    /**
     * Redo text for Adding Baseline Correction Effect.
     */
    public static String addBCEffectRedoMenuName$;
    /**
     * Undo text for Adding Baseline Correction Effect.
     */
    public static String addBCEffectUndoMenuName$;

    /**
     * Redo text for Adding Line Broadening Effect.
     */
    public static String addLineBroadeningEffectRedoMenuName$;
    /**
     * Undo text for Adding Line Broadening Effect.
     */
    public static String addLineBroadeningEffectUndoMenuName$;

    /**
     * Redo text for Adding Phasing Effect.
     */
    public static String addPhasingEffectRedoMenuName$;
    /**
     * Undo text for Adding Phasing Effect.
     */
    public static String addPhasingEffectUndoMenuName$;

    /**
     * Redo text for Adding Region Deletion Effect.
     */
    public static String addRDEffectRedoMenuName$;
    /**
     * Undo text for Adding Region Deletion Effect.
     */
    public static String addRDEffectUndoMenuName$;

    /**
     * Keyboard shortcut for the Add Reverse Effect action.
     */
    public static String addReverseEffectActionHotKey$;
    /**
     * Redo text for Adding Reverse Effect.
     */
    public static String addReverseEffectRedoMenuName$;
    /**
     * Undo text for Adding Reverse Effect.
     */
    public static String addReverseEffectUndoMenuName$;

    /**
     * Redo text for Adding Region Deletion Effect.
     */
    public static String addRegionDeletionEffectRedoMenuName$;
    /**
     * Undo text for Adding Region Deletion Effect.
     */
    public static String addRegionDeletionEffectUndoMenuName$;

    /**
     * Text to display for the Baseline tab's auto baseline group
     */
    public static String baselineTabAutoBaselineGroupTitle$;
    /**
     * Text to display in status bar for baseline find toggle button.
     */
    public static String baselineTabLinearStatusText$;
    /**
     * Text to display for the baseline find toggle button.
     */
    public static String baselineTabFindBCButtonText$;
    /**
     * Text to display for the reset baseline button.
     */
    public static String baselineTabResetButtonText$;
    /**
     * Text to display in status bar for reset baseline.
     */
    public static String baselineTabSplineStatusText$;

    /**
     * Text to display in delay dialog when changing Auto Baseline state.
     */
    public static String baselineTabAutoDelayDialogText$;

    /**
     * Line 1 of status bar text for the baseline tab
     */
    public static String baselineTabLine1LabelText$;
    /**
     * Line 2 of status bar text for the baseline tab
     */
    public static String baselineTabLine2LabelText$;
    /**
     * Line 3 of status bar text for the baseline tab
     */
    public static String baselineTabLine3LabelText$;
    /**
     * Line 3 of status bar text for the baseline tab (Windows)
     */
    public static String baselineTabLine3KeyText$;
    /**
     * Line 3 of status bar text for the baseline tab (OS X)
     */
    public static String baselineTabLine3OSXKeyText$;
    /**
     * Line 4 of status bar text for the baseline tab
     */
    public static String baselineTabLine4LabelText$;

    /**
     * Name as it appears on the menu bar of the Processor's Batch Convert window.
     */
    public static String batchConvertActionName$;
    /**
     * Message to display in a delay dialog that the convert is running.
     */
    public static String batchConvertConvertingDelayDialogText$;
    /**
     * Text that appears in the convert task results dialog when the batch convert
     * finished completely with no error messages.
     */
    public static String batchConvertResultsDialogCompletedText$;
    /**
     * Text that appears before the first error in the convert task results dialog.
     */
    public static String batchConvertResultsDialogIssuesText$;
    /**
     * Text that appears before the location where convert task log was saved.
     */
    public static String batchConvertResultsDialogSaveLogText$;
    /**
     * Title of the convert task results dialog.
     */
    public static String batchConvertResultsDialogTitle$;
    /**
     * Text for OK option from the batch convert results dialog
     */
    public static String batchConvertResultsDialogOKOption$;
    /**
     * Text for cancel option from the batch convert results dialog
     */
    public static String batchConvertResultsDialogCancelOption$;
    /**
     * Filename of the convert task log (within the log directory).
     */
    public static String batchConvertLogFileFilename$;
    /**
     * Title of the view log dialog.
     */
    public static String batchConvertLogFileViewerTitle$;
    /**
     * Format of date/time stamp for convert log.
     */
    public static String batchConvertLogFileDateFormat$;
    /**
     * Title line of convert batch log.
     */
    public static String batchConvertLogFileTitle$;
    /**
     * Header line of convert batch log.
     */
    public static String batchConvertLogFileHeader$;
    /**
     * Description of failed cnx files in convert batch log.
     */
    public static String batchConvertLogFileFailedCNXDesc$;
    /**
     * Description of successful conversions with no output in convert batch log.
     */
    public static String batchConvertLogFileNoCNXWrittenDesc$;

    /**
     * Title of the Batch Convert Wizard.
     */
    public static String batchConvWizardTitle$;
    /**
     * Text summary for step 1 of the Batch Convert Wizard.
     */
    public static String batchConvWiz1Summary$;
    /**
     * Label of file field for step 1 on the Batch Convert Wizard.
     */
    public static String batchConvWiz1FileFieldTitle$;
    /**
     * Delay message while counting matching files,
     */
    public static String batchConvWiz1DelayText$;
    /**
     * Text for pre-counting state of step 1 on the Batch Convert Wizard.
     */
    public static String batchConvWiz1NoSourceChosenText$;
    /**
     * Text for unselected state of step 1 on the Batch Convert Wizard.
     */
    public static String batchConvWiz1NoSpectraChosenText$;
    /**
     * Text for counted files, maybe 0, of step 1 on the Batch Convert Wizard.
     */
    public static String batchConvWiz1NumSpectraText$;
    /**
     * Title of directory chooser dialog.
     */
    public static String batchConvWiz1SourceChooserTitle$;
    /**
     * Text summary for step 2 of the Batch Convert Wizard.
     */
    public static String batchConvWiz2Summary$;
    /**
     * Text description for step 2 of the Batch Convert Wizard.
     */
    public static String batchConvWiz2Description$;
    /**
     * Text for counted files, maybe 0, of step 2 on the Batch Convert Wizard.
     */
    public static String batchConvWiz2NumSpectraText$;
    /**
     * Text for selected state of step 2 on the Batch Convert Wizard.
     */
    public static String batchConvWiz2NoFileTypeText$;
     /**
     * Text summary for step 3 of the Batch Convert Wizard.
     */
    public static String batchConvWiz3Summary$;
    /**
     * Text summary for step 4 of the Batch Convert Wizard.
     */
    public static String batchConvWiz4Summary$;
    /**
     * Text summary for step 5 of the Batch Convert Wizard.
     */
    public static String batchConvWiz5Summary$;
    /**
     * Delay message while counting matching files,
     */
    public static String batchConvWiz5DelayText$;
    /**
     * Label for panel with output location radio buttons and text field cluster.
     */
    public static String batchConvWiz5OutputChoiceText$;
    /**
     * Text for radio button with "save converted output next to source spectra" choice.
     */
    public static String batchConvWiz5NextToSrcRadioButtonText$;
    /**
     * Text for radio button with "collect all output to the chosen directory" choice.
     */
    public static String batchConvWiz5CollectOutputRadioButtonText$;
    /**
     * Text for filename length advisory
     */
    public static String batchConvWiz5MaxFilenameText$;
    /**
     * Text for unselected state of step 5 on the Batch Convert Wizard.
     */
    public static String batchConvWiz5NoOutputDirText$;
    /**
     * Title of directory chooser dialog.
     */
    public static String batchConvWiz5OutputChooserTitle$;
    /**
     * Text for overwrite checkbox in the Batch Convert Wizard.
     */
    public static String batchConvWiz5OverwriteText$;

    /**
     * Name as it appears on the menu bar of the Processor's Batch Process window.
     */
    public static String batchProcessActionName$;
    /**
     * Message to display in a delay dialog that the process is running.
     */
    public static String batchProcessProcessingDelayDialogText$;
    /**
     * Text that appears in the process task results dialog when the batch process
     * finished completely with no error messages.
     */
    public static String batchProcessResultsDialogCompletedText$;
    /**
     * Text that appears before the first error in the process task results dialog.
     */
    public static String batchProcessResultsDialogIssuesText$;
    /**
     * Text that appears before the location where process task log was saved.
     */
    public static String batchProcessResultsDialogViewLogText$;
    /**
     * Title of the process task results dialog.
     */
    public static String batchProcessResultsDialogTitle$;
    /**
     * Text for OK option from the batch process results dialog
     */
    public static String batchProcessResultsDialogOKOption$;
    /**
     * Text for cancel option from the batch process results dialog
     */
    public static String batchProcessResultsDialogCancelOption$;
    /**
     * Filename of the process task log (within the log directory).
     */
    public static String batchProcessLogFileFilename$;
    /**
     * Title of the view log dialog.
     */
    public static String batchProcessLogFileViewerTitle$;
    /**
     * Format of date/time stamp for process log.
     */
    public static String batchProcessLogFileDateFormat$;
    /**
     * Title line of process batch log.
     */
    public static String batchProcessLogFileTitle$;
    /**
     * Header line of process batch log.
     */
    public static String batchProcessLogFileHeader$;
    /**
     * Description of successfully processed files with no output in process batch log.
     */
    public static String batchProcessLogFileNoChangesWrittenDesc$;
    /**
     * Error title for failed autoCSI function in process batch log.
     */
    public static String batchProcessErrorAutoCSIFailedDesc$;
    /**
     * Error title for failed autoPH function in process batch log.
     */
    public static String batchProcessErrorAutoPHFailedDesc$;
    /**
     * Error title for failed autoPhase function in process batch log.
     */
    public static String batchProcessErrorAutoPhaseFailedDesc$;
    /**
     * Error title for failed autoShimCorrection function in process batch log.
     */
    public static String batchProcessErrorAutoShimFailedDesc$;
    /**
     * Error title for unreadable file in process batch log.
     */
    public static String batchProcessErrorCantReadDesc$;
    /**
     * Error title for un-writable file in process batch log.
     */
    public static String batchProcessErrorCantWriteDesc$;
    /**
     * Error title for any other exception file in process batch log.
     */
    public static String batchProcessErrorUnexpectedDesc$;

    /**
     * Title of the process Wizard.
     */
    public static String batchProcessWizardTitle$;
    /**
     * Name of the wizard step to reset changes to spectra in the process Wizard.
     */
    public static String batchProcessWizClearStep$;
    /**
     * Name of the wizard step to call autoCSI on spectra in the process Wizard.
     */
    public static String batchProcessWizCSIStep$;
    /**
     * Name of the wizard step to call autoPH on spectra in the process Wizard.
     */
    public static String batchProcessWizPHStep$;
    /**
     * Name of the wizard step to add line broadening to the spectra in the process Wizard.
     */
    public static String batchProcessWizLBStep$;
    /**
     * Name of the wizard step to phase the spectra in the process Wizard.
     */
    public static String batchProcessWizPhasingStep$;
    /**
     * Name of the wizard step to baseline the spectra in the process Wizard.
     */
    public static String batchProcessWizBaselineStep$;
    /**
     * Name of the wizard step to correct the shim in the spectra for process Wizard.
     */
    public static String batchProcessWizSCStep$;
    /**
     * Name of the wizard step to remove a region from the spectra for process Wizard.
     */
    public static String batchProcessWizRDStep$;
    /**
     * Name of the wizard step to reverse the spectra for process Wizard.
     */
    public static String batchProcessWizReverseStep$;
    /**
     * Text summary for list of steps in the process Wizard.
     */
    public static String batchProcessWiz1Summary$;
    /**
     * Label of file field for step 1 on the process Wizard.
     */
    public static String batchProcessWiz1FileFieldTitle$;
    /**
     * Title of directory chooser dialog.
     */
    public static String batchProcessWiz1SourceChooserTitle$;
    /**
     * Delay message while counting matching files,
     */
    public static String batchProcessWiz1ScanningDelayMsg$;
    /**
     * Informational message at start of Step 1 when some but not all files selected.
     */
    public static String batchProcessWiz1SomeCNXChosenMsg$;
    /**
     * Informational message at start of Step 1 when no files but maybe CNX files selected.
     */
    public static String batchProcessWiz1NoFilesChosenMsg$;
    /**
     * Informational message at start of Step 1 when files have been selected but no CNX files.
     */
    public static String batchProcessWiz1NoCNXChosenMsg$;
    /**
     * Text summary for selecting which files to include in the process Wizard.
     */
    public static String batchProcessWiz2Summary$;
    /**
     * Title for list box of files to exclude in the process Wizard.
     */
    public static String batchProcessWiz2ExcludeListTitle$;
    /**
     * Title for list box of files to will be processed in the process Wizard.
     */
    public static String batchProcessWiz2IncludeListTitle$;
    /**
     * Informational text on Step 2 when recalibration will occur.
     */
    public static String batchProcessWiz2RecalibrateMsg$;
    /**
     * Text summary for choice of whether to clear or not before processing in the process Wizard.
     */
    public static String batchProcessWizClearSummary$;
    /**
     * Text for a choice to clear all effects in the process Wizard.
     */
    public static String batchProcessWizClearAllChoice$;
    /**
     * Text for a choice to clear only effects that will be re-made in the process Wizard.
     */
    public static String batchProcessWizClearEffectChoice$;
    /**
     * Informational text for effect-specific clearing choice in the process Wizard.
     */
    public static String batchProcessWizClearEffectMsg$;
    /**
     * Text summary for option of redoing CSI/PH after adjusting it in Batch Processing.
     */
    public static String batchProcessWizCSISummary$;
    /**
     * Label for checkbox that enables calSpectrum for all effects in batch processing.
     */
    public static String batchProcessWizCSITypeCheckbox$;
    /**
     * Label for checkbox that enables setting the concentration in CSI area of all spectra in batch processing.
     */
    public static String batchProcessWizCSIConcCheckbox$;
    /**
     * Label for units of concentration for batch processing calSpectrum concentration specification.
     */
    public static String batchProcessWizCSIConcUnit$;
    /**
     * Label for checkbox that enables fitting CSI to match that of first spectrum to be processed.
     */
    public static String batchProcessWizCSIAdjustCheckbox$;
    /**
     * Label for radio button choice that enables auto-fitting CSI location
     */
    public static String batchProcessWizCSIAutoAdjustChoice$;
    /**
     * Label for radio button choice that enables fitting CSI location to match first spectrum being processed.
     */
    public static String batchProcessWizCSIManAdjustChoice$;
    /**
     * Label for checkbox that enables fitting CSI location to match first spectrum being processed.
     */
    public static String batchProcessWizCSILocationCheckbox$;
    /**
     * Label for units of CSI location for batch processing calSpectrum.
     */
    public static String batchProcessWizCSILocationUnit$;
    /**
     * Label for checkbox that enables fitting CSI height to match first spectrum being processed.
     */
    public static String batchProcessWizCSIHeightCheckbox$;
    /**
     * Label for checkbox that enables fitting CSI width to match first spectrum being processed.
     */
    public static String batchProcessWizCSIWidthCheckbox$;
    /**
     * Label for units of CSI width for batch processing calSpectrum.
     */
    public static String batchProcessWizCSIWidthUnit$;
    /**
     * Label for checkbox that enables fitting CSI area to match first spectrum being processed.
     */
    public static String batchProcessWizCSIAreaCheckbox$;
    /**
     * Informational text for batch processing of spectra with no fittable CSI.
     */
    public static String batchProcessWizCSINotFittableMsg$;
    /**
     * Informational text for batch processing of spectra with no calibratable CSI.
     */
    public static String batchProcessWizCSINeutralScaleMsg$;
    /**
     * Text summary for option of redoing PH after adjusting it in Batch Processing.
     */
    public static String batchProcessWizPhSummary$;
    /**
     * Label for radio button choice that enables using the last automatic calibration (ignoring manual adjustments).
     */
    public static String batchProcessWizPhAutoChoice$;
    /**
     * Label for radio button choice that enables matching the manually adjusted calibration.
     */
    public static String batchProcessWizPhManChoice$;
    /**
     * Label for checkbox that enables fitting pH to match that of first spectrum to be processed.
     */
    public static String batchProcessWizPhPhCheckbox$;
    /**
     * Label for checkbox that enables using an averaged pH guess for pH in fitting.
     */
    public static String batchProcessWizPhPhUncertaintyCheckbox$;
    /**
     * Text describing the range width from which the guess is taken.
     */
    public static String batchProcessWizPhPhPlusMinus$;
    /**
     * Text summary for whether to adjust broadening before processing in the process Wizard.
     */
    public static String batchProcessWizLbSummary$;
    /**
     * Label for the line broadening constant in batch Processing.
     */
    public static String batchProcessWizLbConstantLabel$;
    /**
     * Units for the line broadening constant in batch Processing.
     */
    public static String batchProcessWizLbConstantUnit$;
    /**
     * Text summary for whether to adjust baseline method before processing in the process Wizard.
     */
    public static String batchProcessWizBcSummary$;
    /**
     * Text describing purpose of baseline choice dialog in the process Wizard.
     */
    public static String batchProcessWizBcDescription$;
    /**
     * Text summary for whether to adjust shim correction method before processing in the process Wizard.
     */
    public static String batchProcessWizScSummary$;
    /**
     * Text describing purpose of shim correction method choice in the process Wizard.
     */
    public static String batchProcessWizScDescription$;
    /**
     * Label for the shim correction do-nothing choice in batch Processing.
     */
    public static String batchProcessWizScNoLineWidthChoice$;
    /**
     * Label for the shim correction manual specification choice in batch Processing.
     */
    public static String batchProcessWizScLineWidthChoice$;
    /**
     * Label for units of manually specified line width for batch shim.
     */
    public static String batchProcessWizScLineWidthUnit$;
    /**
     * Text summary for whether to remove a region before processing in the process Wizard.
     */
    public static String batchProcessWizRdSummary$;
    /**
     * Label for the remove water region batch Processing choice.
     */
    public static String batchProcessWizRdWaterDelChoice$;
    /**
     * Label for the remove other region batch Processing choice.
     */
    public static String batchProcessWizRdRangeChoice$;
    /**
     * Label for units of manually specified removal regeion for batch remove.
     */
    public static String batchProcessWizRdFieldUnit$;
    /**
     * Short summary for final page on the Batch Process Wizard.
     */
    public static String batchProcessWizSummarySummary$;
    /**
     * "and" as used in a list of steps.
     */
    public static String batchProcessWizSummaryAndTxt$;
    /**
     * Line describing a step in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryStepLine$;
    /**
     * Text describing clearing (reset) of spectra in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryClearTxt$;
    /**
     * Text describing full transition from reference to sample spectra in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryCSITypeTxt$;
    /**
     * Text describing reference concentration choice in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryCSIConcTxt$;
    /**
     * Text summarizing automatic CSI adjusting in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryCSIAutoTxt$;
    /**
     * Text summarizing calibration location is taken from the first spectrum in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryCSILocationTxt$;
    /**
     * Text summarizing calibration height is taken from the first spectrum in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryCSIHeightTxt$;
    /**
     * Text summarizing calibration area is taken from the first spectrum in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryCSIAreaTxt$;
    /**
     * Text summarizing calibration width is taken from the first spectrum in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryCSIWidthTxt$;
    /**
     * Text summarizing automatic pH adjusting in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryPhAutoTxt$;
    /**
     * Text describing pH matching with an uncertainty on the first value in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryPhAndErrorTxt$;
    /**
     * Text describing pH matching to the value from the first spectrum in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryPhTxt$;
    /**
     * Text describing pH matching from a fixed uncertainty around the first value in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryPhErrorTxt$;
    /**
     * Text describing line broadening in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryLBTxt$;
    /**
     * Phrase summarizing phasing in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryPhasingTxt$;
    /**
     * Phrase summarizing baseline in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryBCTxt$;
    /**
     * Phrase summarizing baseline method choice in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryBCTypeTxt$;
    /**
     * Phrase summarizing shim correction in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummarySCTxt$;
    /**
     * Phrase summarizing shim correction line width choice in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummarySCLinewidthTxt$;
    /**
     * Phrase summarizing region removal in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryRDTxt$;
    /**
     * Phrase summarizing reverse in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryReverseTxt$;
    /**
     * Line describing all files to be processed in the summary on the Batch Process Wizard.
     */
    public static String batchProcessWizSummaryFilesLine$;
    /**
     * Text describing in the Batch Process Wizard is how spectra will be processed.
     */
    public static String batchProcessWizSummaryMainText$;

    /**
     * Redo text for the change CCSI action.
     */
    public static String changeCcsiRedoMenuName$;
    /**
     * Undo text for the change CCSI action.
     */
    public static String changeCcsiUndoMenuName$;
    /**
     * Redo text for the change CSI action.
     */
    public static String changeCSIRedoMenuName$;
    /**
     * Undo text for the change CSI action.
     */
    public static String changeCSIUndoMenuName$;

    /**
     * Text to display in delay dialog when changing CSI or pH state.
     */
    public static String changeEffectDelayDialogText$;

    /**
     * Redo text for the change PH action.
     */
    public static String changePHRedoMenuName$;
    /**
     * Undo text for the change PH action.
     */
    public static String changePHUndoMenuName$;

    /**
     * Value to put on the menu for the clear effect action.
     */
    public static String clearEffectActionName$;
    /**
     * Text that appears when hovering over the clear effect button.
     */
    public static String clearEffectActionToolTip$;
    /**
     * Redo text for clear effect action.
     */
    public static String clearEffectRedoMenuName$;
    /**
     * Undo text for clear effect action.
     */
    public static String clearEffectUndoMenuName$;

    /**
     * Value to put on the menu for the edit effect action.
     */
    public static String editEffectActionName$;
    /**
     * Text that appears when hovering over the edit effect button.
     */
    public static String editEffectActionToolTip$;

    /**
     * Text to put on the menu for the Exit Processor action.
     */
    public static String exitProcessorActionName$;

    /**
     * Keyboard shortcut for the Close Spectrum action.
     */
    public static String closeSpectrumActionHotKey$;
    /**
     * Text to put on the menu for the Close Spectrum action.
     */
    public static String closeSpectrumActionName$;

    /**
     * Text in set the border of CCSI Params Tab panel.
     */
    public static String ccsiTabBorderLabelText$;
    /**
     * Default CCSI name.
     */
    public static String ccsiTabDefaultCcsiName$;
    /**
     * Text for CCSI Name label.
     */
    public static String ccsiTabCcsiNameLabelText$;
    /**
     * Text for CCSI Conc label.
     */
    public static String ccsiTabCcsiConcLabelText$;
    /**
     * Text for CCSI Location label.
     */
    public static String ccsiTabCcsiCenterLabelText$;
    /**
     * Text for CCSI Height label.
     */
    public static String ccsiTabCcsiHeightLabelText$;
    /**
     * Text for CCSI Width label.
     */
    public static String ccsiTabCcsiWidthLabelText$;
    /**
     * Text to display if there's an issue with the CCSI name in the CCSI params tab.
     */
    public static String ccsiTabMissingNameErrorText$;
    /**
     * Text to display if there's an issue with the CCSI name in the CCSI tab.
     */
    public static String ccsiTabNameTooLongErrorText$;
    /**
     * Warning to display on CCSI moduleT if location or width displaces peak completely out of spectral range.
     */
    public static String ccsiTabOffscreenWarningText$;
    /**
     * Warning to display on CCSI moduleT if values make calname impossible (too close to 0).
     */
    public static String ccsiImaginaryCSIWarningText$;
    /**
     * Title to display when done saving the CCSI.
     */
    public static String ccsiTabSaveFinishedTitleText$;
    /**
     * Text to display when done saving the CCSI.
     */
    public static String ccsiTabSaveFinishedText$;

    /**
     * Text for the border of the CSI Calibration panel.
     */
    public static String csiTabCalibPanelHeadingText$;
    /**
     * Text for CSI Concentration Label.
     */
    public static String csiTabCalibConcLabelText$;
    /**
     * Text for CSI Calibration Width Label.
     */
    public static String csiTabCalibWidthLabelText$;
    /**
     * Text for the button to start the identification of the CSI within a spectrum.
     */
    public static String csiTabFindCSIButtonText$;
    /**
     * Text for the check box in front of the preserve peak area label.
     */
    public static String csiTabPreserveAreaLabelText$;
    /**
     * Text for the border of the CSI Parameters panel.
     */
    public static String csiTabCSIPanelHeadingText$;
    /**
     * Text to display in front of CSI combo box.
     */
    public static String csiTabCSIComboLabelText$;
    /**
     * Text for the center of the CSI label.
     */
    public static String csiTabCSICenterLabelText$;
    /**
     * Text for the height of the CSI label.
     */
    public static String csiTabCSIHeightLabelText$;
    /**
     * Text for the width of the CSI label.
     */
    public static String csiTabCSIWidthLabelText$;
    /**
     * Text for the state of RealSpectrum.dirtyCSI() in the CSI Tab.
     */
    public static String csiTabDirtyCSIText$;
    /**
     * Text for impossible scale of RealSpectrum in the CSI Tab.
     */
    public static String csiTabImaginaryCSIText$;
    /**
     * Text for possible scale of RealSpectrum in the CSI Tab.
     */
    public static String csiTabRealCSIText$;

    /**
     * Text for Find CSI Dialog.
     */
    public static String findCSIErrorDialogText$;
    /**
     * Title for Find CSI Dialog.
     */
    public static String findCSIErrorDialogTitle$;
    /**
     * Text to display in status bar for find CSI toggle button.
     */
    public static String findCSISuccessStatusText$;

    /**
     * The default text that appears for the label of an effect in the effect list, when the spectrum and modifiers are
     * selected.
     */
    public static String effectDetailsDefaultLabelText$;
    /**
     * The default text that appears for the label of an effect in the effect list, when the spectrum is selected but
     * not a modifier.
     */
    public static String effectDetailsDefaultLabelSourceText$;
    /**
     * The text that appears for the label of the Baseline Correction effect in the effect list.
     */
    public static String effectDetailsBCLabelText$;
    /**
     * The text that appears for the label of the Line Broadening effect in the effect list.
     */
    public static String effectDetailsLBLabelText$;
    /**
     * The text that appears for the label of the pre-processing effect in the effect list, except for the Line Broadening
     * effect.
     */
    public static String effectDetailsPreProcLabelText$;
    /**
     * The text that appears for the label of the Shim Correction effect in the effect list, when the details are known.
     */
    public static String effectDetailsSCLabelText$;
    /**
     * The text that appears for the label of the Shim Correction effect in the effect list, when the spectrum layer does
     * not have satellite widths.
     */
    public static String effectDetailsSCNoSatsLabelText$;
    /**
     * The text that appears for the label of the Shim Correction effect in the effect list, when the spectrum layer has
     * satellite widths.
     */
    public static String effectDetailsSCUsingSatsLabelText$;
    /**
     * The text that appears for the label of the Reverse Spectrum effect in the effect list.
     */
    public static String effectDetailsReverseLabelText$;
    /**
     * The text that appears for the label of the Region Removal effect in the effect list, when the details are known.
     */
    public static String effectDetailsRDLabelText$;
    /**
     * The text that appears for the label of the Phasing effect in the effect list.
     */
    public static String effectDetailsPhasingLabelText$;

    /**
     * Text to put in the effect list when the effect is not selected.
     */
    public static String effectListCellRendererText$;

    /**
     * Label for the Cancel button in the Effect tab panel.
     */
    public static String effectTabCancelButtonText$;
    /**
     * Text that appears when the Baseline Correction, Phasing, CSI, PH, or Shim Correction effect panel is expanded.
     */
    public static String effectTabHelperText$;
    /**
     * Label for the OK button in the Effect tab panel.
     */
    public static String effectTabOKButtonText$;

    /**
     * Name of the export frequency trace action as it appears in the menu.
     */
    public static String exportFreqTraceActionName$;
    /**
     * Name of the export time trace action as it appears in the menu.
     */
    public static String exportTimeTraceActionName$;
    /**
     * Title of the Export Trace dialog.
     */
    public static String exportTraceDialogTitle$;
    /**
     * Title of the Export Trace file chooser.
     */
    public static String exportTraceFileChooserTitle$;
    /**
     * Text displayed in front of the text field on the export trace widget, where the filename for the exported data
     * appears.
     */
    public static String exportTraceFileLabelText$;
    /**
     * Name of the Export JCAMP action as it appears in the menu.
     */
    public static String exportJCampActionName$;
    /**
     * Title of the Export JCAMP file chooser.
     */
    public static String exportJCampFileChooserTitle$;
    /**
     * Message to display in a delay dialog while exporting JCAMP-DX.
     */
    public static String exportJCampDelayDialogText$;
    /**
     * Text that appears in the export JCAMP failure dialog when the spectrum could not be written.
     */
    public static String exportJCampFailureDialogText$;
    /**
     * Title of the export JCAMP failure dialog.
     */
    public static String exportJCampFailureDialogTitle$;
    /**
     * Text displayed in the status bar when a spectrum is successfully exported to JCAMP-DX.
     */
    public static String exportJCampStatusBarMsg$;

    /**
     * NLS Name of the Left Side Bar in the Processor.
     */
    public static String histPaneSideBarName$;
    /**
     * The text that appears in the History Tree for the master copy of a spectrum, before any processing (but with any
     * shift change) is done to the spectrum.
     */
    public static String histPanePreProcEffectText$;

    /**
     * Text to display in delay dialog when changing the baseline correction, broadening or shim correction state.
     */
    public static String installEditModuletDelayDialogText$;

    /**
     * Keyboard shortcut that opens/closes the Baseline Correction Effect panel.
     */
    public static String installBCModuletActionHotKey$;
    /**
     * Label for the Baseline Correction effect panel.
     */
    public static String installBCModuletActionName$;
    /**
     * Text to display in delay dialog when changing the baseline correction state.
     */
    public static String installBCModuletDelayDialogText$;

    /**
     * Keyboard shortcut that opens/closes the Line Broadening Effect panel.
     */
    public static String installLBModuletActionHotKey$;
    /**
     * Label for the Line Broadening effect panel.
     */
    public static String installLBModuletActionName$;

    /**
     * Keyboard shortcut that opens/closes the Phasing effect panel.
     */
    public static String installPhasingModuletActionHotKey$;
    /**
     * Label for the Phasing effect panel.
     */
    public static String installPhasingModuletActionName$;
    /**
     * Text to display in delay dialog when changing the phasing state.
     */
    public static String installPhasingModuletDelayDialogText$;

    /**
     * Keyboard shortcut that opens/closes the Shim Correction effect panel.
     */
    public static String installSCModuletActionHotKey$;
    /**
     * Label for the Shim Correction effect panel.
     */
    public static String installSCModuletActionName$;
    /**
     * Message displayed in the Shim Correction correction when a calName must be defined before adding an effect.
     */
    public static String installSCModuletNoCSIDialogMsg$;
    /**
     * Summary displayed in the dialog displayed when no CSI can be found.
     */
    public static String installSCModuletNoCSIDialogSummary$;

    /**
     * Keyboard shortcut that opens/closes the Region Removal effect panel.
     */
    public static String installRDModuletActionHotKey$;
    /**
     * Label for the Region Removal effect panel.
     */
    public static String installRDModuletActionName$;

    /**
     * Keyboard shortcut that opens/closes the profiler client.
     */
    public static String sendToProfilerActionHotKey$;
    /**
     * Label for the the profiler client.
     */
    public static String sendToProfilerActionName$;

    /**
     * Label for the CCSI moduleT.
     */
    public static String installCCSIModuletActionName$;

    /**
     * Label for the CSI moduleT.
     */
    public static String installCSIModuletActionName$;

    /**
     * Keyboard shortcut that opens/closes the CSI moduleT.
     */
    public static String installCSIModuletActionHotkey$;

    /**
     * Label for the PH moduleT.
     */
    public static String installPhModuletActionName$;

    /**
     * Keyboard shortcut that opens/closes the PH moduleT.
     */
    public static String installPhModuletActionHotkey$;

    /**
     * Description of the line broadening constant.
     */
    public static String lbTabBroadeningConstantLabel$;

    /**
     * Text to put on the title bar of the Open Spectrum file chooser.
     */
    public static String openSpectrumFileChooserTitle$;
    /**
     * Text to display in the warning dialog title.
     */
    public static String openSpectrumWarningDialogTitle$;
    /**
     * Text to display in a delay dialog while loading a spectrum.
     */
    public static String openSpectrumLoadingDelayDialogText$;
    /**
     * Text to display in a warning dialog when no CSI can be automatically determined.
     */
    public static String openSpectrumNoCsiDialogText$;
    /**
     * Text to display in a warning dialog when neither CSI nor PH can be automatically determined.
     */
    public static String openSpectrumNoCsiOrPhDialogText$;
    /**
     * Text to display in a warning dialog when no PH can be automatically determined.
     */
    public static String openSpectrumNoPhDialogText$;
    /**
     * Text to display in a warning dialog when the spectrum cannot be shim corrected.
     */
    public static String openSpectrumCantShimCorrectDialogText$;
    /**
     * Keyboard shortcut that opens the Open Spectrum file.
     */
    public static String openSpectrumOpenActionHotKey$;
    /**
     * Text to put on the menu for the Open item.
     */
    public static String openSpectrumOpenActionName$;
    /**
     * Label of the menu that contains the most recently opened spectra.
     */
    public static String openSpectrumOpenRecentActionName$;

    /**
     * Text to display on the border of the upper left dashboard.
     */
    public static String dashboardCalibBorderText$;
    /**
     * Text to display on the border of the bottom left dashboard.
     */
    public static String dashboardProcBorderText$;

    /**
     * Text to put on the spectrum line in the Legend.
     */
    public static String legendSpectrumLineLabelText$;
    /**
     * Label to put on the baseline line in the Legend.
     */
    public static String legendBCLineLabelText$;
    /**
     * Description to put on the baseline line in the Legend.
     */
    public static String legendBCLineDescText$;
    /**
     * Label to put on the Region Deletion line in the Legend.
     */
    public static String legendRDLineLabelText$;
    /**
     * Description to put on the Region Deletion line in the Legend.
     */
    public static String legendRDLineDescText$;
    /**
     * Label to put on the phasing pivot line in the Legend.
     */
    public static String legendPivotLineLabelText$;
    /**
     * Description of the phasing pivot line in the Legend.
     */
    public static String legendPivotLineDescText$;
    /**
     * Label to put on the Shim Correction line in the Legend.
     */
    public static String legendSCLineLabelText$;
    /**
     * Description to put on the Shim Correction line in the Legend.
     */
    public static String legendSCLineDescText$;
    /**
     * Label to put on the CSI line in the Legend.
     */
    public static String legendCSILineLabelText$;
    /**
     * Description to put on the CSI line in the Legend.
     */
    public static String legendCSILineDescText$;
    /**
     * Label to put on the Custom CSI line in the Legend.
     */
    public static String legendCCSILineLabelText$;
    /**
     * Description to put on the Custom CSI line in the Legend.
     */
    public static String legendCCSILineDescText$;

    /**
     * Text to put on the menu for the Edit menu item.
     */
    public static String menuBarEditMenuName$;
    /**
     * Text to put on the menu for the File menu item.
     */
    public static String menuBarFileMenuName$;
    /**
     * Text to put on the menu for the File - Export (Spectrum) submenu item.
     */
    public static String menuBarFileMenuExportSubmenuName$;
    /**
     * Text to put on the menu for the Processing menu item.
     */
    public static String menuBarProcessingMenuName$;
    /**
     * Text to put on the menu for the Tools menu item.
     */
    public static String menuBarToolsMenuName$;
    /**
     * Text to put on the menu for the View menu item.
     */
    public static String menuBarViewMenuName$;

    /**
     * Undo text for Edit moduletT effect.
     */
    public static String moduletUndoMenuName$;
    /**
     * Redo text for Edit moduletT effect.
     */
    public static String moduletRedoMenuName$;

    /**
     * Model name for the moduletT Custom CSI tool.
     */
    public static String moduletCCSIModelName$;
    /**
     * Model name for the moduletT CSI tools.
     */
    public static String moduletCSIModelName$;
    /**
     * Model name for the moduletT PH tools.
     */
    public static String moduletPhModelName$;
    /**
     * Model name for the moduletT Phasing tools.
     */
    public static String moduletPhasingModelName$;
    /**
     * Model name for the moduletT LB tools.
     */
    public static String moduletLBroadeningModelName$;
    /**
     * Model name for the moduletT BC tools.
     */
    public static String moduletBaselineModelName$;
    /**
     * Model name for the moduletT SC tools.
     */
    public static String moduletShimCorModelName$;
    /**
     * Model name for the moduletT RD tools.
     */
    public static String moduletRegionDelModelName$;

    /**
     * Text on the "Auto" button in the Phase Tab Panel.
     */
    public static String phaseTabAutoButtonText$;
    /**
     * Text that appears when hovering over Auto Phase button.
     */
    public static String phaseTabAutoButtonToolTip$;
    /**
     * Text that appears in status bar when hovering over Auto Phase button.
     */
    public static String phaseTabAutoButtonStatusText$;
    /**
     * Text to display in a delay dialog before performing Auto Phase.
     */
    public static String phaseTabDelayDialogText$;
    /**
     * Text that identifies the fine tune check box in the Phase Tab Panel.
     */
    public static String phaseTabFineCheckBoxText$;
    /**
     * Text that identifies the Use Pivot check box in phasing tab panel.
     */
    public static String phaseTabUsePivotCheckBoxText$;
    /**
     * Text that identifies the first order slider in the Phase panel.
     */
    public static String phaseTabFirstOrderSliderText$;
    /**
     * Text on the "Reset" button in the Phase Tab Panel.
     */
    public static String phaseTabResetButtonText$;
    /**
     * Text that appears when hovering over Reset Phase button.
     */
    public static String phaseTabResetButtonToolTip$;
    /**
     * Text that appears in status bar when hovering over Reset Phase button.
     */
    public static String phaseTabResetButtonStatusText$;
    /**
     * Text to display in the center of the slider in the Phase panel.
     */
    public static String phaseTabSliderValueLabelText$;
    /**
     * Text that identifies the zero order slider in the Phase panel.
     */
    public static String phaseTabZeroOrderSliderText$;
    /**
     * Text that appears when hovering over the pivot handle.
     */
    public static String phaseTabPivotStatusMsg$;

    /**
     * Text on the "Auto" button in the Phase Tab Panel for pH.
     */
    public static String pHTabAutoButtonText$;
    /**
     * Text in front of the slider.
     */
    public static String pHTabFineTuneLabelText$;
    /**
     * Text description of what this panel does.
     */
    public static String pHTabPHDescription$;
    /**
     * Text in front of the spinbox for the PH exclusion ranges.
     */
    public static String pHTabPHIndicatorDesc$;
    /**
     * Text in front of the PH exclusion ranges.
     */
    public static String pHTabPHIndicatorsText$;
    /**
     * Text in front of the PH info.
     */
    public static String phTabPhInfoText$;
    /**
     * Label for the pH data entry field.
     */
    public static String pHTabPHLabelText$;
    /**
     * Plus minus text that appears before the pH uncertainty number.
     */
    public static String phTabPhPlusMinusText$;
    /**
     * Information text about the pH uncertainty in the pH tab.
     */
    public static String phTabPhUncertaintryInfoText$;
    /**
     * Text to put in the pH warning panel.
     */
    public static String pHTabWarningText$;

    /**
     * Text for Determine pH Dialog.
     */
    public static String determinePHErrorDialogText$;
    /**
     * Title for Determine pH Dialog.
     */
    public static String determinePHErrorDialogTitle$;
    /**
     * Text to display in status bar for Determine pH toggle button.
     */
    public static String determinePHSuccessStatusText$;

    /**
     * Label for the region deletion tab in the left side bar.
     */
    public static String rdTabLabelText$;

    /**
     * Label for the Fit Center check box in the SC tab panel.
     */
    public static String scTabCenterLabelText$;
    /**
     * Label for the Region Size label in the SC tab panel.
     */
    public static String scTabRegionSizeLabelText$;
    /**
     * Label for the Target Width label in the SC tab panel.
     */
    public static String scTabTargetWidthLabelText$;
    /**
     * Label for the Use Satellites check box in the SC tab panel.
     */
    public static String scTabUseSatellitesLabelText$;

    /**
     * Warning text to put in the panel below the SC tab when shim correction has not been applied in the Phase tab.
     */
    public static String scTabBaselineWarningText$;
    /**
     * Warning text to put in the panel below the Shim Correction tab when there's a bad SC fit (width of less than some
     * specified value)
     */
    public static String scTabBadFitWarningText$;
    /**
     * Warning text to put in the panel below the Shim Correction tab when the scaled calName is too narrow to fit this
     * spectrum.
     */
    public static String scTabBadRegionWarningText$;

    /**
     * Text to display in a delay dialog while saving a CNX file.
     */
    public static String saveCNXFileDelayDialogText$;
    /**
     * Text to put on the title bar of the Save CNX file chooser.
     */
    public static String saveCNXFileFileChooserTitle$;
    /**
     * Keyboard shortcut for the Save action.
     */
    public static String saveCNXFileSaveActionHotKey$;
    /**
     * Text to put on the menu for the Save item.
     */
    public static String saveCNXFileSaveActionName$;
    /**
     * Text to put on the menu for the Save As item.
     */
    public static String saveCNXFileSaveAsActionName$;
    /**
     * Text, describing the problem and instuction, to display in a warning dialog when a spectrum contained a dirty CSI.
     */
    public static String saveCNXFileDirtyCSIText$;
    /**
     * Title for the warning dialog displayed when saving a spectrum with a dirty CSI.
     */
    public static String saveCNXFileDirtyCSITitle$;

    /**
     * Label for the action in the Tools menu to view the converter log.
     */
    public static String showConverterLogActionName$;
    /**
     * Title of the dialog that appears to view the converter log.
     */
    public static String showConverterLogDialogTitle$;
    /**
     * Filename of the conversion log (within the log directory).
     */
    public static String showConverterLogLogFilename$;

    /**
     * Text displayed under Show Details for the Baseline Correction modifier.
     */
    public static String effectDetailsBaselineCorrection$;
    /**
     * Text displayed under Show Details for the Line Broadening modifier.
     */
    public static String effectDetailsLineBroadening$;
    /**
     * Text displayed under Show Details for the Phasing modifier.
     */
    public static String effectDetailsPhasing$;
    /**
     * Text displayed under Show Details for the Shim Correction modifier.
     */
    public static String effectDetailsShimCorrection$;
    /**
     * Text displayed under Show Details for the Reverse Spectrum modifier.
     */
    public static String effectDetailsReverseSpectrum$;

    /**
     * Text displayed under Show Details for the Region Deletion modifier.
     */
    public static String effectDetailsRegionDeletion$;

    /** String used by unit tests. */
    public static String unitTestString$;

    /**
     * Text to display in-place of the welcome/landing browser panel.
     */
    public static String welcomeDialogMainText$;
    /**
     * Name of the sample tool to display in-place of the welcome/landing browser panel.
     */
    public static String welcomeDialogSampleText$;

    /** Text to put on the menu for the action that reverts the spectrum to its input file. */
    public static String revertSpectrumActionName$;
    /** Text to put on the menu for the action that reloads the spectrum from its file. */
    public static String reloadSpectrumActionName$;
    /** Text to put on the menu for the action that exports the spectrum as text. */
    public static String exportTextActionName$;
    /** Title of the file chooser of the text export. */
    public static String exportTextFileChooserTitle$;
    /** Status bar text once the spectrum was exported as text; {0} is the file. */
    public static String exportTextDoneStatusText$;
    /** Text to put on the menu for the Print action. */
    public static String printSpectrumActionName$;
    /** Text to put on the menu for the line fitting tool. */
    public static String lineFitActionName$;
    /** Text to put on the menu for the peak picking tool. */
    public static String peakPickActionName$;
    /** Text to put on the menu for the integration tool. */
    public static String integrateActionName$;
    /** Text of the toolbar button that shows or hides the processing history. */
    public static String processingActionName$;
    /** Text to put on the menu for the action that shows or hides the spectrum line. */
    public static String toggleSpectrumActionName$;
    /** Text to put on the menu for the magnet toggle. */
    public static String toggleMagnetActionName$;

    /** Prevent instantiation. */
    private ProcessorMessages() {}
}
