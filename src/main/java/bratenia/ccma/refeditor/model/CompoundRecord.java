package bratenia.ccma.refeditor.model;

import bratenia.ccma.core.units.Scale;
import bratenia.ccma.metacompound.Compound;
import bratenia.ccma.document.state.DocumentState;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * A single compound record that contains the data displayed in the compound
 * view.
 */
public final class CompoundRecord extends DocumentState
{
    /** The null CCID. */
    private static final Long NULL_CCID = null;

    /** The default mol weight source. */
    private static final Scale DEFAULT_SOURCE = Scale.DEFAULT;

    /** An empty document map. */
    private static final Map<IdentifierKey, String> EMPTY_MAP = new HashMap<>();

    /** Field keys for the map of optional fields. */
    public enum IdentifierKey
    {
        IUPAC,
        CAS,
        INCHI,
        SMILES,
        STRUCTURE
    }

    /** The properties of this model. */
    public enum Property
    {
        CCID,
        COMMON_NAME,
        MOL_WEIGHT,
        MOL_FORMULA,
        OPT_FIELDS,
        ENSURE_REFCARD_FOLDER_EXISTS
    }

    // Fields
    private Long ccid = NULL_CCID;
    private String commonName = "";
    private Scale weightType = DEFAULT_SOURCE;
    private String molFormula = "";
    private Map<IdentifierKey, String> optFields = EMPTY_MAP;
    private boolean ensureRefcardFolder = false;

    /**
     * The compound that was loaded, if any. Used for some fields that this
     * model does not represent.
     */
    private Compound compound = null;

    /**
     * Returns {@code true} if the properties are all set to their initial
     * values.
     * 
     * @return {@code true} if the properties are all set to their initial
     * values
     */
    public boolean isEmpty()
    {
        // ensureRefcardFolder is not part of this check, so a record that has only that flag set
        // still counts as empty.
        return    ObjectUtils.equal(ccid, NULL_CCID)
               && ObjectUtils.equal(commonName, "")
               && ObjectUtils.equal(weightType, DEFAULT_SOURCE)
               && ObjectUtils.equal(molFormula, "")
               && ObjectUtils.equal(optFields, EMPTY_MAP)
               && (compound == null);
    }

    /**
     * Resets the model to its initial values.
     */
    @Override
    public void reset()
    {
        // Each setter below hands its work to the FX thread, so off that thread the fields may not
        // be reset yet when this method returns.
        super.reset();

        setCcid(NULL_CCID);
        setCommonName("");
        setWeightType(DEFAULT_SOURCE);
        setMolFormula("");
        setOptFields(EMPTY_MAP);
        // The compound is cleared on the FX thread, after any pending load, and fires no event;
        // toCompound then builds from scratch with no checksum or fingerprint.
        FxThreads.runOnFxThread(new Runnable()
        {
            @Override
            public void run()
            {
                CompoundRecord.this.compound = null;
            }
        });
        setFile(null);
    }

    /***************************************************************************
     * Loads the model from the given compound.
     * 
     * @param compound the compound
     * @param refcardFilePath the path to the refcard
     **************************************************************************/
    public void loadFrom(final Compound compound, final Path refcardFilePath)
    {
        // The null check runs inside the posted task, so off the FX thread a null compound fails
        // there rather than in the caller.
        FxThreads.runOnFxThread(new Runnable()
        {
            @Override
            public void run()
            {
                Preconditions.checkNotNull(compound);

                // The compound is stored first so that listeners fired by the setters below see
                // the new source compound.
                CompoundRecord.this.compound = compound;
                setCcid(compound.getCcid());
                setCommonName(compound.getCommonName());
                setWeightType(compound.getWeightType());
                setMolFormula(compound.getMolFormula());

                Map<IdentifierKey, String> optFields = new HashMap<IdentifierKey, String>();
                optFields.put(IdentifierKey.IUPAC, compound.getIupacName());
                optFields.put(IdentifierKey.CAS, compound.getCas());
                optFields.put(IdentifierKey.INCHI, compound.getInchi());
                optFields.put(IdentifierKey.SMILES, compound.getSmiles());

                Path structurePath = null;

                String structure = compound.getStructure();

                if (!StringUtils2.isNullOrEmpty(structure))
                {
                    structurePath = Paths.get(structure);

                    // A relative structure path is resolved against the refcard's folder, e.g.
                    // "img/a.mol" beside /data/x.card becomes /data/img/a.mol. A relative refcard
                    // path leaves the structure path as it is.
                    if (!structurePath.isAbsolute() &&
                        refcardFilePath.isAbsolute())
                    {
                        // Make the path absolute
                        structurePath = refcardFilePath.getParent().resolve(structurePath);
                    }

                    structure = structurePath.toString();
                }

                // An empty or missing structure is put as given; setOptFields then drops it.
                optFields.put(IdentifierKey.STRUCTURE, structure);
                setOptFields(optFields);
            }
        });
    }

