/*
 * Each constant pairs a display name and description from LicmanResources with a fixed EnumSet of
 * LicenseFeature values, and groupsForLevel maps a LicenseLevel to the few constants offered at
 * that level. Callers first pick a level's set, then read a group's name, description or edition
 * for display and its features to grant. Several constants share the same name and description
 * resources, so only the constant itself, not its text, tells groups apart. The constructor checks
 * every constant's values while the enum class loads, so no later method needs to guard against
 * empty fields.
 */
package bratenia.ccma.licman;

import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.license2.LicenseLevel;
import bratenia.ccma.ui.widgets.Describable;
import bratenia.utils.StringUtils2;

import java.util.EnumSet;

/** The collection of features associated with different product versions. */
public enum FeatureGroup implements Describable
{

  /** The Standard Edition. */
  GROUP1(LicmanResources.featureGroupStandardName$,
         LicmanResources.featureGroupStandardEditionDescription$,
         EnumSet.of(LicenseFeature.PROFILER,
                    LicenseFeature.LIBMAN,
                    LicenseFeature.PROCESSOR)),

  /** The Professional Edition. */
  GROUP2(LicmanResources.featureGroupProfessionalName$,
         LicmanResources.featureGroupProfessionalEditionDescription$,
         EnumSet.of(LicenseFeature.PROFILER,
                    LicenseFeature.CUSTOMIZER,
                    LicenseFeature.SIMULATOR,
                    LicenseFeature.LIBMAN,
                    LicenseFeature.PROCESSOR)),

  /** The Internal Edition. */
  GROUP3(LicmanResources.featureGroupInternalName$,
         LicmanResources.featureGroupInternalEditionDescription$,
         EnumSet.of(LicenseFeature.DEBUG_ALLOWED,
                    LicenseFeature.PROFILER,
                    LicenseFeature.CUSTOMIZER,
                    LicenseFeature.SIMULATOR,
                    LicenseFeature.LIBMAN,
                    LicenseFeature.PROCESSOR,
                    LicenseFeature.CMX_AUTHORING,
                    LicenseFeature.BETA)),

  /** The Standard Edition. */
  GROUP4(LicmanResources.featureGroupStandardName$,
         LicmanResources.featureGroupStandardEditionDescription$,
         EnumSet.of(LicenseFeature.PROFILER_SAVE,
                    LicenseFeature.PROCESSOR_SAVE,
                    LicenseFeature.SIMULATOR_SAVE)),

  /** The Professional Edition. */
  GROUP5(LicmanResources.featureGroupProfessionalName$,
         LicmanResources.featureGroupProfessionalEditionDescription$,
         EnumSet.of(LicenseFeature.PROFILER_SAVE,
                    LicenseFeature.CUSTOMIZER_SAVE,
                    LicenseFeature.PROCESSOR_SAVE,
                    LicenseFeature.SIMULATOR_SAVE)),

  /** The Internal Edition. */
  GROUP6(LicmanResources.featureGroupInternalName$,
         LicmanResources.featureGroupInternalEditionDescription$,
         EnumSet.of(LicenseFeature.DEBUG_ALLOWED,
                    LicenseFeature.PROFILER_SAVE,
                    LicenseFeature.CUSTOMIZER_SAVE,
                    LicenseFeature.PROCESSOR_SAVE,
                    LicenseFeature.SIMULATOR_SAVE,
                    LicenseFeature.CMX_AUTHORING,
                    LicenseFeature.BETA)),

  /** The Internal Edition. */
  GROUP7(LicmanResources.featureGroupInternalName$,
         LicmanResources.featureGroupInternalEditionDescription$,
         EnumSet.of(LicenseFeature.DEBUG_ALLOWED,
                    LicenseFeature.PROFILER_SAVE,
                    LicenseFeature.CUSTOMIZER_SAVE,
                    LicenseFeature.PROCESSOR_SAVE,
                    LicenseFeature.SIMULATOR_SAVE,
                    LicenseFeature.CMX_AUTHORING,
                    LicenseFeature.BETA,
                    LicenseFeature.INTERNAL_UPDATER)),

  /** The Standard Edition. */
  GROUP8(LicmanResources.featureGroupStandardName$,
         LicmanResources.featureGroupStandardEditionDescription$,
         EnumSet.of(LicenseFeature.PROFILER_SAVE,
                    LicenseFeature.PROCESSOR_SAVE,
                    LicenseFeature.SIMULATOR_SAVE)),

