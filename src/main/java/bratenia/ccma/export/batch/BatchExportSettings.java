/*
 * Holds every choice for one batch export: the export type, the source, export and target paths,
 * the filter and exclude compound-set ids, the extra compound and spectrum info columns, and the
 * transpose and zero-handling flags. Each package-private setter hands its write to
 * FxThreads.runOnFxThread, and inside that runnable it compares against the stored value and calls
 * fireChange with the matching ChangeKey only when something differs, so key-filtered listeners
 * hear about real changes only. Array and list getters return copies, so callers cannot alter the
 * stored state through them. loadFromPreferences and saveToPreferences map each setting to a
 * "profiler.batchexp.*" preference through the enums' persist keys and ids, and write a sentinel
 * text where there is no value. getSummary builds a multi-line description and looks up the filter
 * compound set's name through a BackgroundTask.
 */
package bratenia.ccma.export.batch;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.metacompound.DatabaseId;
import bratenia.ccma.ui.step.BaseSettings;
import bratenia.ccma.ui.widgets.Describable;
import bratenia.ccma.profiler.Messages;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 *  Collection of all properties used to create/run the batch process.
 *
 */
public final class BatchExportSettings extends BaseSettings
{
    // ------------------------------- types -------------------------------------

    /**
     *  Keys identifying which setting has changed.
     */
    public enum ChangeKey
    {
        /**
         *  Key for changes in export type.
         */
        EXPORT_TYPE,

        /**
         *  Key for changes in source file list.
         */
        SOURCE_FILES,

        /**
         *  Key for changes in target file.
         */
        TARGET_FILE,

        /**
         *  Key for changes in export file list.
         */
        EXPORT_FILES,

        /**
         *  Key for changes to zero-handling option
         */
        ZERO_HANDLING,

        /**
         *  Key for changes in filter compound set.
         */
        EXPORT_COMPOUNDSET,

        /**
         *  Key for changes in exclude compound set.
         */
        EXCLUDE_COMPOUNDSET,

        /**
         *  Key for changes in extra-compound-info list.
         */
        EXTRA_COMP_INFO,

        /**
         *  Key for changes in extra-spectrum-info list.
         */
        EXTRA_SPEC_INFO,

        /**
         *  Key for changes in transpose output flag.
         */
        TRANSPOSE_OUTPUT
    }

    /**
     *  List of export file types.
     */
    public enum ExportType implements Describable
    {
        /** Cluster concentrations in mM. */
        CONCENTRATIONS_MM   (Messages.exportPDataConcsMMExportType$,  "cncmm"),

        /** Cluster concentrations in µM. */
        CONCENTRATIONS_UM   (Messages.exportPDataConcsUMExportType$,  "cncum"),

        /** Cluster concentrations in mg/dL. */
        CONCENTRATIONS_MGDL (Messages.exportPDataConcsMGDLExportType$, "cncdl"),

        /** Cluster areas. */
        AREAS               (Messages.exportPDataAreasExportType$, "area"),

        /** Matched clusters. */
        MATCHED_CLUSTERS    (Messages.exportPDataMatchedExportType$, "match"),

        /** Cluster transformation statuses. */
        TRANSFORM_STATUS    (Messages.exportPDataTransformsExportType$, "xform"),

        /** Cluster starred statuses. */
        STARRED_STATUS      (Messages.exportPDataStarredExportType$, "star"),

        /** Cluster pinned statuses. */
        PINNED_STATUS       (Messages.exportPDataPinnedExportType$, "pin"),

        /** Cluster colors. */
        COLORS              (Messages.exportPDataColorsExportType$, "color");


        /**
         * Localized label returned by getDescription for display in the UI.
         */
        private final String displayName;
        /**
         * Short token written to preferences in place of the constant name; fromPersistKey maps it
         * back by taking the first constant whose key matches exactly.
         */
        private final String persistKey;

        private ExportType (String displayName, String persistKey)
        {
            // The label must be present and the key non-empty; an empty key could never be found
            // again by fromPersistKey, which rejects empty input.
            Preconditions.checkNotNull (displayName);
            Preconditions.checkArgument (!StringUtils2.isEmpty (persistKey));
            this.displayName = displayName;
            this.persistKey = persistKey;
            // Keys must contain no apostrophe; this is checked only when assertions are enabled.
            assert !this.persistKey.contains ("'");
        }

