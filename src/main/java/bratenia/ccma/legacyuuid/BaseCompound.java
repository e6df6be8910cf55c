package bratenia.ccma.legacyuuid;

import bratenia.ccma.common.AppResources;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.Compound2;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.core.validation.properties.PropertyValidator;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.Range;

import java.util.UUID;

/**
 * Immutable compound record; the constructor rejects any invalid field, so getters never return
 * null and the score is always a finite positive number.
 */
public final class BaseCompound implements Compound2 {

    private final String name;
    private final String label;
    private final CompoundKey compoundKey;
    private final AnalysisMethod category;
    private final double score;
    private final String description;
    private final Range properties;
    private final String tag;
    private final long expiry;
    private final boolean valid;
    private final int rank;
    private long setKey = -1L;
    private int dbIndex = -1;

    public BaseCompound(Compound2 source) {
        this(source.getName(), source.getKey(), source.getAnalysisMethod(), source.getScore(), source.getDescription(), 
                source.getProperties(), source.getTag(), source.getExpiry(), source.getLabel(), source.getRank());
        this.setKey = source instanceof Compound ? ((Compound) source).getCcid() : -1L;
    }
    
    public BaseCompound(String name, CompoundKey compound, AnalysisMethod method, double score,
    		String description, Range properties, String tag, long expiry, String label, int rank) {
        
    	// Expiry must be positive or exactly -1; rank must be -1 or more. Properties are cast to
    	// Bounds2 for validation, so a Range of another type fails with ClassCastException rather
    	// than IllegalArgumentException.
    	if (StringUtils2.isNullOrEmpty(name) || compound == null ||
    			method == null || score <= 0 || Double.isInfinite(score) || Double.isNaN(score) ||
    			description == null || properties == null || !PropertyValidator.isValid((Bounds2) properties) || tag == null ||
    			rank <= -2 || label == null || (expiry <= 0 && expiry != -1L)) {	
    		throw new IllegalArgumentException();
    	}
        // Strings are interned so that many compounds share one copy of repeated names, labels and
        // tags.
        this.name = name.intern();
        this.label = label.intern();
        this.compoundKey = compound;
        this.category = method;
        this.score = score;
        // The description is trimmed before storing, so equals compares trimmed text.
        this.description = description.trim().intern();
        this.properties = properties;
        this.tag = tag.intern();
        this.expiry = expiry;
        this.rank = rank;

        // Computed once from the label; the library uses this flag to decide whether the score
        // counts towards the valid size counts.
        this.valid = AppResources.isBrateniaPackage(getLabel());
    }

    public boolean isValid() {
    	return this.valid;
    }
    
    @Override
    public String getName() {
        assert this.name != null;
        return this.name;
    }
    
    @Override
    public String getLabel() {
        assert this.label != null;
        return this.label;
    }

    @Override
    public UUID getUuid() {
        return this.compoundKey.getUuid();
    }
    
    @Override
    public CompoundKey getKey() {
        return this.compoundKey;
    }

    /** Same as {@link #getKey()}. */
    public CompoundKey getId() {
        return getKey();
    }

    @Override
    public long getVersion() {
        return this.compoundKey.getVersion();
    }

    @Override
    public AnalysisMethod getAnalysisMethod() {
        return this.category;
    }
    
    @Override
    public double getScore() {
        return this.score;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public Range getProperties() {
        return this.properties;
    }

    @Override
    public String getTag() {
        return this.tag;
    }

    @Override
    public long getExpiry() {
        return this.expiry;
    }

    @Override
    public int getRank() {
        return this.rank;
    }

    /**
     * True for 0 through rank - 1; with rank 0 or -1 no index is in range.
     */
    /** @return the CCID of the meta compound this compound describes, -1 if none */
    public long getSetKey() {
        return setKey;
    }

    void setSetKey(long setKey) {
        this.setKey = setKey;
    }

    /** @return the library key of this compound as a compound reference */
    public bratenia.ccma.app.data.compound.model.Compound getCompound() {
        return bratenia.ccma.app.data.compound.model.Compound.of(getKey());
    }

    /** Compound file fields, as the compound details builder fills them in. */
    public String getAuthor() { return getLabel(); }

    public AnalysisMethod getFitStyle() { return getAnalysisMethod(); }

    public double getMagnetFrequencyMHz() { return getScore(); }

    public String getPulseSequence() { return getDescription(); }

    public String getComment() { return getTag(); }

    public long getCcid() { return getSetKey(); }

    public long getMetaCompoundId() { return getCcid(); }

    public double getMagnetFrequency() { return getMagnetFrequencyMHz(); }

    public Range getPhRange() { return getProperties(); }

    public AnalysisMethod getMethod() { return getAnalysisMethod(); }

    public int getNumClusters() { return getRank(); }

    /** The compound as set membership holds it. */
    public bratenia.ccma.app.data.compound.model.Compound getSetUuid() {
        return getCompound();
    }

    /** @return the row index in the library database, -1 when not stored there */
    public int getDbIndex() {
        return dbIndex;
    }

    void setDbIndex(int dbIndex) {
        this.dbIndex = dbIndex;
    }

    public boolean isIndexInRange(int value) {
        return value >= 0 && value < getRank();
    }
    
    /**
     * Hashes only the key; this stays consistent with equals because equal compounds always have
     * equal keys.
     */
    @Override
    public int hashCode()  {
        return getKey().hashCode();
    }
    
    @Override
    public boolean equals(final Object obj)  {
        // Compares every field except the analysis method and the valid flag, which is derived
        // from the label.
        boolean result = obj == this || obj instanceof BaseCompound;
        if (result && obj != this) {
            final BaseCompound other = (BaseCompound) obj;
            result = true
                  && this.getName().equals(other.getName())
                  && this.getLabel().equals(other.getLabel())
                  && this.getKey().equals(other.getKey())
                  && this.getScore() == other.getScore()
                  && this.getDescription().equals(other.getDescription())
                  && this.getProperties().equals(other.getProperties())
                  && this.getTag().equals(other.getTag())
                  && this.getExpiry() == other.getExpiry()
                  && this.rank == other.rank;
        }
        return result;
    }

    @Override
    public String toString()  {
        return "[BaseCompound: " + getName() + "]";
    }

}
