/*
 * Exposes the application's user-visible text as public static String fields that Eclipse NLS
 * fills from one properties bundle while the class initializes. Callers simply read a field.
 * Reading any static field here triggers class initialization first, so the static block has run
 * before a value is returned. The JVM locks class initialization, so concurrent first readers wait
 * and then see the loaded text. The private constructor leaves the class with no instances, and no
 * field has an initializer that could overwrite what NLS assigned.
 */
package bratenia.ccma.messages;

import org.eclipse.osgi.util.NLS;

import bratenia.ccma.common.MessagesBase;

/**
 * Common application messages. The field names are the keys looked up by NLS.
 */
public final class CommonMessages extends MessagesBase {

  /**
   * Private constructor used to prevent creation of the CommonMessages class
   */
  private CommonMessages() {
  }

  static {
    // NLS turns the dotted base name into a classpath path by replacing dots with slashes and
    // adding .properties, which gives messages/en_US/common-messages.properties. It also tries
    // variants suffixed with the default locale, most specific first: with a default locale of
    // fr_CA it looks for common-messages_fr_CA, then common-messages_fr, then the plain file.
    // Resources come from the class loader of CommonMessages. Each key is matched by exact,
    // case-sensitive name to a field and assigned reflectively, and a key with no matching field
    // sets nothing.
    NLS.initializeMessages("messages.en_US.common-messages", CommonMessages.class);
  }

  /**
   * A bundle line for one of these fields must use the field name verbatim as its key, trailing $
   * included, for example aboutPaneVersionText$=..., because NLS matches names exactly. Renaming a
   * field without renaming its key leaves the field with placeholder text instead of the intended
   * string, and the compiler cannot catch the mismatch.
   */
  public static String aboutPaneVersionText$;
  public static String aboutPaneBuildNumberText$;
  public static String aboutPaneJVMDetailsText$;
  public static String aboutPaneJVMLocationText$;
  public static String aboutPaneEULAButtonText$;
  public static String aboutPaneEULADialogTitle$;
  public static String aboutPaneNoEULADialogText$;
  public static String aboutPaneOKButtonText$;

  /**
   * A field whose key is absent from every variant is not left null: once loading ends, NLS gives
   * it a placeholder naming the key and the bundle. Callers therefore need no null checks, but a
   * missing key shows up as odd text in the interface instead of as an error.
   */
  public static String autoVerticalZoomActionHotKey$;
  public static String autoVerticalZoomActionName$;
  public static String autoZoomSelectedRegionName$;

  /**
   * Static initializers run in source order, and the static block sits above every field. If one
   * of these declarations gained an initializer such as = "", that assignment would run after NLS
   * had loaded the value and would silently replace it, so the declarations must stay bare.
   */
  public static String bcSettingsBreakpointFreqLabel$;
  public static String bcSettingsBreakpointFreqLowItemTxt$;
  public static String bcSettingsBreakpointFreqNormalItemTxt$;
  public static String bcSettingsBreakpointFreqHighItemTxt$;
  public static String bcSettingsWhitLambdaLabel$;
  public static String bcSettingsWhitLambdaSliderLowTxt$;
  public static String bcSettingsWhitLambdaSliderNormalTxt$;
  public static String bcSettingsWhitLambdaSliderHighTxt$;

  /**
   * Only the raw text is stored here. Whatever pattern syntax the value follows is interpreted by
   * the code that reads it, so a change to the bundle value reaches that code without any check in
   * this class.
   */
  public static String binningFilesDateFormat$;

  /**
   * These are five independent keys rather than one multi-line value, and each is looked up on its
   * own. If the fourth key were missing, that one field would hold the NLS placeholder while lines
   * one to three and five still load normally.
   */
  public static String binDefFileCommentLine1$;
  public static String binDefFileCommentLine2$;
  public static String binDefFileCommentLine3$;
  public static String binDefFileCommentLine4$;
  public static String binDefFileCommentLine5$;

  /**
   * NLS assigns only fields that are public, static and not final, so every field here must keep
   * exactly those modifiers. A field made non-public would not be filled in by the loader.
   */
  public static String buttonDialogCancelButtonText$;
  public static String buttonDialogOKButtonText$;
  public static String buttonDialogCustomRightButtonText$;
  public static String buttonDialogCustomLeftButtonText$;