        @Override
        public String getDescription ()
        {
            return this.displayName;
        }

        /**
         * Read by saveToPreferences to store the export type.
         */
        String getPersistKey ()
        {
            return this.persistKey;
        }

        /**
         * Linear scan in declaration order; returns null for a null or empty key and for any
         * unknown one. Matching is case-sensitive, so "area" gives AREAS but "AREA" gives null,
         * and loadFromPreferences then falls back to CONCENTRATIONS_MM.
         */
        static ExportType fromPersistKey (String persistKey)
        {
            ExportType result = null;
            if (!StringUtils2.isEmpty (persistKey))
            {
                for (ExportType etype : values())
                {
                    if (etype.getPersistKey().equals (persistKey))
                    {
                        result = etype;
                        break;
                    }
                }
            }
            return result;
        }
    }

    /**
     *  List of compound info fields.
     */
    public enum CompoundInfo implements Describable
    {
        /** CCID. */
        CCID             (CommonMessages.cmpTableCCIDHeaderText$, 1),

        /** Formula. */
        FORMULA          (CommonMessages.cmpTableMolFormulaHeaderText$, 5),

        /** Molecular Weight. */
        MOL_WEIGHT       (CommonMessages.cmpTableMolWeightHeaderText$, 10),

        /** CAS. */
        CAS              (CommonMessages.refPaneCasCategoryText$, 15),

        /** InChI. */
        INCHI            (CommonMessages.refPaneInchiCategoryText$, 20),

        /** SMILES. */
        SMILES           (CommonMessages.refPaneSmilesCategoryText$, 25),

        /** ChEBI ID. */
        CHEBI_ID         (Messages.printf
                          (Messages.exportPDataCompInfoChebiIDName$, DatabaseId.CHEBI.getDisplayName()), 30),

        /** HMDB ID. */
        HMDB_ID          (Messages.printf
                          (Messages.exportPDataCompInfoHmdbIDName$, DatabaseId.HMDB.getDisplayName()), 35),

        /** KEGG ID. */
        KEGG_ID          (Messages.printf
                          (Messages.exportPDataCompInfoKeggIDName$, DatabaseId.KEGG.getDisplayName()), 40),

        /** PubChem ID. */
        PUBCHEM_ID       (Messages.printf
                          (Messages.exportPDataCompInfoPubchemIDName$, DatabaseId.PUBCHEM.getDisplayName()), 45),

        /** Author. */
        AUTHOR           (CommonMessages.cmpTableAuthorHeaderText$, 50);


        /**
         * Column header text, also used as the description.
         */
        private final String headerText;
        /**
         * Number written to preferences for this field; values are spaced by five, and parsing
         * drops any number that matches no constant.
         */
        private final int persistId;

        private CompoundInfo (String headerText, int persistId)
        {
            Preconditions.checkNotNull (headerText);
            this.headerText = headerText;
            this.persistId = persistId;
        }

        @Override
        public String getDescription ()
        {
            return this.headerText;
        }

        int getPersistId ()
        {
            return this.persistId;
        }

        /**
         * Returns the first constant with this id, or null when none matches.
         */
        static CompoundInfo fromPersistId (int persistId)
        {
            CompoundInfo result = null;
            for (CompoundInfo info : values())
            {
                if (info.getPersistId() == persistId)
                {
                    result = info;
                    break;
                }
            }
            return result;
        }