    /***************************************************************************
     * Returns the compound built from the data in the model.
     * <p>
     * This will not return a valid compound if the properties in the model are
     * not set to valid values.
     * 
     * @param refcardFilePath
     *            the path to associate with the refcard (or null if
     *            unavailable)
     * @return a compound built from the data in the model
     **************************************************************************/
    public Compound toCompound(final Path refcardFilePath)
    {
        String structure = optFields.get(IdentifierKey.STRUCTURE);

        // See if we can make the file path relative to the refcard file
        if (   !StringUtils2.isNullOrEmpty(structure) &&
               refcardFilePath != null &&
               refcardFilePath.isAbsolute())
        {
            Path structurePath = Paths.get(structure);

            if (structurePath.isAbsolute())
            {
                // The path is made relative only when the structure lies under the refcard's own
                // folder, e.g. /data/img/a.mol with /data/x.card becomes img/a.mol. Paths outside
                // that folder stay absolute.
                Path commonAncestor = FileUtils.commonAncestor(Sets.newHashSet(structurePath, refcardFilePath));

                if ((commonAncestor != null) && commonAncestor.equals(refcardFilePath.getParent()))
                {
                    structure = refcardFilePath.getParent().relativize(structurePath).toString();
                }
            }
        }

        // With no loaded compound, fields this model does not hold (checksum, fingerprint,
        // properties, folder, alternate names) are null. Otherwise they are copied from the loaded
        // compound.
        if (compound == null)
        {
            // Start from scratch
            return Compound.create(getCcid(),
                                           getCommonName(),
                                           optFields.get(IdentifierKey.IUPAC),
                                           null,
                                           structure,
                                           getMolFormula(),
                                           getWeightType(),
                                           optFields.get(IdentifierKey.CAS),
                                           null,
                                           null,
                                           null,
                                           optFields.get(IdentifierKey.INCHI),
                                           optFields.get(IdentifierKey.SMILES),
                                           null,
                                           false);
        }

        return Compound.create(getCcid(),
                                       getCommonName(),
                                       optFields.get(IdentifierKey.IUPAC),
                                       compound.getChecksum(),
                                       structure,
                                       getMolFormula(),
                                       getWeightType(),
                                       optFields.get(IdentifierKey.CAS),
                                       compound.getFingerprint(),
                                       compound.getProperties(),
                                       compound.getFolderPath(),
                                       optFields.get(IdentifierKey.INCHI),
                                       optFields.get(IdentifierKey.SMILES),
                                       compound.getAlternateNames(),
                                       false);
    }

    // Property getters and setters follow

    /**
     * Returns the CCID.
     * 
     * @return the CCID
     */
    public Long getCcid()
    {
        return ccid;
    }