  /** The Professional Edition. */
  GROUP9(LicmanResources.featureGroupProfessionalName$,
         LicmanResources.featureGroupProfessionalEditionDescription$,
         EnumSet.of(LicenseFeature.PROFILER_SAVE,
                    LicenseFeature.CUSTOMIZER_SAVE,
                    LicenseFeature.PROCESSOR_SAVE,
                    LicenseFeature.SIMULATOR_SAVE,
                    LicenseFeature.PROCESSOR_BATCH_IMPORT,
                    LicenseFeature.PROFILER_SPECTRAL_BINNING,
                    LicenseFeature.PROFILER_BATCH_EDIT)),

  /** The Internal Edition. */
  GROUP10(LicmanResources.featureGroupInternalName$,
          LicmanResources.featureGroupInternalEditionDescription$,
          EnumSet.of(LicenseFeature.DEBUG_ALLOWED,
                     LicenseFeature.PROFILER_SAVE,
                     LicenseFeature.CUSTOMIZER_SAVE,
                     LicenseFeature.PROCESSOR_SAVE,
                     LicenseFeature.SIMULATOR_SAVE,
                     LicenseFeature.CMX_AUTHORING,
                     LicenseFeature.BETA,
                     LicenseFeature.INTERNAL_UPDATER,
                     LicenseFeature.PROCESSOR_BATCH_IMPORT,
                     LicenseFeature.PROFILER_SPECTRAL_BINNING,
                     LicenseFeature.PROFILER_BATCH_EDIT)),

  /** The Professional Edition. */
  GROUP11(LicmanResources.featureGroupProfessionalName$,
          LicmanResources.featureGroupProfessionalEditionDescription$,
          EnumSet.of(LicenseFeature.PROFILER_SAVE,
                     LicenseFeature.CUSTOMIZER_SAVE,
                     LicenseFeature.PROCESSOR_SAVE,
                     LicenseFeature.SIMULATOR_SAVE,
                     LicenseFeature.PROCESSOR_BATCH_IMPORT,
                     LicenseFeature.PROCESSOR_BATCH_PROCESS,
                     LicenseFeature.PROFILER_SPECTRAL_BINNING,
                     LicenseFeature.PROFILER_BATCH_EDIT)),

  /** The Internal Edition. */
  GROUP12(LicmanResources.featureGroupInternalName$,
          LicmanResources.featureGroupInternalEditionDescription$,
          EnumSet.of(LicenseFeature.DEBUG_ALLOWED,
                     LicenseFeature.PROFILER_SAVE,
                     LicenseFeature.CUSTOMIZER_SAVE,
                     LicenseFeature.PROCESSOR_SAVE,
                     LicenseFeature.SIMULATOR_SAVE,
                     LicenseFeature.CMX_AUTHORING,
                     LicenseFeature.BETA,
                     LicenseFeature.INTERNAL_UPDATER,
                     LicenseFeature.PROCESSOR_BATCH_IMPORT,
                     LicenseFeature.PROCESSOR_BATCH_PROCESS,
                     LicenseFeature.PROFILER_SPECTRAL_BINNING,
                     LicenseFeature.PROFILER_BATCH_EDIT)),

  /** The Professional Edition. */
  GROUP13(LicmanResources.featureGroupProfessionalName$,
          LicmanResources.featureGroupProfessionalEditionDescription$,
          EnumSet.of(LicenseFeature.PROFILER_SAVE,
                     LicenseFeature.CUSTOMIZER_SAVE,
                     LicenseFeature.PROCESSOR_SAVE,
                     LicenseFeature.SIMULATOR_SAVE,
                     LicenseFeature.PROCESSOR_BATCH_IMPORT,
                     LicenseFeature.PROCESSOR_BATCH_PROCESS,
                     LicenseFeature.PROFILER_SPECTRAL_BINNING,
                     LicenseFeature.PROFILER_BATCH_EDIT,
                     LicenseFeature.PROFILER_DM_EXPORT)),

  /** The Internal Edition. */
  GROUP14(LicmanResources.featureGroupInternalName$,
          LicmanResources.featureGroupInternalEditionDescription$,
          EnumSet.of(LicenseFeature.DEBUG_ALLOWED,
                     LicenseFeature.PROFILER_SAVE,
                     LicenseFeature.CUSTOMIZER_SAVE,
                     LicenseFeature.PROCESSOR_SAVE,
                     LicenseFeature.SIMULATOR_SAVE,
                     LicenseFeature.CMX_AUTHORING,
                     LicenseFeature.BETA,
                     LicenseFeature.INTERNAL_UPDATER,
                     LicenseFeature.PROCESSOR_BATCH_IMPORT,
                     LicenseFeature.PROCESSOR_BATCH_PROCESS,
                     LicenseFeature.PROFILER_SPECTRAL_BINNING,
                     LicenseFeature.PROFILER_BATCH_EDIT,
                     LicenseFeature.PROFILER_DM_EXPORT));