        /**
         * Parses a comma-separated id list, trimming each token. For example, "1, 10,99" gives
         * CCID then MOL_WEIGHT, and 99 is skipped because it is unknown. Order and duplicates are
         * kept, so "5,5" gives FORMULA twice. A null or empty string gives an empty list. The
         * result is immutable.
         */
        static List <CompoundInfo> parsePersistString (String persistString)
        {
            List <CompoundInfo> result = Lists.newLinkedList();
            if (!StringUtils2.isEmpty (persistString))
            {
                String [] tokens = persistString.split (",");
                try
                {
                    for (String tok : tokens)
                    {
                        // Any token that is not an integer, such as in "1,x" or the empty first
                        // token of ",1", throws here and makes the whole string count as
                        // unreadable.
                        CompoundInfo info = fromPersistId (Integer.parseInt (tok.trim()));
                        if (info != null)
                            result.add (info);
                    }
                }
                catch (NumberFormatException exc)
                {
                    Log.log ("Couldn't parse CompoundInfo persist string: " + persistString);
                    // All or nothing: constants already matched before the bad token are dropped,
                    // so the caller gets an empty list.
                    result.clear();
                }
            }
            return ImmutableList.copyOf (result);
        }
    }

    /**
     *  List of spectrum info fields.
     */
    public enum SpectrumInfo implements Describable
    {
        /** pH. */
        PH             (CommonMessages.specDetailsPanePHLabelText$, 1),

        /** Magnet Frequency. */
        MAGNET_FREQ    (CommonMessages.specDetailsPaneSpecFreqLabelText$, 5),

        /** CSI. */
        CSI            (CommonMessages.specDetailsPaneShapeIndLabelText$, 10),

        /** Transients. */
        TRANSIENTS     (CommonMessages.specDetailsPaneTransientsLabelText$, 15),

        /** Pulse Sequence. */
        PULSE_SEQ      (CommonMessages.specDetailsPanePulseSeqLabelText$, 20),

        /** Comment. */
        COMMENT        (CommonMessages.specDetailsPaneCommentLabelText$, 25);


        private final String labelText;
        private final int persistId;

        private SpectrumInfo (String labelText, int persistId)
        {
            Preconditions.checkNotNull (labelText);
            this.labelText = labelText;
            this.persistId = persistId;
        }

        @Override
        public String getDescription ()
        {
            return this.labelText;
        }

        int getPersistId ()
        {
            return this.persistId;
        }

        static SpectrumInfo fromPersistId (int persistId)
        {
            SpectrumInfo result = null;
            for (SpectrumInfo info : values())
            {
                if (info.getPersistId() == persistId)
                {
                    result = info;
                    break;
                }
            }
            return result;
        }

        /**
         * Same parsing rules as CompoundInfo.parsePersistString. For example, "1,20" gives PH then
         * PULSE_SEQ, unknown ids are skipped, and one non-numeric token empties the result.
         */
        static List <SpectrumInfo> parsePersistString (String persistString)
        {
            List <SpectrumInfo> result = Lists.newLinkedList();
            if (!StringUtils2.isEmpty (persistString))
            {
                String [] tokens = persistString.split (",");
                try
                {
                    for (String tok : tokens)
                    {
                        SpectrumInfo info = fromPersistId (Integer.parseInt (tok.trim()));
                        if (info != null)
                            result.add (info);
                    }
                }
                catch (NumberFormatException exc)
                {
                    Log.log ("Couldn't parse SpectrumInfo persist string: " + persistString);
                    // Ids parsed before the failure are discarded too.
                    result.clear();
                }
            }
            return ImmutableList.copyOf (result);
        }
    }


    // ----------------------------- properties ----------------------------------

    private ExportType exportType;
    /**
     * Backs the zero-handling flag; true is shown in the summary as "Zeros as Unknown".
     */
    private boolean skipZeroConversion;
    private Path [] sourceFiles;    /* never null */
    /**
     * Null until a target is chosen; the summary prints it as "null" in that case.
     */
    private Path targetFile;
    private Path [] exportFiles;    /* never null */
    /**
     * Id of the filter compound set; null means no filter, and getSummary then shows "none".
     */
    private UUID compoundSet;
    private UUID excludeCompoundSet;
    /**
     * Final and mutated in place by setExtraCompInfo, so the same list instance is kept for the
     * object's lifetime.
     */
    private final List <CompoundInfo> extraCompInfo;
    private final List <SpectrumInfo> extraSpecInfo;
    private boolean transposeOutput;

