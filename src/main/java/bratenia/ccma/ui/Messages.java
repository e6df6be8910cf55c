/*
 * Holds the UI toolkit's message strings as public static fields and passes this class, together
 * with the bundle name, to MessagesBase.initializeMessages in a static initializer.
 */
package bratenia.ccma.ui;

import bratenia.ccma.common.MessagesBase;

/**
 * Messages of the shared UI toolkit (custom CSI tab, wizards). The field names are the keys of
 * the NLS bundle.
 */
public final class Messages extends MessagesBase {
  private Messages() {
  }

  static {
    // Runs once, when the class is first initialized, so it runs before any code outside the class
    // reads a field. The fields below have no initializers, so declaring them after this block
    // does not reset what it assigns.
    initializeMessages("messages.en_US.ui-messages", Messages.class);
  }

  public static String ccsiImaginaryCSIWarningText$;
  public static String ccsiTabBorderLabelText$;
  public static String ccsiTabCcsiCenterLabelText$;
  public static String ccsiTabCcsiConcLabelText$;
  public static String ccsiTabCcsiHeightLabelText$;
  public static String ccsiTabCcsiNameLabelText$;
  public static String ccsiTabCcsiWidthLabelText$;
  public static String ccsiTabMissingNameErrorText$;
  public static String ccsiTabNameTooLongErrorText$;
  public static String ccsiTabOffscreenWarningText$;
  public static String wizardStepTitleText$;
  public static String expressionDialogTitle$;
  public static String expressionDialogExpressionLabel$;
  public static String expressionDialogVariablesLabel$;
  public static String expressionDialogInvalidText$;
  public static String expressionDialogNoValueText$;
  public static String expressionDialogValueText$;
}
