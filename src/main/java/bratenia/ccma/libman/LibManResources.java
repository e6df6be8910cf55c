/*
 * Holds the Library Manager's user-visible texts as static string fields, one per message key. A
 * static initializer loads the "messages.en_US.libman-resources" bundle against this class when
 * the class is first used, so any read of a field goes through that load first. Callers read the
 * fields directly, or pass one to printf with arguments, as the pack debug command does with a
 * file name and a count.
 */
package bratenia.ccma.libman;

import bratenia.ccma.common.MessagesBase;

/**
 * Messages of this package. The field names are the keys of the NLS bundle.
 */
public final class LibManResources extends MessagesBase {
  /**
   * Private, so the class is only a holder of static fields and is never instantiated.
   */
  private LibManResources() {
  }

  static {
    // Runs once, at class initialization, before any field can be read. Renaming or removing a
    // field means changing the matching key in the bundle too.
    initializeMessages("messages.en_US.libman-resources", LibManResources.class);
  }

  /**
   * Menu and action titles; the fields are public, static and not final, so the loader can assign
   * them after the class is built.
   */
  public static String menuBarFileMenuName$;
  public static String menuBarEditMenuName$;
  public static String removeActionName$;
  public static String newSmartCSActionName$;
  /**
   * The HotKey fields hold key-binding texts next to the action names they belong to, so a binding
   * can change in the bundle without a code change.
   */
  public static String newSmartCSActionHotKey$;
  public static String editSmartCSActionName$;
  public static String editSmartCSActionHotKey$;
  public static String newCSActionName$;
  public static String newCSHotKey$;
  public static String newCSFromProfileName$;
  public static String startRenameCSActionName$;
  public static String startRenameCSHotKey$;
  public static String removeCompSetActionName$;
  public static String removeSelectedActionHotKey$;
  public static String sendToCompoundBuilderActionName$;
  public static String sendToCompoundBuilderActionHotKey$;
  public static String exitLibManActionName$;
  public static String selectAllActionName$;
  public static String selectAllActionHotKey$;
  public static String addCompsActionName$;
  public static String updateRefCompsActionName$;
  public static String removeSelectedActionName$;
  public static String exportCompPackActionName$;
  public static String exportCompFilesActionName$;
  public static String showRefEditorActonName$;
  public static String menuBarViewMenuName$;
  public static String menuBarLibraryMenuName$;
  public static String exportCompExportFromSetMenuName$;
  public static String menuBarSelCompsSubMenuName$;
  public static String menuBarToolsMenuName$;
  public static String editCSAddActionName$;
  public static String argPanelMHzUnitText$;
  /**
   * Texts of the smart set dialog, including its match-all and match-any choices, the rule button
   * and its status line.
   */
  public static String smartCSDialogTitle$;
  public static String smartCSDialogDefaultCSName$;
  public static String smartCSDialogRestrictFreqCheckbox$;
  public static String smartCSDialogMatchAllChoice$;
  public static String smartCSDialogMatchAnyChoice$;
  public static String smartCSDialogAddRuleButtonText$;
  public static String smartCSDialogNameLabel$;
  public static String smartCSDialogMHzText$;
  public static String smartCSDialogOKStatusText$;
  public static String rulePaneRemoveButtonText$;
  /**
   * Texts of the welcome dialog and of the dialog that makes a set from a profile, including its
   * empty-name, no-compounds and count messages.
   */
  public static String welcomeDialogMainText$;
  public static String newCSFromProfileDialogTitle$;
  public static String newCSFromProfileDialogFileFieldTitle$;
  public static String newCSFromProfileDialogNameLabel$;
  public static String newCSFromProfileDialogEmptyNameMsg$;
  public static String newCSFromProfileDialogNoCompsMsg$;
  public static String newCSFromProfileDialogNumCompsMsg$;
  public static String newCSFromProfileDialogReadingDelayTxt$;
  public static String newCSFromProfileDialogCSNameTxt$;
  /**
   * Texts of the add-compounds wizard, grouped by page: page 1 chooses the sources, and pages 2a
   * and 2b are the two following pages.
   */
  public static String addCompsWiz1BrateniaCompsRadioButton$;
  public static String addCompsWiz1BrateniaSimCompsRadioButton$;
  public static String addCompsWiz1OtherImportsRadioButton$;
  public static String addCompsWiz1Summary$;
  public static String addCompsWiz1ChooserTitle$;
  public static String addCompsWiz1ChooserAllFilterDesc$;
  public static String addCompsWiz1ChooserLegacyFilterDesc$;
  public static String addCompsWiz1UnknownSealedPackErrorMsg$;
  public static String addCompsWiz1NumCompsFoundTxt$;
  public static String addCompsWiz1NoSourcesTxt$;
  public static String addCompsWiz1NoCompoundsFoundTxt$;
  public static String addCompsWiz2bAddCompSetCheckbox$;
  public static String addCompsWiz2bCompSetNameTimestamp$;
  public static String addCompsWiz2bSummary$;
  public static String addCompsWiz2bDescripText$;
  public static String addCompsWiz2bCompPackNameTxt$;
  public static String addCompsWiz2bCompPackTxt$;
  public static String addCompsWiz2bLooseXCPDFilesTxt$;
  public static String addCompsWiz2bLegacySourcesTxt$;
  public static String addCompsWiz2bCompSetName$;
  public static String addCompsWiz2bMissingSetNameTxt$;
  public static String addCompsWiz2aSummary$;
  public static String addCompsWiz2aSimulatedTxt$;
  public static String addCompsWiz2aRefCompsLabel$;
  public static String addCompsWiz2ARefCompsRemovalWarning$;
  public static String addCompsWiz2aRefCompsTooManyWarning$;
  public static String addCompsWiz2aRefCompsAllInstalledInfo$;
  public static String newCSDefaultCSName$;
  /**
   * Undo and redo menu names, one pair per undoable edit: new set, new and edited smart set,
   * remove, rename and add to set.
   */
  public static String newCSUndoMenuName$;
  public static String newCSRedoMenuName$;
  public static String newSmartCSUndoMenuName$;
  public static String editSmartCSUndoMenuName$;
  public static String newSmartCSRedoMenuName$;
  public static String editSmartCSRedoMenuName$;
  public static String removeUndoMenuName$;
  public static String removeRedoMenuName$;
  public static String removeCompsDelayText$;
  public static String removeCanceledStatusBarText$;
  public static String removeCompsFromLibraryStatusMsg$;
  public static String removeCompSetUndoStatusMsg$;
  public static String removeCompSetStatusMsg$;
  public static String removeCombinedStatusMsg$;
  public static String removeCompsFromSetUndoStatusMsg$;
  public static String removeCompsFromSetStatusMsg$;
  public static String removeCompoundSetDialogText$;
  public static String removeCompSetConfirmDialogTitle$;
  public static String exportCompUnknownPackName$;
  public static String exportCompDelayDialogText$;
  public static String exportCompNumSkippedFinishedDialogText$;
  public static String exportCompNumFailedFinishedDialogText$;
  public static String exportCompFinishedDialogSummary$;
  public static String editSmartCSContextActionName$;
  public static String startRenameCSContextActionName$;
  public static String addCompsWizTitle$;
  public static String addCompsFailedDialogText$;
  public static String addCompsStatusMsg$;
  public static String renameCSUndoMenuName$;
  public static String renameCSRedoMenuName$;
  public static String addToCSUndoMenuName$;
  public static String addToCSRedoMenuName$;
  /**
   * Debug menu texts. debugCreatePackResult$ is used as a printf format with the pack's file name
   * and the compound count, or -1 when writing failed; debugMenuName$ is that result dialog's
   * title.
   */
  public static String debugMenuName$;
  public static String debugValidateDbResult$;
  public static String debugRestartDbResult$;
  public static String debugFingerprintResult$;
  public static String debugCreatePackResult$;
  public static String exportCompNumExportedFinishedDialogText$;
  public static String exportCompPackFailedDialogText$;
}
