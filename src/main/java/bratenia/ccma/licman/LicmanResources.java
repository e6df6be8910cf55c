/*
 * Holds the licence manager's UI strings as static fields, which the static initializer fills from
 * the messages.en_US.licman-resources bundle when the class is first loaded.
 */
package bratenia.ccma.licman;

import bratenia.ccma.common.MessagesBase;

/**
 * Messages of this package. The field names are the keys of the NLS bundle.
 */
public final class LicmanResources extends MessagesBase {
  /**
   * The constructor is private because the class only holds static strings.
   */
  private LicmanResources() {
  }

  static {
    initializeMessages("messages.en_US.licman-resources", LicmanResources.class);
  }

  /**
   * A name and an edition description for each of the standard, professional and internal feature
   * groups.
   */
  public static String featureGroupStandardName$;
  public static String featureGroupStandardEditionDescription$;
  public static String featureGroupProfessionalName$;
  public static String featureGroupProfessionalEditionDescription$;
  public static String featureGroupInternalName$;
  public static String featureGroupInternalEditionDescription$;
  /**
   * Action labels used by LicmanActions, followed by the failure texts for save and open.
   */
  public static String licmanNewActionName$;
  public static String licmanOpenActionName$;
  public static String licmanCloseActionName$;
  public static String licmanSaveActionName$;
  public static String licmanExitActionName$;
  public static String licmanSaveFailedText$;
  public static String licmanOpenFailedText$;
}