    /**
     * Sets the CCID.
     * 
     * @param ccid
     *            the CCID to set
     */
    public void setCcid(final Long ccid)
    {
        // The change and its event are posted to the FX thread, so a getter called right after
        // this setter may still return the old value.
        FxThreads.runOnFxThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The event fires only on a real change, so setting an equal value stays silent.
                if (!ObjectUtils.equal(ccid, CompoundRecord.this.ccid))
                {
                    CompoundRecord.this.ccid = ccid;
                    fireChange(Property.CCID);
                }
            }
        });
    }

    /**
     * Returns the common name.
     * 
     * @return the common name
     */
    public String getCommonName()
    {
        return commonName;
    }

    /**
     * Sets the common name.
     * 
     * @param commonName
     *            the common name to set
     */
    public void setCommonName(final String commonName)
    {
        // The null check runs on the calling thread, before the task is posted, so the caller sees
        // the exception directly.
        Preconditions.checkNotNull(commonName);

        FxThreads.runOnFxThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!ObjectUtils.equal(commonName, CompoundRecord.this.commonName))
                {
                    CompoundRecord.this.commonName = commonName;
                    fireChange(Property.COMMON_NAME);
                }
            }
        });
    }

    /**
     * Returns the mol weight source.
     * 
     * @return the mol weight source
     */
    public Scale getWeightType()
    {
        return weightType;
    }

    /**
     * Sets the mol weight source.
     * 
     * @param weightType
     *            the source for the mol weight
     */
    public void setWeightType(final Scale weightType)
    {
        Preconditions.checkNotNull(weightType);

        FxThreads.runOnFxThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!ObjectUtils.equal(weightType, CompoundRecord.this.weightType))
                {
                    CompoundRecord.this.weightType = weightType;
                    fireChange(Property.MOL_WEIGHT);
                }
            }
        });
    }

    /**
     * Returns the mol formula.
     * 
     * @return the mol formula
     */
    public String getMolFormula()
    {
        return molFormula;
    }

    /**
     * Sets the mol formula. It must not be null.
     * 
     * @param molFormula
     *            the mol formula to set
     */
    public void setMolFormula(final String molFormula)
    {
        Preconditions.checkNotNull(molFormula);

        FxThreads.runOnFxThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!ObjectUtils.equal(molFormula, CompoundRecord.this.molFormula))
                {
                    CompoundRecord.this.molFormula = molFormula;
                    fireChange(Property.MOL_FORMULA);
                }
            }
        });
    }

    /**
     * Returns a copy of the map of optional fields.
     * 
     * @return a copy of the map of optional fields
     */
    public Map<IdentifierKey, String> getOptFields()
    {
        return new HashMap<>(optFields);
    }

    /**
     * Sets the optional fields. Null or empty field values are interpreted as
     * not present.
     * 
     * @param optFields the optional fields
     */
    public void setOptFields(Map<IdentifierKey, String> optFields)
    {
        // Entries with null or empty values are dropped and the result is a fresh map, so later
        // changes to the caller's map cannot reach the model.
        final Map<IdentifierKey, String> map = new HashMap<IdentifierKey, String>();

        if (optFields != null)
        {
            map.putAll(Maps.filterEntries(optFields,
                                          new com.google.common.base.Predicate<Map.Entry<IdentifierKey, String>>()
                                          {
                                              @Override
                                              public boolean apply(Map.Entry<IdentifierKey, String> input)
                                              {
                                                  return !StringUtils2.isNullOrEmpty(input.getValue());
                                              }
                                          }));
        }

        FxThreads.runOnFxThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Compared by content, so passing an equivalent map fires no OPT_FIELDS event.
                if (!map.equals(CompoundRecord.this.optFields))
                {
                    CompoundRecord.this.optFields = map;
                    fireChange(Property.OPT_FIELDS);
                }
            }
        });
    }

    /**
     * @return {@code true} if the refcard folder should be ensured to exist
     */
    public boolean isEnsureRefcardFolder()
    {
        return ensureRefcardFolder;
    }

    /**
     * Sets the refcard folder mode.
     * 
     * @param refcardFolder {@code true} if the refcard folder should be
     * ensured to exist
     */
    public void setEnsureRefcardFolder(final boolean refcardFolder)
    {
        FxThreads.runOnFxThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (CompoundRecord.this.ensureRefcardFolder != refcardFolder)
                {
                    CompoundRecord.this.ensureRefcardFolder = refcardFolder;
                    fireChange(Property.ENSURE_REFCARD_FOLDER_EXISTS);
                }
            }
        });
    }
}
