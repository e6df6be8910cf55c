package bratenia.ccma.launcher;

import bratenia.ccma.common.MessagesBase;

/**
 * Messages of this package. The field names are the keys of the NLS bundle.
 */
public final class LauncherMessages extends MessagesBase {
  private LauncherMessages() {
  }

  static {
    initializeMessages("messages.en_US.launcher-messages", LauncherMessages.class);
  }

  public static String exitLauncherActionName$;
  public static String exitLauncherActionToolTip$;
}