  /**
   * Because the fields are public and not final, any code can assign one at run time. All readers
   * share this single static slot, so every later reader then sees the new text.
   */
  public static String calViewTodayButtonTxt$;
  public static String calViewDecadesTitleTxt$;

  /**
   * A bundle entry written as key= with nothing after it loads as an empty string. That is a real
   * value, so NLS does not replace it with a placeholder, and blank text in the interface points
   * to such a line rather than to a missing key.
   */
  public static String cantSaveDialogText$;
  public static String cantSaveDialogTitle$;

  public static String ccaSnapshotDescDebugText$;
  public static String ccaSnapshotDescText$;

  /**
   * Bundle values follow java.util.Properties rules. Whitespace after the separator is dropped, so
   * a value that must begin with a space needs it escaped as a backslash followed by a space,
   * while trailing spaces are kept as written.
   */
  public static String changeCommentRedoMenuName$;
  public static String changeCommentUndoMenuName$;

  public static String changeCompoundTableColumnsActionName$;

  /**
   * If a value contains {0}-style slots, it is stored here unformatted. Callers that need the
   * slots filled pass the field to NLS.bind with their arguments, and a field read directly shows
   * the braces as written.
   */
  public static String closeDocumentCantSaveCancelText$;
  public static String closeDocumentCantSaveCancelTitle$;
  public static String closeDocumentOfferSaveText$;
  public static String closeDocumentOfferSaveTitle$;

  public static String cnxPathSuggesterUntitledFilename$;

  public static String colorPickerChooserDialogTitle$;
  public static String colorPickerChooserDialogSelectedLabel$;
  public static String colorPickerClearColorMenuItemName$;
  public static String colorPickerCustomColorMenuItemName$;
  public static String colorPickerChooserDialogInvalidStatusMsg$;

  public static String columnChooserDialogTitle$;
  public static String columnChooserDialogErrorText$;

  /**
   * Every read of a given field returns the same String object, and String is immutable, so
   * callers may keep a value. A later reassignment of the field does not reach references already
   * taken.
   */
  public static String commonErrUnexpectedErrorText$;
  public static String commonErrUnknownErrTitle$;
  public static String commonErrUnknownErrText$;
  public static String commonErrUnknownLibraryDbErrText$;
  public static String commonErrUnknownLibraryDbErrTitle$;
  public static String commonErrUnknownErrSaveLogButtonText$;
  public static String commonErrUnknownErrCancelButtonText$;

  /**
   * NLS matches by name only, so where a field sits in this class has no effect on which value it
   * receives.
   */
  public static String compoundDefaultBrateniaAuthorName$;
  public static String compoundDefaultDisplayName$;

  public static String compoundSetAllSetName$;
  public static String compoundSetAllToolTipText$;
  public static String csComboBoxlUnknownSetName$;

  public static String compoundSetCellRefSetToolTipDesc$;

  public static String compoundQuickFilterFieldText$;
  public static String compoundQuickFilterFocusHotKey$;

  /**
   * If the static block threw, class initialization would fail with ExceptionInInitializerError,
   * and every later access to any field here would fail with NoClassDefFoundError. The loading
   * path therefore must not throw.
   */
  public static String copyGraphToClipboardActionName$;
  public static String copyGraphToClipboardErrorDialogText$;
  public static String copyGraphToClipboardErrorDialogTitle$;
  public static String copyGraphToClipboardSucceededStatusBarText$;
  public static String copyGraphToClipboardFailedStatusBarText$;

  public static String csListSideBarName$;

  /**
   * Each dialog string is a separate key. Supplying text for one button does nothing for its
   * neighbours, and each still needs its own bundle line.
   */
  public static String delayDialogElapsedTimeText$;
  public static String delayDialogCancelButtonText$;
  public static String delayDialogStopButtonText$;

  public static String desktopUtilsFailedOpenTitle$;
  public static String desktopUtilsFailedOpenText$;
  public static String desktopUtilsFailedMailTitle$;
  public static String desktopUtilsFailedMailText$;
  public static String desktopUtilsFailedBrowseTitle$;
  public static String desktopUtilsFailedBrowseText$;
  public static String desktopUtilsFailedBrowseCopyButton$;

  public static String documentStageReadOnlyFlag$;
  public static String documentStageSaveNeededFlag$;
  public static String documentStageTitleTextSeparator$;

