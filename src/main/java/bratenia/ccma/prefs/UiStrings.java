/*
 * Holds the texts of the Preferences pages as static strings. The static block passes the bundle
 * name and this class to initializeMessages once, when the class is first initialized. Code then
 * reads the fields directly, as AppContext does for the Apply button text.
 */
package bratenia.ccma.prefs;

import bratenia.ccma.common.MessagesBase;

/**
 * Messages of this package. The field names are the keys of the NLS bundle.
 */
public final class UiStrings extends MessagesBase {
  /**
   * The constructor is private so no instance is made; every member is static.
   */
  private UiStrings() {
  }

  static {
    // Java runs this block on the first access to any static field, so no field is read before it
    // runs. The fields declare no initializer, which would otherwise run after this block in
    // textual order and overwrite any value it set.
    initializeMessages("messages.en_US.prefs-strings", UiStrings.class);
  }

  /**
   * The general page's name comes first. The module page texts that follow come in groups by
   * prefix (processor, simulator, customizer, profiler), and each group has an overlay-lines
   * label, a recent-files label, and graph and file panel titles.
   */
  public static String generalModeDisplayName$;
  public static String prefmanStageRestartRequiredStatus$;
  public static String prefmanStageApplyChangesStatus$;
  public static String processorSpectrumCheckboxText$;
  public static String simulatorSublineCheckbox$;
  public static String processorUseZoomCheckboxText$;
  public static String processorCSILineLabel$;
  public static String processorOverlayLinesLabel$;
  public static String processorProcessingToolsLabel$;
  public static String processorRecentFilesLabelText$;
  public static String processorGraphPanelTitle$;
  public static String processorFilePanelTitle$;
  public static String simulatorSimlineCheckbox$;
  public static String simulatorUseZoomCheckboxText$;
  public static String simulatorSelectlineLabel$;
  public static String simulatorOverlayLinesLabel$;
  public static String simulatorRecentFilesLabelText$;
  public static String simulatorGraphPanelTitle$;
  public static String simulatorFilePanelTitle$;
  /**
   * These are the texts of the preference override dialog, with one status text for a bad
   * preference and one for an accepted one.
   */
  public static String prefOverrideDialogTitle$;
  public static String prefOverrideDialogHeaderText$;
  public static String prefOverrideDialogBadPrefStatusText$;
  public static String prefOverrideDialogOkStatusText$;
  public static String customizerSublineCheckbox$;
  public static String customizerComplineCheckbox$;
  public static String customizerUseZoomCheckboxText$;
  public static String customizerSelectlineLabel$;
  public static String customizerOverlayLinesLabel$;
  public static String customizerRecentFilesLabelText$;
  public static String customizerGraphPanelTitle$;
  public static String customizerFilePanelTitle$;
  public static String profilerSpectrumCheckboxText$;
  public static String profilerSumlineCheckbox$;
  public static String profilerSublineCheckbox$;
  public static String profilerUseZoomCheckboxText$;
  public static String profilerSelectionLineLabel$;
  public static String profilerOverlayLinesLabel$;
  public static String profilerRecentFilesLabelText$;
  public static String profilerGraphPanelTitle$;
  public static String profilerFilePanelTitle$;
  /**
   * AppContext.Strings reads this as the Apply button label, beside the common OK and Cancel
   * texts.
   */
  public static String prefmanApplyButtonText$;
  public static String documentDirLastUsedRadioText$;
  public static String documentDirStandardRadioText$;
  public static String documentDirBrowseButtonText$;
  public static String documentDirChooserTitle$;
  public static String generalPanelTitle$;
  public static String generalUpdateCheckCheckbox$;
  public static String generalAutosaveCheckbox$;
  public static String generalSplashCheckbox$;
  public static String generalAnimationCheckbox$;
  public static String generalAutozoomCheckbox$;
  public static String generalWriteBomCheckbox$;
  public static String generalHardwareGraphicsCheckbox$;
  public static String libraryPanelTitle$;
  public static String libraryLeftSidebarCheckbox$;
  public static String libraryRightSidebarCheckbox$;
  public static String libraryClusterIdsCheckbox$;
  public static String debugPanelTitle$;
  public static String debugModeCheckbox$;
  public static String debugMemoryCheckbox$;
  public static String debugResearchCheckbox$;
}