  /**
   * Display name returned through getName; GROUP1, GROUP4 and GROUP8 all take the standard name
   * resource, so two groups can show the same name.
   */
  private final String name;
  /**
   * Also returned by getEdition, so the edition and the description of a group are the same
   * string.
   */
  private final String description;
  /**
   * Each constant builds its own EnumSet.of(...) call, so no two constants share one set instance
   * even when their contents match, as GROUP4 and GROUP8 do.
   */
  private final EnumSet<LicenseFeature> features;

  // Constructor
  /**
   * Private constructor setting the name, description, and features.
   * @param name The name of the feature group.
   * @param description The description of the feature group.
   * @param features The collection of features in the group.
   */
  private FeatureGroup(String name, String description, EnumSet<LicenseFeature> features)
  {
    // Require a group name, description, and feature collection
    if (StringUtils2.isNullOrEmpty(name) ||
        StringUtils2.isNullOrEmpty(description) ||
        features == null || features.isEmpty())
    {
      // Enum constants are constructed during class initialization, so a constant with a null or
      // empty name or description, or a null or empty feature set, makes the whole FeatureGroup
      // class fail to load instead of yielding one bad constant.
      throw new IllegalArgumentException();
    }

    // Set the values.
    this.name = name;
    this.description = description;
    // The passed EnumSet itself is stored, not a copy; the caller is the constant declaration,
    // which keeps no other reference to it.
    this.features = features;
  }

  // Accessors
  /** {@inheritDoc} */
  @Override
  public String getName()
  {
    // Implements Describable, so widgets listing groups show this shared resource text.
    return name;
  }

  /**
   * Get the description of the feature group.
   * @return The description.
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * The edition a licence of this group names (its description).
   */
  public String getEdition()
  {
    // Reads the same field as getDescription; changing one without the other would make edition
    // and description differ for the first time.
    return description;
  }

  /**
   * Get the collection of features in the group.
   * @return The feature collection.
   */
  public EnumSet<LicenseFeature> getFeatures()
  {
    // Returns the stored set itself; since EnumSet is mutable, anything added or removed through
    // this reference changes the group's features for every later caller.
    return features;
  }

  // Methods
  /**
   * Get all of the feature groups for a particular license level.
   * @param level The license level to check.
   * @return The set of feature groups, or null for an unknown level.
   */
  public static EnumSet<FeatureGroup> groupsForLevel(LicenseLevel level)
  {
    // Determine the set of feature groups.
    EnumSet<FeatureGroup> groups = null;
    // A null level throws NullPointerException here before any case runs; the null result
    // described above is only for non-null levels that no case lists.
    switch (level)
    {
    // Level ONE gets GROUP1 to GROUP3, the only groups built from the plain PROFILER, LIBMAN and
    // PROCESSOR features rather than the _SAVE variants.
    case ONE:
      groups = EnumSet.of(GROUP1, GROUP2, GROUP3);
      break;
    // TWO falls through into THREE, so both levels get the same three groups.
    case TWO:
    case THREE:
      groups = EnumSet.of(GROUP4, GROUP5, GROUP6);
      break;
    // FOUR offers only the standard and professional groups, leaving out GROUP6, so a level-FOUR
    // caller never sees DEBUG_ALLOWED, CMX_AUTHORING or BETA.
    case FOUR:
      groups = EnumSet.of(GROUP4, GROUP5);
      break;
    // FIVE and SIX fall through to SEVEN; GROUP8 matches GROUP4 in contents, but as a distinct
    // constant it is not equal to GROUP4, so code testing membership of GROUP4 gets false for
    // these levels.
    case FIVE:
    case SIX:
    case SEVEN:
      groups = EnumSet.of(GROUP8, GROUP9, GROUP10);
      break;
    // EIGHT to TEN keep GROUP8 as the standard group but swap in GROUP11 and GROUP12, which each
    // add PROCESSOR_BATCH_PROCESS to the features of GROUP9 and GROUP10.
    case EIGHT:
    case NINE:
    case TEN:
      groups = EnumSet.of(GROUP8, GROUP11, GROUP12);
      break;
    // ELEVEN and TWELVE use GROUP13 and GROUP14, which add PROFILER_DM_EXPORT to GROUP11 and
    // GROUP12; for example TWELVE yields {GROUP8, GROUP13, GROUP14}, with 3, 9 and 13 features.
    case ELEVEN:
    case TWELVE:
      groups = EnumSet.of(GROUP8, GROUP13, GROUP14);
      break;
    // Any other level leaves groups null, so callers must check for null before iterating; a newly
    // added LicenseLevel value lands here until it gets its own case.
    default:
      break;
    }

    // Return the set of features.
    return groups;
  }
}