    {
        // Defaults in force until setters or loadFromPreferences change them; CONCENTRATIONS_MM
        // matches the fallback used when loading.
        this.exportType = ExportType.CONCENTRATIONS_MM;
        this.skipZeroConversion = false;
        this.sourceFiles = new Path[0];
        this.targetFile = null;
        this.exportFiles = new Path[0];
        this.compoundSet = null;
        this.excludeCompoundSet = null;
        this.extraCompInfo = Lists.newArrayList();
        this.extraSpecInfo = Lists.newArrayList();
        this.transposeOutput = false;
    }


    // ------------------------------- methods -----------------------------------

    @Override
    public void reset()
    {
        // Only base-class state is reset; the export fields here keep their values.
        super.reset();
    }
    
    @Override
    public String getSummary ()
    {
        String compoundSetName;
        // The id is read once, so the null check and the lookup below use the same value.
        UUID csetId = getCompoundSet ();
        if (csetId == null)
        {
            compoundSetName = "none";
        }
        else
        {
            final UUID cset = csetId;// ensure reference is available to the inner class
            // loads the compound set through a background task
            compoundSetName = new BackgroundTask <CompoundSet> ()
            {
                @Override
                public CompoundSet compute () 
                {
                    // Runs inside the task; the summary then takes the name from the CompoundSet
                    // that execute() returns.
                    return LibraryDatabase.getInstance().loadCompoundSet (cset);
                }
            }.execute().getName();
        }

        ExportType exportType = getExportType();
        // Zero handling is listed only for area and concentration exports, the same four types for
        // which ZeroHandlingStep enables its Next button.
        boolean showSkipZeros = (exportType == ExportType.AREAS ||
                                 exportType == ExportType.CONCENTRATIONS_MGDL ||
                                 exportType == ExportType.CONCENTRATIONS_MM ||
                                 exportType == ExportType.CONCENTRATIONS_UM);

        // The info lists are printed with List.toString, so constant names appear, for example
        // "[CCID, CAS]"; the source and export files are shown as counts only.
        return "   Export Type:            " + getExportType().getDescription() + "\n" +
               "   Source Files:           " + getSourceFiles().length + "\n" +
               "   Export Files:           " + getExportFiles().length + "\n" +
               "   Target File:            " + getTargetFile() + "\n" +
               "   Filter Compound Set:    " + compoundSetName + "\n" +
               "   Extra Spec Info:        " + extraSpecInfo + "\n" +
               "   Extra Comp Info:        " + extraCompInfo + "\n" +
               "   Transpose Output:       " + isTransposeOutput() + 
               (showSkipZeros ? ("\n   Zeros as Unknown:       " + isZeroHandling()) : "");
    }

    /**
     *  Sets export type.
     *
     * @param   exportType  export type; cannot be null
     */
    void setExportType (ExportType exportType)
    {
        // Null is rejected on the caller's thread, so the exception reaches the caller instead of
        // surfacing inside the queued runnable.
        if (exportType == null)
            throw new IllegalArgumentException();
        FxThreads.runOnFxThread (new Runnable ()
        {
            @Override
            public void run ()
            {
                // Reference comparison is enough for enum constants; setting the current type
                // again fires nothing.
                if (exportType != BatchExportSettings.this.exportType)
                {
                    BatchExportSettings.this.exportType = exportType;
                    fireChange (ChangeKey.EXPORT_TYPE);
                }
            }
        });
    }

    /**
     *  Returns export type.
     *
     * @return  export type
     */
    public ExportType getExportType ()
    {
        return this.exportType;
    }

    /**
     *  Sets zero handling.
     *
     * @param  zeroHandling  export zeros as unknown
     *
     */
    void setZeroHandling (boolean zeroHandling)
    {
        // No null check is needed for a primitive; an event fires only when the flag actually
        // flips.
        FxThreads.runOnFxThread (new Runnable ()
        {
            @Override
            public void run ()
            {
                if (BatchExportSettings.this.skipZeroConversion != zeroHandling)
                {
                    BatchExportSettings.this.skipZeroConversion = zeroHandling;
                    fireChange (ChangeKey.ZERO_HANDLING);
                }
            }
        });
    }

    /**
     *  Returns zero handling.
     *
     * @return  zero handling
     */
    public boolean isZeroHandling()
    {
        return this.skipZeroConversion;
    }