  public static String dualListSearchWatermarkText$;
  public static String dualListIncludeListReorderTooltip$;
  public static String dualListContextMenuLeftRightText$;
  public static String dualListContextMenuUpDownText$;

  public static String expandSelectedRegionActionName$;

  /**
   * Properties read from a byte stream are decoded as ISO-8859-1. Characters outside that set must
   * appear in the bundle as backslash-u escapes, or they load as different characters in these
   * fields.
   */
  public static String exportCompDelayDialogText$;
  public static String exportCompFailureDialogText$;
  public static String exportCompFailureDialogSummary$;
  public static String exportCompNumExportedFinishedDialogText$;
  public static String exportCompNumMissingFinishedDialogText$;
  public static String exportCompFinishedDialogSummary$;

  public static String exportCompDialogMissingWarnStatusMsg$;
  public static String exportCompDialogNoCompsStatusMsg$;
  public static String exportCompDialogEmptyNameStatusMsg$;
  public static String exportCompDialogOKStatusMsg$;
  public static String exportCompDialogPackNameLabelText$;
  public static String exportCompDialogTitle$;

  /**
   * Grouping by prefix is only a naming convention, and NLS treats exportGraphWiz1Summary$ and
   * exportGraphWiz2Summary$ as unrelated keys. Adding another step's text means declaring a new
   * field and adding its bundle line together.
   */
  public static String exportGraphActionName$;
  public static String exportGraphDelayDialogText$;
  public static String exportGraphErrorDialogText$;
  public static String exportGraphErrorDialogTitle$;
  public static String exportGraphWizardTitle$;
  public static String exportGraphWiz1Summary$;
  public static String exportGraphWiz1DescriptionBorderTitle$;
  public static String exportGraphWiz1ShadeAreaCheckBoxText$;
  public static String exportGraphWiz2Summary$;
  public static String exportGraphWiz2DefaultSizeRadioText$;
  public static String exportGraphWiz2CustomSizeRadioText$;
  public static String exportGraphWiz2AspectRatioText$;
  public static String exportGraphWiz2WidthText$;
  public static String exportGraphWiz2HeightText$;
  public static String exportGraphWiz2PixelsText$;
  public static String exportGraphWiz2BadAspectRatioText$;
  public static String exportGraphWiz3Summary$;
  public static String exportGraphWiz3DefaultLineRadioText$;
  public static String exportGraphWiz3DiagramLineRadioText$;
  public static String exportGraphWiz4Summary$;
  public static String exportGraphWiz4OutputFilefieldText$;
  public static String exportGraphWiz4FileChooserTitle$;
  public static String exportGraphWiz4WillOverwriteInfoText$;
  public static String exportGraphFormatPNGDisplayName$;
  public static String exportGraphFormatPNGDescription$;
  public static String exportGraphFormatGIFDisplayName$;
  public static String exportGraphFormatGIFDescription$;
  public static String exportGraphFormatSVGDisplayName$;
  public static String exportGraphFormatSVGDescription$;
  public static String exportGraphFormatPDFDisplayName$;
  public static String exportGraphFormatPDFDescription$;
  public static String exportGraphFormatEPSDisplayName$;
  public static String exportGraphFormatEPSDescription$;

  /**
   * Each of these holds display text only. Nothing in this class links a field to the condition it
   * describes, so the code that detects each condition is what picks the field to show.
   */
  public static String expEditorTitleText$;
  public static String expEditorHeaderText$;
  public static String expEditorWellFormed$;
  public static String expEditorUndefined$;
  public static String expEditorUnknownVars$;
  public static String expEditorEmptyExpression$;
  public static String expEditorMissingTerm$;
  public static String expEditorUnmatchedBrackets$;
  public static String expEditorWrongNumArgs$;
  public static String expEditorUnterminatedComment$;
  public static String expEditorSyntaxError$;

  public static String extractTutorialActionName$;
  public static String extractTutorialDelayDialogMsg$;
  public static String extractTutorialErrorDialogTitle$;
  public static String extractTutorialErrorDialogMsg$;

