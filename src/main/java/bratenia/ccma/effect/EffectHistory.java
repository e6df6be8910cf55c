package bratenia.ccma.effect;

import bratenia.ccma.common.ComplexArrays;
import bratenia.utils.StringUtils2;
import bratenia.utils.math.DataPoint;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates a sequence of {@link Correction}s applied to a complex data set.<p>
 * 
 * This is an immutable class. A new <em>copy</em> of this EffectHistory can be constructed
 * from each non-private constructor.
 */
public final class EffectHistory implements Iterable<Correction> {
    
    /**
     * Mutable only while a factory method fills it; after that no method changes it.
     */
    private final List<Correction> effects;
    
    /**
     * Constructs an {@link EffectHistory} instance containing the given
     * effects, in order.
     * 
     * @param effects
     */
    public EffectHistory(final Correction... effects) {
        // Null entries are not checked here; a null effect fails later, in apply or equals.
        this.effects = Lists.newArrayList();
        for (Correction e : effects) {
            this.effects.add(e);
        }
    }
    
    
    /**
     * Constructs a defensive copy of the given EffectHistory.
     * 
     * @param history
     */
    public EffectHistory(final EffectHistory history) {
        this.effects = Lists.newArrayList();
        this.effects.addAll(history.effects);
    }
    
    
    /**
     * Returns a new EffectHistory with the Effect appended.
     * 
     * @param history
     * @param effect
     * @return  a new EffectHistory with the Effect appended.
     */
    public static EffectHistory append(final EffectHistory history, final Correction effect) {
        // Effects whose isComplex is true are dropped, so the result can have the same size as
        // history.
        final EffectHistory h = new EffectHistory();
        
        h.effects.addAll(history.effects);
        if (!effect.isComplex()) {
            h.effects.add(effect);
        }
        
        return h;
    }//end append
    
    
    /**
     * Creates a new EffectHistory from a prefix of an existing EffectHistory. The given integer
     * {@code length} determines the number of {@code Correction}s from the original history to 
     * be used in this sequence, starting from index 0.
     * 
     * @param history
     * @param length
     * @return  a new EffectHistory with the prefix of the size given.
     */
    public static EffectHistory prefix(final EffectHistory history, final int length) {
        // length 0 gives an empty history, and history.size() gives a full copy.
        Preconditions.checkArgument(length >= 0);
        Preconditions.checkArgument(length <= history.size());
        
        EffectHistory hist = new EffectHistory();
        
        for (int i = 0; i < length; i++) {
            hist.effects.add(history.effects.get(i));
        }
        
        return hist;
    }//end prefix
    
    
    /**
     * Returns the number of effects present in this effect sequence.
     * 
     * @return the number of effects present in this effect sequence.
     */
    public int size() {
        return this.effects.size();
    }
    
    
    public Correction getEffect(final int index) {
        return effects.get(index);
    }
    
    
    /**
     * Applies this EffectHistory to the given FID data and returns the processed
     * frequency domain intensity data. This is built off of the {@code applyFrom}
     * method, which applies all registered effects starting from an arbitrary index in the
     * current effect history.
     * 
     * @param fid data points to transform to the frequency domain
     * @return the FID intensity values in the frequency domain
     */
    public double[] apply(final DataPoint[] fid) {
        if (fid == null) {
            throw new IllegalArgumentException();
        }
    	
        final double[] spectrum;
        // With no effects, the FID is only Fourier transformed to the real spectrum.
        if (effects.size() == 0) {
            spectrum = ComplexArrays.toReal(fid);
        } else {            
            spectrum = applyFrom(0, fid, null);
        }
        
        return spectrum;
    }
    
    
    /** 
     * From the given EffectHistory, applies all subsequent effects to the supplied
     * spectrum and returns the transformed frequency domain spectral data. The given
     * effect sequence must either be empty, or represent the initial sequence of
     * effects that have been performed of this EffectHistory thus far. 
     * 
     * @param start the EffectHistory representing effects that have been applied up to this point
     * @param spectrum the output from the last transform in this EffectHistory. Must be non-null.
     * @return the fully transformed frequency domain data from this {@code EffectHistory}
     */
    public double[] applyRemaining(final EffectHistory start, final double[] spectrum) {
        if (spectrum == null || start == null) {
            throw new IllegalArgumentException();
        }
        
        // An empty start always passes and means every effect is run on spectrum.
        if (start.size() != 0 && !this.startsWith(start)) {
            throw new IllegalArgumentException("incompatible history");
        }
        
        final int defined = start.size();
        
        final double[] fs;
        // Everything has been applied already, so the same array is returned, not a copy.
        if (defined == this.size()) {
            fs = spectrum;
        } else {
            fs = applyFrom(defined, null, spectrum);
        }
        
        return fs;
    }//end applyRemaining
    
    
    /**
     * Returns true if the corrections stored in the given EffectHistory are 
     * equal to the corrections that are contained in the same order in the
     * start of this EffectHistory.
     * 
     * @param other EffectHistory object to compare against
     * @return true if the corrections stored in the given EffectHistory are 
     * equivalent to the corrections that are contained in the same order in 
     * the start of this EffectHistory.
     */
    public boolean startsWith(EffectHistory other) {
        if (other == null) {
            throw new IllegalArgumentException();
        }
        
        boolean prefix = true;
        
        if (this.size() < other.size()) {
            prefix = false;
        } else {
            // Stops at the first mismatch; an empty other is a prefix of any history.
            for (int i = 0; i < other.size() && prefix; i++) {
                if (!this.getEffect(i).equals(other.getEffect(i))) {
                    prefix = false;
                }
            }
        }
        
        return prefix;
    }//end startsWith
    
    
    /**
     * Returns an immutable copy of the internally maintained list of {@code Correction}
     * elements stored in this EffectHistory.
     * 
     * @return an immutable list of the {@code Correction} elements stored in this EffectHistory.
     */
    public List<Correction> getEffects() {
        return ImmutableList.copyOf(effects);
    }
    
    
    @Override
    public Iterator<Correction> iterator() {
        // Iterates the live list; its remove would change this history.
        return effects.iterator();
    }
    
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof EffectHistory) {
            EffectHistory that = (EffectHistory)other;
            if (that == this) {
                return true;
            } 
            
            boolean eq = true;
            
            if (this.effects.size() != that.effects.size()) {
                eq = false;
            }
            
            if (eq) {
                for (int i = 0; i < this.effects.size() && eq; i++) {
                    if (!this.effects.get(i).equals(that.effects.get(i))) {
                        eq = false;
                    }
                }
            }
            
            return eq;
        } else {
            return false;
        }
    }//end equals
    
    
    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < this.effects.size(); i++) {
            h += this.effects.get(i).hashCode();
        }
        return h;
    }
    
    
    @Override
    public String toString() {
        return StringUtils2.format("EffectHistory (%d elements)", new Object[]{Integer.valueOf(effects.size())});
    }
    
    
    /**
     * Applies the transformations contained in this EffectHistory from the {@code index}-th
     * transformation forward.
     * 
     * @param index to begin application of effects
     * @param fid input FID data to transform if the given spectral data is null
     * @param spectrum output data to be transformed if the given fid data is null. 
     * Must be supplied as frequency domain intensity points.
     * 
     * @return the spectral data transformed using all effects contained within
     * this {@code EffectHistory} after and including the specified index.
     */
    private double[] applyFrom(final int index, final DataPoint[] fid, final double[] spectrum) {        
        // Exactly one of fid and spectrum should be non-null; the loop asserts this on every step.
        if (fid == null && spectrum == null) {
            throw new IllegalArgumentException();
        }
        
        // Callers must not pass an empty history, since there would be no last effect.
        if (index < 0 || index >= effects.size()) {
            throw new IllegalArgumentException("bad effect index " + index);
        }
    	
        double[] fs = spectrum;
    	DataPoint[] fd = fid;
        
        // Stops before the last effect, which is handled below so the result is always real
        // spectrum data.
        for (int i = index; i < effects.size() - 1; i++) {
            assert fd == null || fs == null;
            assert fd != null || fs != null;
            
            final Correction eff = effects.get(i);
            final Correction.Domain t = eff.domain();
            
            if (fd != null) {           // input is complex data
                if (t == Correction.Domain.TIME) { 
                    // in-place is allowed only once fd no longer refers to the caller's array; (fd
                    // != fid) is false on the first step, which protects the input.
                    fd = eff.correctComplex(fd, (fd != fid));
                    assert fs == null;
                } else if (t == Correction.Domain.FREQ) { 
                    fs = eff.correctReal(fd, (fd != fid));
                    fd = null;
                } else {
                    throw new RuntimeException("Unrecognized output domain!");
                }
            } else {                    // input is in freq domain
                assert fs != null;
                
                if (t == Correction.Domain.TIME) {
                    // Same rule for spectrum: the caller's array is never changed in place.
                    fd = eff.correctToComplex(fs, (fs != spectrum));
                    fs = null;
                } else if (t == Correction.Domain.FREQ) {
                    fs = eff.correct(fs, (fs != spectrum));
                } else {
                    throw new RuntimeException("Unrecognized output domain!");
                }
            }
        }
        
        final Correction last = effects.get(effects.size() - 1);
        final double[] data;
        
        if (fs != null) {
            data = last.correct(fs, (fs != spectrum));
        } else {
            assert fd != null;
            data = last.correctReal(fd, (fd != fid));
        }
        
        fd = null;
        fs = null;
        
        return data;
    }//end applyFrom
    

    /** Same as {@link #getEffect(int)}. */
    public Correction get(final int index)
    {
        return getEffect(index);
    }
}
