/*
 * Holds the application shell's localized texts as public static string fields, which the base
 * class fills from the named bundle when the class is first used. Each field is matched to the
 * bundle key of the same name, so renaming a field means renaming its key. Callers read the fields
 * directly, and templates among them are filled with Messages.printf, as the argument port service
 * does with the marketing name for the wrong-command-line title.
 */
package bratenia.ccma.application;

import bratenia.ccma.common.MessagesBase;

/**
 * Messages of the application shell: startup, activation, updates and help. The field names are
 * the keys of the NLS bundle.
 */
public final class Messages extends MessagesBase {
  /**
   * Never instantiated; the class only holds static fields.
   */
  private Messages() {
  }

  static {
    // Runs when the class is first loaded, so the fields already hold their texts by the time any
    // caller reads one; the class itself is passed so its fields can be filled.
    initializeMessages("messages.en_US.application-messages", Messages.class);
  }

  /**
   * The fields have no initializers on purpose: static initializers run in textual order, so an "=
   * null" written here would run after the block above and wipe the loaded text; they cannot be
   * final either, since they are set at run time.
   */
  public static String activationDialogActivationLabelText$;
  public static String activationDialogBadLicenseLabelText$;
  public static String activationDialogBrowseButtonText$;
  public static String activationDialogBrowseButtonTooltip$;
  public static String activationDialogCancelButtonText$;
  public static String activationDialogCantSysLicenseWarningText$;
  public static String activationDialogDelayDialogText$;
  public static String activationDialogEmailButtonText$;
  public static String activationDialogEmailTooltipText$;
  public static String activationDialogExpiredBottomText$;
  public static String activationDialogExpiredLabelText$;
  public static String activationDialogExpiredTopText$;
  public static String activationDialogExpiryDateFormat$;
  public static String activationDialogExpiryDateLabelText$;
  public static String activationDialogExpiryDateNeverText$;
  public static String activationDialogFileChooserTitle$;
  public static String activationDialogLicenseeLabelText$;
  public static String activationDialogMailToLinkExpiredText$;
  public static String activationDialogMailToLinkOutdatedText$;
  public static String activationDialogMailToLinkText$;
  public static String activationDialogMainTextContactText$;
  public static String activationDialogMainTextTemplate$;
  public static String activationDialogNoLicenseBottomText$;
  public static String activationDialogNoLicenseTopText$;
  public static String activationDialogOKBottomText$;
  public static String activationDialogOKButtonText$;
  public static String activationDialogOKLabelText$;
  public static String activationDialogOKToolTipText$;
  public static String activationDialogOKTopText$;
  public static String activationDialogRunningCancelToolTipText$;
  public static String activationDialogSelectedBadActKeyLabelText$;
  public static String activationDialogSelectedBadBottomText$;
  public static String activationDialogSelectedBadLicenceKeyLabelText$;
  public static String activationDialogSelectedBadTopText$;
  public static String activationDialogSelectedExpiredLabelText$;
  public static String activationDialogSelectedInvalidLabelText$;
  public static String activationDialogSelectedOKLabelText$;
  public static String activationDialogSelectedOKRunningBottomText$;
  public static String activationDialogSelectedOKStartupBottomText$;
  public static String activationDialogSelectedOKTopText$;
  public static String activationDialogStartupCancelToolTipText$;
  public static String activationDialogSysLicensingCheckboxText$;
  /**
   * Texts of the dialog that offers evaluating instead of activating.
   */
  public static String activationEvalActivateDialogEvaluateButtonText$;
  public static String activationEvalActivateDialogText$;
  public static String activationEvalActivateDialogTitle$;
  /**
   * Texts shown when installing a licence is cancelled or is taking a while.
   */
  public static String activationInstallCancelledDialogSummary$;
  public static String activationInstallCancelledDialogText$;
  public static String activationInstallDelayDialogText$;
  public static String activationShowDialogActionName$;
  /**
   * Texts of the check-for-updates command: its wait dialog and the no-updates message and title.
   */
  public static String checkUpdatesCommandDelayDialogText$;
  public static String checkUpdatesCommandNoUpdatesDialogText$;
  public static String checkUpdatesCommandNoUpdatesDialogTitle$;
  public static String helpCommandDelayDialogText$;
  /**
   * Texts of the dialog shown when JavaFX cannot start: title, two lines of text and the close
   * button.
   */
  public static String javaFXInitFailedDialogCloseButton$;
  public static String javaFXInitFailedDialogLine1$;
  public static String javaFXInitFailedDialogLine2$;
  public static String javaFXInitFailedDialogTitle$;
  /**
   * Texts of the pending-update dialogs: major updates get a title and top text, minor ones also
   * offer download, ignore, later and remind buttons.
   */
  public static String pendingMajorUpdateDialogTitle$;
  public static String pendingMajorUpdateTopText$;
  public static String pendingMinorUpdateDialogTitle$;
  public static String pendingMinorUpdateDownloadButtonText$;
  public static String pendingMinorUpdateIgnoreButtonText$;
  public static String pendingMinorUpdateLaterButtonText$;
  public static String pendingMinorUpdateRemindButtonText$;
  public static String pendingMinorUpdateTopText$;
  public static String quitOddjobDelayDialogText$;
  /**
   * Startup failure texts, in title and text pairs for corrupt program files, the port service,
   * session restore, the user profile, the command line and the Java version.
   */
  public static String startupAppFilesCorruptText$;
  public static String startupAppFilesCorruptTitle$;
  public static String startupCantStartPortServText$;
  public static String startupCantStartPortServTitle$;
  public static String startupRestoreSessionText$;
  public static String startupRestoreSessionTitle$;
  public static String startupUserProfileErrorMsg$;
  public static String startupUserProfileErrorTitle$;
  public static String startupWrongCMDLineTitle$;
  public static String startupWrongJavaVersionText$;
  public static String startupWrongJavaVersionTitle$;
}
