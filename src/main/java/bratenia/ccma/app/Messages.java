package bratenia.ccma.app;

import bratenia.ccma.common.MessagesBase;

/**
 * Messages of this package. The field names are the keys of the NLS bundle.
 */
public final class Messages extends MessagesBase {
  private Messages() {
  }

  static {
    initializeMessages("messages.en_US.app-messages", Messages.class);
  }

  public static String regionInfoLinesLengthPts$;
  public static String regionInfoLinesLengthHz$;
  public static String regionInfoLinesSpectrumArea$;
}