    /**
     *  Sets source file list.
     *
     * @param   files   list of files; if null, acts as if empty array
     */
    void setSourceFiles (Path [] files)
    {
        // The clone is taken on the caller's thread, so changes the caller makes to its array
        // after this call do not reach the stored value; null becomes an empty array, which keeps
        // the field non-null.
        final Path [] copy = (files == null) ? new Path [0] : files.clone();
        FxThreads.runOnFxThread (new Runnable ()
        {
            @Override
            public void run ()
            {
                // Arrays.equals compares elements in order, so the same paths in a new order still
                // count as a change and fire SOURCE_FILES.
                if (!Arrays.equals (copy, BatchExportSettings.this.sourceFiles))
                {
                    BatchExportSettings.this.sourceFiles = copy;
                    fireChange (ChangeKey.SOURCE_FILES);
                }
            }
        });
    }

    /**
     *  Returns a copy of the source file list.
     *
     * @return  list of files; never null
     */
    public Path [] getSourceFiles ()
    {
        assert this.sourceFiles != null;
        // A shallow copy of the array; changing it does not affect the stored list.
        return this.sourceFiles.clone ();
    }

    /**
     *  Sets export file list.
     *
     * @param   files   list of files; if null, acts as if empty array
     */
    void setExportFiles (Path [] files)
    {
        // Same null-to-empty rule and caller-side cloning as setSourceFiles.
        final Path [] copy = (files == null) ? new Path [0] : files.clone();
        FxThreads.runOnFxThread (new Runnable ()
        {
            @Override
            public void run ()
            {
                if (!Arrays.equals (copy, BatchExportSettings.this.exportFiles))
                {
                    BatchExportSettings.this.exportFiles = copy;
                    fireChange (ChangeKey.EXPORT_FILES);
                }
            }
        });
    }

    /**
     *  Returns a copy of the export file list.
     *
     * @return  list of files; never null
     */
    public Path [] getExportFiles ()
    {
        assert this.exportFiles != null;
        return this.exportFiles.clone ();
    }

    /**
     *  Sets target file.
     *
     * @param   file    file
     */
    void setTargetFile (Path file)
    {
        // Null is accepted and clears the target; the reference itself is stored, with no copy.
        final Path copy = file;
        FxThreads.runOnFxThread (new Runnable ()
        {
            @Override
            public void run ()
            {
                // Fires TARGET_FILE only when ObjectUtils.equal reports a difference.
                if (!ObjectUtils.equal (copy, BatchExportSettings.this.targetFile))
                {
                    BatchExportSettings.this.targetFile = copy;
                    fireChange (ChangeKey.TARGET_FILE);
                }
            }
        });
    }

    /**
     *  Returns target file.
     *
     * @return  file
     */
    public Path getTargetFile ()
    {
        return this.targetFile;
    }

    /**
     *  Sets filter compound set.
     *
     * @param   compoundSet id of compound set; can be null if none
     */
    void setCompoundSet (UUID compoundSet)
    {
        // Null clears the filter; it is stored directly.
        final UUID copy = compoundSet;
        FxThreads.runOnFxThread (new Runnable ()
        {
            @Override
            public void run ()
            {
                if (!ObjectUtils.equal (copy, BatchExportSettings.this.compoundSet))
                {
                    BatchExportSettings.this.compoundSet = copy;
                    fireChange (ChangeKey.EXPORT_COMPOUNDSET);
                }
            }
        });
    }

    /**
     *  Returns filter compound set id, if any.
     *
     * @return  id of compound set, or null if none
     */
    public UUID getCompoundSet ()
    {
        return this.compoundSet;
    }

    /**
     *  Sets exclude compound set.
     *
     * @param   compoundSet id of compound set; can be null if none
     */
    void setExcludeCompoundSet (UUID compoundSet)
    {
        // Null clears the exclude set; it is handled like setCompoundSet but fires
        // EXCLUDE_COMPOUNDSET.
        final UUID copy = compoundSet;
        FxThreads.runOnFxThread (new Runnable ()
        {
            @Override
            public void run ()
            {
                if (!ObjectUtils.equal (copy, BatchExportSettings.this.excludeCompoundSet))
                {
                    BatchExportSettings.this.excludeCompoundSet = copy;
                    fireChange (ChangeKey.EXCLUDE_COMPOUNDSET);
                }
            }
        });
    }

