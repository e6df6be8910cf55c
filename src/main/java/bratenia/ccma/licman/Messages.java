/*
 * Holds the texts of the licence editing pane (links, radio buttons, labels, tooltips and
 * validation messages) as static strings. The static initializer fills them from the
 * messages.en_US.licman-messages bundle when the class is first loaded.
 */
package bratenia.ccma.licman;

import bratenia.ccma.common.MessagesBase;

/**
 * Messages of this package. The field names are the keys of the NLS bundle.
 */
public final class Messages extends MessagesBase {
  /**
   * No instances are made; only the static fields are used.
   */
  private Messages() {
  }

  static {
    // This runs before any field is read, because accessing a static field first initializes the
    // class.
    initializeMessages("messages.en_US.licman-messages", Messages.class);
  }

  /**
   * Quick expiry presets, each with a link name and a tooltip: 30 days, 6 months and 1 year.
   */
  public static String licensePaneExpiry30DaysLinkName$;
  public static String licensePaneExpiry30DaysLinkTooltip$;
  public static String licensePaneExpiry6MonthsLinkName$;
  public static String licensePaneExpiry6MonthsLinkTooltip$;
  public static String licensePaneExpiry1YearLinkName$;
  public static String licensePaneExpiry1YearLinkTooltip$;
  /**
   * Radio texts for never expiring and for a custom configuration; the radio text for expiring
   * comes further down.
   */
  public static String licensePaneNeverExpiresRadioText$;
  public static String licensePaneCustomConfigRadioText$;
  /**
   * Tooltips and label texts for the licence fields: activation key, licensee, version, expiry and
   * edition.
   */
  public static String licensePaneActivationKeyTooltip$;
  public static String licensePaneLicenseeTooltip$;
  public static String licensePaneVersionTooltip$;
  public static String licensePaneExpiresTooltip$;
  public static String licensePaneNeverExpiresTooltip$;
  public static String licensePaneActivationKeyLabelText$;
  public static String licensePaneLicenseeLabelText$;
  public static String licensePaneVersionLabelText$;
  public static String licensePaneExpiresRadioText$;
  public static String licensePanePredefinedConfigTooltip$;
  public static String licensePaneCustomConfigTooltip$;
  public static String licensePaneEditionTooltip$;
  public static String licensePaneEditionLabelText$;
  /**
   * One tooltip for each licence feature shown in the pane.
   */
  public static String licensePaneFeatureDebugTooltip$;
  public static String licensePaneFeatureProfilerTooltip$;
  public static String licensePaneFeatureCustomizerTooltip$;
  public static String licensePaneFeatureSimulatorTooltip$;
  public static String licensePaneFeatureLibmanTooltip$;
  public static String licensePaneFeatureProcessorTooltip$;
  public static String licensePaneFeatureCMXAuthoringTooltip$;
  public static String licensePaneFeatureLicmanTooltip$;
  public static String licensePaneFeatureBetaTooltip$;
  public static String licensePaneFeatureProfilerSaveTooltip$;
  public static String licensePaneFeatureSimulatorSaveTooltip$;
  public static String licensePaneFeatureProcessorSaveTooltip$;
  public static String licensePaneFeatureInternalUpdaterTooltip$;
  public static String licensePaneFeatureProcBatchImportTooltip$;
  public static String licensePaneFeatureProcBatchProcessTooltip$;
  public static String licensePaneFeatureProfSpecBinningTooltip$;
  public static String licensePaneFeatureProfBatchEditTooltip$;
  public static String licensePaneFeatureProfDMExportTooltip$;
  public static String licensePaneFeatureProfEvalFittingTooltip$;
  /**
   * Validation messages for an incomplete or invalid activation key, an invalid licensee, expiry,
   * edition or feature set, and an expiry in the past.
   */
  public static String licensePaneIncompleteActKeyMsg$;
  public static String licensePaneInvalidActKeyMsg$;
  public static String licensePaneInvalidLicenseeMsg$;
  public static String licensePanePastExpiryMsg$;
  public static String licensePaneInvalidExpiryMsg$;
  public static String licensePaneInvalidEditionMsg$;
  public static String licensePaneInvalidFeaturesMsg$;
  /**
   * Status texts for the time left until expiry and for the last save date.
   */
  public static String licensePaneExpiresInMsg$;
  public static String licensePaneSaveDateMsg$;
}