  /**
   * A bundle value can span several physical lines when each line but the last ends with a
   * backslash. Loading joins them into one string and drops the leading whitespace of each
   * continuation line.
   */
  public static String fileFilterAll$;
  public static String fileFilterCNX$;
  public static String fileFilterCNXLIC$;
  public static String fileFilterConvertible$;
  public static String fileFilterNMRPipe$;
  public static String fileFilterCSV$;
  public static String fileFilterSpectrumData$;
  public static String fileFilterTSV$;
  public static String fileFilterXLSX$;
  public static String fileFilterXMC$;
  public static String fileFilterXSS$;
  public static String fileFilterXCPD$;
  public static String fileFilterPACK$;

  public static String fileFieldFileSummaryText$;
  public static String fileFieldDirSummaryText$;
  public static String fileFieldSummaryText$;
  public static String fileFieldChooserButtonToolTip$;
  public static String fileFieldClearButtonToolTip$;
  public static String fileFieldClearButtonText$;
  public static String fileFieldFileToolTip$;
  public static String fileFieldDirChooserButtonText$;
  public static String fileFieldFilesChooserButtonText$;

  public static String filesPaneNextButtonText$;
  public static String filesPanePrevButtonText$;
  public static String filesPaneSideBarName$;
  public static String filesPaneOpenActionName$;
  public static String filesPaneOpenNewWinActionName$;
  public static String filesPaneExpandActionName$;
  public static String filesPaneCollapseActionName$;
  public static String filesPaneOptionMenuLabel$;
  public static String filesPanePreserveOverlaysOptionName$;
  public static String filesPanePreserveZoomOptionName$;

  public static String fileutilsOverwriteText$;
  public static String fileutilsOverwriteTitle$;

  /** NLS: Peak based fit outputs category name */
  public static String fitStylePeakBasedName$;
  /** NLS: Region based fit outputs category name */
  public static String fitStyleRegionBasedName$;

  /**
   * These keys load in the same pass as all the others. A reader touching any one of them triggers
   * loading of the whole bundle, not just this group.
   */
  public static String repairLibDirDialogTitle$;
  public static String repairLibDirExplanationText$;
  public static String repairLibDirDelayDialogText$;
  public static String repairLibDirSaveLogButtonText$;
  public static String repairLibDirSaveLogToolTipText$;
  public static String repairLibDirAcceptButtonText$;
  public static String repairLibDirAcceptToolTipText$;
  public static String repairLibDirCancelButtonText$;
  public static String repairLibDirCancelToolTipText$;
  public static String repairLibDirInitErrorText$;
  public static String repairLibDirInitErrorTitle$;

  /**
   * Status bar strings are no different to the loader than dialog titles or menu names. Each gets
   * exactly the text after its key, with escapes resolved.
   */
  public static String graphOverZoomedStatusBarText$;
  public static String graphSelectRegionStatusBarText$;
  public static String graphSetXScaleStatusBarText$;
  public static String graphSetYScaleStatusBarText$;
  public static String graphLocationStatusBarText$;
  public static String graphMagnetFreqStatusBarText$;
  public static String graphPHStatusBarText$;

  public static String graphOverviewActionName$;

  public static String helpMenuBarMenuName$;

  public static String iFileChooserDirTitle$;
  public static String iFileChooserOpenTitle$;
  public static String iFileChooserSaveTitle$;
  public static String iFileChooserMultiOpenTitle$;

  public static String imageUtilsCopyrightString$;

  public static String dateFieldCalToolTip$;
  public static String dateFieldToolTip$;
  public static String dateFieldInvalidStatusText$;
  public static String expFieldExpressionMenuText$;
  public static String expFieldExpIconTooltip$;
  public static String numFieldInvalidStatusText$;
  public static String numFieldNotNumberStatusText$;
  public static String numFieldTooLowStatusText$;
  public static String numFieldTooHighStatusText$;
  public static String stringFieldIsNullStatusText$;
  public static String nrangeFieldInvalidStatusText$;
  public static String nrangeFieldTooSmallStatusText$;
  public static String nrangeFieldHalfFilledStatusText$;
  public static String drangeFieldHalfFilledStatusText$;

  public static String legendSideBarName$;
  public static String legendModuleCategoryName$;
  public static String legendEntryDescriptionText$;
  public static String legendVisibilityCheckboxToolTipText$;
  public static String legendColorPickerToolTipText$;
  public static String legendSpectrumDescriptionText$;
  public static String legendCheckUncheckAllActionName$;

  public static String libraryUtilsRefSetUnknownVerString$;