    /**
     *  Returns exclude compound set id, if any.
     *
     * @return  id of compound set, or null if none
     */
    public UUID getExcludeCompoundSet ()
    {
        return this.excludeCompoundSet;
    }

    /**
     *  Sets extra compound info list.
     *
     * @param   info    list of CompoundInfo enum constants; if null, acts as if empty list
     */
    void setExtraCompInfo (List <CompoundInfo> info)
    {
        // Only the reference is captured here, not a copy, so the list's contents are read when
        // the queued runnable runs rather than at call time.
        final List <CompoundInfo> copy = info;
        FxThreads.runOnFxThread (new Runnable ()
        {
            @Override
            public void run ()
            {
                if (!ObjectUtils.equal (copy, BatchExportSettings.this.extraCompInfo))
                {
                    // Clearing and refilling keeps the final list instance; a null argument leaves
                    // it empty.
                    BatchExportSettings.this.extraCompInfo.clear ();
                    if (copy != null)
                        BatchExportSettings.this.extraCompInfo.addAll (copy);
                    fireChange (ChangeKey.EXTRA_COMP_INFO);
                }
            }
        });
    }

    /**
     *  Returns a copy of the extra compound info list.
     *
     * @return  list of CompoundInfo enum constants; never null
     */
    public List <CompoundInfo> getExtraCompInfo ()
    {
        // A fresh ArrayList, so callers may modify it freely.
        return Lists.newArrayList (this.extraCompInfo);
    }

    /**
     *  Sets extra spectrum info list.
     *
     * @param   info    list of SpectrumInfo enum constants; if null, acts as if empty list
     */
    void setExtraSpecInfo (List <SpectrumInfo> info)
    {
        // Like setExtraCompInfo, the caller's list is read when the runnable runs, and null leaves
        // the stored list empty.
        final List <SpectrumInfo> copy = info;
        FxThreads.runOnFxThread (new Runnable ()
        {
            @Override
            public void run ()
            {
                if (!ObjectUtils.equal (copy, BatchExportSettings.this.extraSpecInfo))
                {
                    BatchExportSettings.this.extraSpecInfo.clear ();
                    if (copy != null)
                        BatchExportSettings.this.extraSpecInfo.addAll (copy);
                    fireChange (ChangeKey.EXTRA_SPEC_INFO);
                }
            }
        });
    }

    /**
     *  Returns a copy of the extra spectrum info list.
     *
     * @return  list of SpectrumInfo enum constants; never null
     */
    public List <SpectrumInfo> getExtraSpecInfo ()
    {
        // A fresh copy, so changes to it do not reach the stored list.
        return Lists.newArrayList (this.extraSpecInfo);
    }

    /**
     *  Sets transpose output flag.
     *
     * @param   flag    transpose output flag
     */
    void setTransposeOutput (boolean flag)
    {
        // Fires TRANSPOSE_OUTPUT only when the flag flips.
        FxThreads.runOnFxThread (new Runnable ()
        {
            @Override
            public void run ()
            {
                if (flag != BatchExportSettings.this.transposeOutput)
                {
                    BatchExportSettings.this.transposeOutput = flag;
                    fireChange (ChangeKey.TRANSPOSE_OUTPUT);
                }
            }
        });
    }

    /**
     *  Returns transpose output flag.
     *
     * @return  transpose output flag
     */
    public boolean isTransposeOutput ()
    {
        return this.transposeOutput;
    }

