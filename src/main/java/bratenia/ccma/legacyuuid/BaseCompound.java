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
 * null and the magnet frequency is always a finite positive number.
 */
public final class BaseCompound implements Compound2 {

    private final String name;
    private final String label;
    private final CompoundKey compoundKey;
    private final AnalysisMethod method;
    private final double magnetFrequencyMHz;
    private final String pulseSequence;
    private final Range phRange;
    private final String comment;
    private final long recordCcid;
    private final boolean valid;
    private final int clusterCount;
    private long ccid = -1L;
    private int dbIndex = -1;

    public BaseCompound(Compound2 source) {
        this(source.getName(), source.getKey(), source.getAnalysisMethod(), source.getMagnetFrequencyMHz(), source.getPulseSequence(), 
                source.getPhRange(), source.getComment(), source.getRecordCcid(), source.getLabel(), source.getClusterCount());
        this.ccid = source instanceof Compound ? ((Compound) source).getCcid() : -1L;
    }
    
    public BaseCompound(String name, CompoundKey compound, AnalysisMethod method, double magnetFrequencyMHz,
    		String pulseSequence, Range phRange, String comment, long recordCcid, String label, int clusterCount) {
        
    	// The CCID must be positive or exactly -1; the cluster count must be -1 or more. The pH range
    	// is cast to Bounds2 for validation, so a Range of another type fails with ClassCastException
    	// rather than IllegalArgumentException.
    	if (StringUtils2.isNullOrEmpty(name) || compound == null ||
    			method == null || magnetFrequencyMHz <= 0 || Double.isInfinite(magnetFrequencyMHz) || Double.isNaN(magnetFrequencyMHz) ||
    			pulseSequence == null || phRange == null || !PropertyValidator.isValid((Bounds2) phRange) || comment == null ||
    			clusterCount <= -2 || label == null || (recordCcid <= 0 && recordCcid != -1L)) {	
    		throw new IllegalArgumentException();
    	}
        // Strings are interned so that many compounds share one copy of repeated names, labels and
        // comments.
        this.name = name.intern();
        this.label = label.intern();
        this.compoundKey = compound;
        this.method = method;
        this.magnetFrequencyMHz = magnetFrequencyMHz;
        // The pulse sequence is trimmed before storing, so equals compares trimmed text.
        this.pulseSequence = pulseSequence.trim().intern();
        this.phRange = phRange;
        this.comment = comment.intern();
        this.recordCcid = recordCcid;
        this.clusterCount = clusterCount;

        // Computed once from the label; the library uses this flag to decide whether the magnet
        // frequency counts towards the valid size counts.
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
        return this.method;
    }
    
    @Override
    public double getMagnetFrequencyMHz() {
        return this.magnetFrequencyMHz;
    }

    @Override
    public String getPulseSequence() {
        return this.pulseSequence;
    }

    @Override
    public Range getPhRange() {
        return this.phRange;
    }

    @Override
    public String getComment() {
        return this.comment;
    }

    @Override
    public long getRecordCcid() {
        return this.recordCcid;
    }

    @Override
    public int getClusterCount() {
        return this.clusterCount;
    }

    /**
     * True for 0 through cluster count - 1; with a cluster count of 0 or -1 no index is in range.
     */
    /** @return the CCID of the meta compound this compound describes, -1 if none */
    public long getCcid() {
        return ccid;
    }

    void setCcid(long ccid) {
        this.ccid = ccid;
    }

    /** @return the library key of this compound as a compound reference */
    public bratenia.ccma.app.data.compound.model.Compound getCompound() {
        return bratenia.ccma.app.data.compound.model.Compound.of(getKey());
    }

    /** Compound file fields, as the compound details builder fills them in. */
    public String getAuthor() { return getLabel(); }

    public AnalysisMethod getFitStyle() { return getAnalysisMethod(); }

    public long getMetaCompoundId() { return getCcid(); }

    public double getMagnetFrequency() { return getMagnetFrequencyMHz(); }

    public AnalysisMethod getMethod() { return getAnalysisMethod(); }

    public int getNumClusters() { return getClusterCount(); }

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
        return value >= 0 && value < getClusterCount();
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
                  && this.getMagnetFrequencyMHz() == other.getMagnetFrequencyMHz()
                  && this.getPulseSequence().equals(other.getPulseSequence())
                  && this.getPhRange().equals(other.getPhRange())
                  && this.getComment().equals(other.getComment())
                  && this.getRecordCcid() == other.getRecordCcid()
                  && this.clusterCount == other.clusterCount;
        }
        return result;
    }

    @Override
    public String toString()  {
        return "[BaseCompound: " + getName() + "]";
    }

}