  /**
   * Twenty separate keys, each its own field. This class maps them to nothing else, so adding one
   * needs a new field, a bundle line, and whatever code chooses the field.
   */
  public static String licenseFeatureDebugMode$;
  public static String licenseFeatureProfiler$;
  public static String licenseFeatureCustomizer$;
  public static String licenseFeatureSimulator$;
  public static String licenseFeatureLibMan$;
  public static String licenseFeatureProcessor$;
  public static String licenseFeatureCMXAuthoring$;
  public static String licenseFeatureLicMan$;
  public static String licenseFeatureBeta$;
  public static String licenseFeatureProfilerSave$;
  public static String licenseFeatureCustomizerSave$;
  public static String licenseFeatureSimulatorSave$;
  public static String licenseFeatureProcessorSave$;
  public static String licenseFeatureInternalUpdater$;
  public static String licenseFeatureProcBatchImport$;
  public static String licenseFeatureProcBatchProcess$;
  public static String licenseFeatureProfSpecBinning$;
  public static String licenseFeatureProfBatchEdit$;
  public static String licenseFeatureProfEvalFitting$;
  public static String licenseFeatureProfDMExport$;

  /**
   * The numbers One through Twelve exist only in the field names and keys. Code cannot index these
   * as a sequence and must name each field directly.
   */
  public static String licenseKeyOneDescription$;
  public static String licenseKeyTwoDescription$;
  public static String licenseKeyThreeDescription$;
  public static String licenseKeyFourDescription$;
  public static String licenseKeyFiveDescription$;
  public static String licenseKeySixDescription$;
  public static String licenseKeySevenDescription$;
  public static String licenseKeyEightDescription$;
  public static String licenseKeyNineDescription$;
  public static String licenseKeyTenDescription$;
  public static String licenseKeyElevenDescription$;
  public static String licenseKeyTwelveDescription$;

  public static String cmpTableStatusColumnHeaderText$;
  public static String cmpTableNameColumnHeaderText$;
  public static String cmpTableMagnetFreqHeaderText$;
  public static String cmpTableMagnetFreqHeaderUnitText$;
  public static String cmpTableValidPHHeaderText$;
  public static String cmpTableCCIDHeaderText$;
  public static String cmpTableClustersHeaderText$;
  public static String cmpTablePulseSeqHeaderText$;
  public static String cmpTableMolWeightHeaderText$;
  public static String cmpTableMolWeightHeaderUnitText$;
  public static String cmpTableMolFormulaHeaderText$;
  public static String cmpTableCommentHeaderText$;
  public static String cmpTableModifiedHeaderText$;
  public static String cmpTableUUIDHeaderText$;
  public static String cmpTableFitStyleHeaderText$;
  public static String cmpTableAuthorHeaderText$;

  public static String cmpTableDateFormat$;
  public static String cmpTablePHRangeFormat$;

  public static String cmpTableUnknownPulseSeqText$;
  public static String cmpTableUnknownMolWeightText$;
  public static String cmpTableUnknownMolForumlaText$;
  public static String cmpTableUnknownCCIDText$;
  public static String cmpTableUnknownFitStyleText$;
  public static String cmpTableCompoundMissingText$;

  public static String cmpTableCopyToClipboardActionName$;

  public static String cmpTableYesRenderString$;
  public static String cmpTableNoRenderString$;
  public static String cmpTableTitleBarSearchText$;

  public static String menuBarViewMenuXScaleSubmenuText$;
  public static String menuBarViewMenuYScaleSubmenuText$;
  public static String menuBarViewMenuZoomSubmenuText$;

  /**
   * These fields, including the ones ending in Url$, hold whatever text the bundle gives. This
   * class does no parsing or checking, so a malformed value is found only by the code that uses
   * it.
   */
  public static String metaCompoundExtDbKeggName$;
  public static String metaCompoundExtDbChebiName$;
  public static String metaCompoundExtDbPubchemName$;
  public static String metaCompoundExtDbHmdbName$;
  public static String metaCompoundExtDbKeggUrl$;
  public static String metaCompoundExtDbChebiUrl$;
  public static String metaCompoundExtDbPubchemUrl$;
  public static String metaCompoundExtDbHmdbUrl$;

  public static String moduleStageEvaluationEditionText$;
  public static String moduleStageExpiryDaysLeftText$;

  public static String moduleMenuBarModulesMenuName$;