    /**
     *  Applies values persisted in Preferences to the settings.
     */
    void loadFromPreferences ()
    {
        // Each value goes through its setter, so it is applied on the FX thread and fires the
        // usual change key when it differs. A missing or unknown key falls back to
        // CONCENTRATIONS_MM.
        ExportType exportType = ExportType.fromPersistKey (Preferences.getString ("profiler.batchexp.type"));
        setExportType ((exportType == null) ? ExportType.CONCENTRATIONS_MM : exportType);

        UUID compoundSet = null;
        try
        {
            // UUID.fromString throws on malformed text, including the sentinel that
            // saveToPreferences writes for no set. Catching Throwable also covers a null
            // preference value, so every such case leaves the id null.
            compoundSet = UUID.fromString (Preferences.getString ("profiler.batchexp.cset"));
        }
        catch (Throwable exc)
        {
            // missing or invalid id; no compound set
        }
        setCompoundSet (compoundSet);

        UUID excludeCompoundSet = null;
        try
        {
            // Same fallback to null as for the filter set.
            excludeCompoundSet = UUID.fromString (Preferences.getString ("profiler.batchexp.exccset"));
        }
        catch (Throwable exc)
        {
            // missing or invalid id; no compound set
        }
        setExcludeCompoundSet (excludeCompoundSet);

        List <CompoundInfo> compoundInfos = Lists.newLinkedList();
        String compoundInfoText = Preferences.getString ("profiler.batchexp.cmpinfo");
        // The sentinel written for an empty list maps back to empty; any other text goes through
        // parsePersistString, which may also give an empty list.
        if (!"** use hardcoded default **".equals (compoundInfoText))
            compoundInfos.addAll (CompoundInfo.parsePersistString (compoundInfoText));
        setExtraCompInfo (compoundInfos);

        List <SpectrumInfo> specInfos = Lists.newLinkedList();
        String specInfoText = Preferences.getString ("profiler.batchexp.specinfo");
        // Same sentinel handling as for the compound info columns.
        if (!"** use hardcoded default **".equals (specInfoText))
            specInfos.addAll (SpectrumInfo.parsePersistString (specInfoText));
        setExtraSpecInfo (specInfos);

        setTransposeOutput (Preferences.getBoolean ("profiler.batchexp.transpose"));

        setZeroHandling (Preferences.getBoolean ("profiler.batchexp.skipzeros"));
    }

    /**
     *  Persists the settings to Preferences.
     */
    void saveToPreferences ()
    {
        // Stores the short persist key, not the constant name, so renaming a constant does not
        // break saved values.
        Preferences.putString ("profiler.batchexp.type", getExportType().getPersistKey());

        // A null id is saved as the sentinel text, which loading cannot parse as a UUID and so
        // turns back into null.
        Preferences.putString ("profiler.batchexp.cset",
                       ((getCompoundSet() == null) ? "** use hardcoded default **" :
                        getCompoundSet().toString()));

        Preferences.putString ("profiler.batchexp.exccset",
                       ((getExcludeCompoundSet() == null) ? "** use hardcoded default **" :
                        getExcludeCompoundSet().toString()));

        // Joins persist ids in list order; for example, [CCID, CAS] becomes "1,15", which
        // parsePersistString reads back as the same list.
        String compoundInfoJoin = Joiner.on (',').join (Collections2.transform
                                                        (getExtraCompInfo(), new Function<CompoundInfo, String>()
                                                         {
                                                             @Override
                                                             public String apply (CompoundInfo cinfo)
                                                             {
                                                                 return Integer.toString (cinfo.getPersistId());
                                                             }
                                                         }));
        // An empty selection joins to "", and the sentinel is stored instead; loading recognizes
        // it and restores an empty list.
        Preferences.putString ("profiler.batchexp.cmpinfo",
                       (StringUtils2.isEmpty (compoundInfoJoin) ? "** use hardcoded default **" :
                        compoundInfoJoin));

        String specInfoJoin = Joiner.on (',').join (Collections2.transform
                                                    (getExtraSpecInfo(), new Function<SpectrumInfo, String>()
                                                     {
                                                         @Override
                                                         public String apply (SpectrumInfo sinfo)
                                                         {
                                                             return Integer.toString (sinfo.getPersistId());
                                                         }
                                                     }));
        // Empty selections are stored as the sentinel, as for the compound info columns.
        Preferences.putString ("profiler.batchexp.specinfo",
                       (StringUtils2.isEmpty (specInfoJoin) ? "** use hardcoded default **" :
                        specInfoJoin));

        Preferences.putBoolean ("profiler.batchexp.transpose", isTransposeOutput());

        Preferences.putBoolean ("profiler.batchexp.skipzeros", isZeroHandling());
    }
}