  public static String multiOverlayDialogFFText$;
  public static String multiOverlayDialogChooserTitle$;
  public static String multiOverlayDialogSingleColorText$;
  public static String multiOverlayDialogAutoColorText$;
  public static String multiOverlayDialogTitleText$;
  public static String multiOverlayDialogDDText$;
  public static String multiOverlayTooManySpecsTitle$;
  public static String multiOverlayTooManyShortText$;
  public static String multiOverlayTooManyLongText$;
  public static String multiOverlayNoSpecsStatusText$;
  public static String multiOverlayTooManyStatusText$;
  public static String multiOverlayOkStatusText$;

  public static String openDocumentCantSaveCancelText$;
  public static String openDocumentCantSaveCancelTitle$;
  public static String openDocumentCheckForSaveText$;
  public static String openDocumentCheckForSaveTitle$;
  public static String openDocumentOKStatusBarText$;
  public static String openDocumentCancelledStatusBarText$;
  public static String openDocumentCannotOpenText$;
  public static String openDocumentCannotOpenTitle$;
  public static String openDocumentTooManySpinsText$;
  public static String filesPaneOpenNextFileActionName$;
  public static String filesPaneOpenNextFileActionHotKey$;
  public static String filesPaneOpenPrevFileActionName$;
  public static String filesPaneOpenPrevFileActionHotKey$;
  public static String openPrefManActionName$;
  public static String openSampleFileActionName$;

  public static String overlayInfoLinesSpectrumArea$;

  public static String addOverlayDelayDialogOverlayingText$;
  public static String addOverlayProblemDialogText$;
  public static String addOverlayProblemDialogTitleText$;
  public static String addOverlayFileChooserTitleText$;
  public static String addOverlayActionName$;
  public static String addOverlayActionHotkey$;
  public static String removeOverlaysActionName$;
  public static String stackOverlaysActionName$;
  public static String outOfMemoryDialogText$;
  public static String outOfMemoryDialogTitleText$;

  public static String legendOverlayCategoryName$;
  public static String legendRemoveOverlayToolTipText$;
  public static String legendRemoveAllOverlaysActionName$;
  public static String legendSingleColorAllOverlaysActionName$;
  public static String legendAutoColorAllOverlaysActionName$;

  /**
   * Before the static block runs, every field holds its default null. Assignment happens during
   * the same initialization, before any outside reader can see the class, so only code running
   * inside that initialization could observe the null state.
   */
  public static String messageDialogYesButtonName$;
  public static String messageDialogNoButtonName$;
  public static String messageDialogCancelButtonName$;
  public static String messageDialogOKButtonName$;

  public static String pHIndicatorCreatinine$;
  public static String pHIndicatorImidazole$;
  public static String pHIndicatorDFTMP$;

  public static String quickFilterFieldTitleText$;
  public static String quickFilterAllQFTypeName$;
  public static String rangeFieldToConnectorText$;
  public static String rangeFieldAndConnectorText$;

  public static String redoZoomActionHotKey$;
  public static String redoZoomActionName$;

  public static String refPaneCasCategoryText$;
  public static String refPaneSideBarName$;
  public static String refPaneInchiCategoryText$;
  public static String refPaneSmilesCategoryText$;
  public static String refPaneExtRefKeggLinkName$;
  public static String refPaneExtRefChebiLinkName$;
  public static String refPaneExtRefPubchemLinkName$;
  public static String refPaneExtRefHmdbLinkName$;

  public static String regionInfoLinesLengthHz$;
  public static String regionInfoLinesLengthPts$;
  public static String regionInfoLinesSpectrumArea$;

  public static String saveApplicationLogActionName$;
  public static String saveApplicationLogSuggestedFilename$;
  public static String saveApplicationLogFileChooserTitle$;
  public static String saveApplicationLogFileFilterDesc$;
  public static String saveApplicationLogFileFilterExt$;
  public static String saveApplicationLogDelayDialogText$;
  public static String saveApplicationLogErrorDialogText$;
  public static String saveApplicationLogErrorDialogTitle$;
  public static String saveApplicationLogSuccessDialogText$;
  public static String saveApplicationLogSuccessDialogTitle$;

  public static String saveDocumentCannotSaveText$;
  public static String saveDocumentCannotSaveTitle$;
  public static String saveDocumentOKStatusBarText$;
  public static String saveDocumentCancelledStatusBarText$;
  public static String saveDocumentAutosaveStatusBarText$;

  /**
   * Plain display strings for each entry. This class only supplies the words, and each field is
   * filled from its own key like every other.
   */
  public static String searchFieldCompound$;
  public static String searchOpContains$;
  public static String searchOpDoesNotContain$;
  public static String searchOpIs$;
  public static String searchOpIsNot$;
  public static String searchOpStartsWith$;
  public static String searchOpEndsWith$;
  public static String searchOpIsUnspecified$;
  public static String searchOpIsGreaterThan$;
  public static String searchOpIsLessThan$;
  public static String searchOpIsAfter$;
  public static String searchOpIsBefore$;
  public static String searchOpContainsRange$;
  public static String searchOpDoesNotContainRange$;
  public static String searchOpInRange$;
  public static String searchOpIsKnown$;
  public static String searchOpIsUnknown$;
  public static String searchOpInCompoundSet$;
  public static String searchOpNotInCompoundSet$;

  public static String selectRegionActionHotKey$;
  public static String selectRegionDisableActionName$;
  public static String selectRegionEnableActionName$;

  public static String selectSnapshotDialogTitle$;
  public static String selectSnapshotDialogLabelText$;
  public static String selectSnapshotDialogOKButtonText$;

  public static String setZoomActionName$;
  public static String showAboutDialogActionName$;
  public static String helpContentsActionName$;
  public static String registerActionName$;
  public static String supportActionName$;
  public static String checkUpdatesActionName$;

  public static String sideBarsSubMenuName$;
  public static String sideBarsSubMenuLeftLabelName$;
  public static String sideBarsSubMenuRightLabelName$;

  public static String smartCSCyclicErrorMsg$;
  public static String smartCSMissingErrorMsg$;

  /** NLS: Spectrum pane side bar name */
  public static String specPaneSideBarName$;
  /** NLS: Acquisition group text */
  public static String specDetailsPaneAcquisitionGroupText$;
  /** NLS: Acquired date text */
  public static String specDetailsPaneAcqDateLabelText$;
  /** NLS: Calibration group text */
  public static String specDetailsPaneCalibrationGroupText$;
  /** NLS: comment */
  public static String specDetailsPaneCommentLabelText$;
  /** NLS: Field */
  public static String specDetailsPaneFieldLabelText$;
  /** NLS: pH */
  public static String specDetailsPanePHLabelText$;
  /** NLS: pulse sequence */
  public static String specDetailsPanePulseSeqLabelText$;
  /** NLS: shape indicator concentration */
  public static String specDetailsPaneShapeIndConcLabelText$;
  /** NLS: shape indicator */
  public static String specDetailsPaneShapeIndLabelText$;
  /** NLS: spectral freq */
  public static String specDetailsPaneSpecFreqLabelText$;
  /** NLS: unit text for Spectral Freq */
  public static String specDetailsPaneSpecFreqUnitText$;
  /** NLS: Spectral width */
  public static String specDetailsPaneSpectralWidthLabelText$;
  /** NLS: Spectral width unit text */
  public static String specDetailsPaneSpectralWidthUnitText$;
  /** NLS: Temperature */
  public static String specDetailsPaneTempLabelText$;
  /** NLS: Temperature unit text*/
  public static String specDetailsPaneTempUnitText$;
  /** NLS: Transients */
  public static String specDetailsPaneTransientsLabelText$;
  /** NLS: Freq domain group*/
  public static String specDetailsPaneFreqDomainLabelText$;
  /** NLS: points text */
  public static String specDetailsPanePointsText$;
  /** NLS: Time domain group */
  public static String specDetailsPaneTimeDomainLabelText$;
  /** NLS: source */
  public static String specDetailsPaneSourceLabelText$;
  /** NLS: Spec Info side bar, unknown value */
  public static String specDetailsPaneUknownValueText$;

  /**
   * Trailing spaces in a bundle value survive loading while leading ones after the separator do
   * not. Text that is joined with other strings may depend on which side its spaces are on.
   */
  public static String stackOverlaysDialogTitleText$;
  public static String stackOverlaysDialogStackText$;
  public static String stackOverlaysDialogDescText$;

  public static String subLineManSubLineLabelText$;
  public static String subLineManSubLineDescText$;

  public static String unlicensedFeatureDialogTitle$;
  public static String unlicensedFeatureDialogText$;
  public static String evalFittingFeatureDialogText$;
  public static String processorSaveFeatureAddlDialogText$;

  public static String libraryUtilsRefCompsName$;

  public static String textViewerDialogCloseButtonText$;
  public static String textViewerDialogSaveButtonText$;
  public static String textViewerDialogSaveDelayMsg$;
  public static String textViewerDialogCantSaveDialogTxt$;
  public static String textViewerDialogCantSaveDialogSummary$;

  public static String textContextMenuCutItemText$;
  public static String textContextMenuCopyItemText$;
  public static String textContextMenuPasteItemText$;
  public static String textContextMenuSelectAllItemText$;

  public static String toggleGridlinesActionName$;
  public static String toggleGridlinesHotkey$;

  public static String toggleSideBarActionName$;
  public static String toggleSideBarActionToolTipText$;
  public static String toggleSideBarLeftText$;
  public static String toggleSideBarRightText$;

  public static String toggleStackSliderActionName$;

  public static String tutorialDialogTitleText$;
  public static String tutorialDialogDescLabelText$;

  public static String undoRedoUndoActionName$;
  public static String undoRedoUndoActionHotKey$;
  public static String undoRedoRedoActionName$;
  public static String undoRedoRedoActionHotKey$;

  public static String undoZoomActionName$;
  public static String undoZoomActionHotKey$;

  public static String userCompoundSetName$;

  public static String concUnitMicroMolar$;
  public static String concUnitMilligramsPerDecilitre$;
  public static String concUnitMillimolar$;

  public static String updateRefCompsConfirmDialogText$;
  public static String updateRefCompsConfirmDialogSummary$;
  public static String updateRefCompsDelayDialogText$;
  public static String updateRefCompsErrorDialogText$;
  public static String updateRefCompsErrorDialogTitle$;

  public static String verticalZoomDecreaseActionHotKey$;
  public static String verticalZoomDecreaseActionName$;
  public static String verticalZoomIncreaseActionHotKey$;
  public static String verticalZoomIncreaseActionName$;

  public static String horizontalZoomDecreaseActionHotKey$;
  public static String horizontalZoomDecreaseActionName$;
  public static String horizontalZoomIncreaseActionHotKey$;
  public static String horizontalZoomIncreaseActionName$;

  public static String welcomeDialogDontShowCheckbox$;
  public static String welcomeDialogTitle$;
  public static String welcomeDialogYesButton$;
  public static String welcomeDialogNoButton$;
  public static String welcomeDialogOKButton$;
  public static String welcomeDialogEvaluationText$;

  /**
   * Adding a message takes two edits that must agree: a public static String field here and a key
   * of the same name in the bundle. Making only the second edit leaves the bundle line unused;
   * making only the first gives the field the placeholder.
   */
  public static String wizardCancelButtonText$;
  public static String wizardFinishButtonText$;
  public static String wizardNextButtonText$;
  public static String wizardPreviousButtonText$;
  public static String wizardStepTitleText$;

  /**
   * Six short scale labels, three for x and three for y, each a separate key. Their values can be
   * swapped or edited in the bundle without touching this class, as long as the key names stay the
   * same.
   */
  public static String xScaleHZ$;
  public static String xScalePPM$;
  public static String xScalePTS$;
  public static String yScaleNI$;
  public static String yScalePTS$;
  public static String yScaleSI$;

  /**
   * Zoom dialog strings follow the same rule as the rest: the loader fills the field that has the
   * same name as the key and leaves fields it cannot match with placeholder text.
   */
  public static String zoomDialogTitle$;
  public static String zoomDialogXAxisBorderTitle$;
  public static String zoomDialogYAxisBorderTitle$;
  public static String zoomDialogMaxZoomRadioButtonText$;
  public static String zoomDialogRangeRadioButtonText$;

  public static String zoomOutFullyActionHotKey$;
  public static String zoomOutFullyActionName$;

  /**
   * The hot key fields here and elsewhere in the class are ordinary text to the loader, which does
   * not parse them. Their syntax is agreed only between the bundle and the code that reads them.
   */
  public static String zoomToClusterNextHotKey$;
  public static String zoomToClusterNextName$;
  public static String zoomToClusterPrevHotKey$;
  public static String zoomToClusterPrevName$;

  // Keep at end of file
  public static String unitTestString$;
}
