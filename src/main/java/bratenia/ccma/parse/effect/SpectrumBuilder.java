/*
 * Accumulates one spectrum's metadata, calibration reference, correction history and encoded FID
 * from parsed text, then assembles a Spectrum. Each setter parses its string and, on bad input,
 * stores a field-specific sentinel instead of throwing. A sentinel is a negative number, null, or
 * a shared default object. validate later tests those sentinels, the nested RefCsiBuilder and
 * every effect builder, logging one line per problem. buildSpectrum runs validate and then either
 * returns null or copies everything into a new SpectralAxis, converting the effect builders into
 * corrections in the order they were added.
 */
package bratenia.ccma.parse.effect;

import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.Fid;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.common.ComplexArrays;
import bratenia.utils.log.Log;
import bratenia.utils.math.DataPoint;

import com.google.common.collect.Lists;

import net.iharder.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

public final class SpectrumBuilder {
    private static final String MISSING_COMMENT = null;

    private static final String MISSING_PULSE_SEQUENCE = null;

    private static final Concentration MISSING_CONCENTRATION = null;

    private static final Boolean MISSING_BOOLEAN = null;

    /**
     * One empty builder shared as the marker for "no reference set". Its fields are never set
     * here, so validate fails through csi.isValid until setCSI replaces it.
     */
    private static final RefCsiBuilder DEFAULT_REF_CSI = new RefCsiBuilder();

    /**
     * A one-point FID used only as an identity marker for "no FID decoded". validate compares by
     * reference, so a decoded one-point FID is still accepted.
     */
    private static final Fid DEFAULT_FID = Fid.ofLength(1);

    // A valid pH cannot be null.
    private static final PH DEFAULT_PH = PH.DEFAULT;

    /**
     * Starts empty so that input without a comment is still valid; only an explicit null from
     * setComment fails validate.
     */
    private String comment = "";

    private int freqDomainSize = -1;

    /**
     * Like the comment, this is valid by default and rejected only when set to null.
     */
    private String pulseSequence = "";

    /**
     * validate rejects only -1, which setNumberOfTransients stores for unparsable, zero or
     * negative counts.
     */
    private int numberOfTransients = -5001;

    /**
     * validate rejects only -10000, the value setTempKelvin stores for negative or unparsable
     * input, so 0 K is accepted.
     */
    private double tempKelvin = -5003;

    private double firstDelayS = -5004;

    private double spectralWidthHz = -1;

    private double magnetFreqMHz = -1;

    /**
     * setAcquisitionDate stores -1 for negative or unparsable input; validate does not check this
     * field.
     */
    private long acquisitionDate = -5005;

    /**
     * Starts at -1, the value validate rejects, so a conversion date must be set to a non-negative
     * long.
     */
    private long conversionDate = -1;

    /**
     * Starts valid; only a failed setPh makes it null.
     */
    private PH ph = DEFAULT_PH;

    /**
     * Defaults to 0.5. setPhUncertainty accepts any parsed number, and only unparsable text gives
     * -10, which validate rejects.
     */
    private double phUncertainty = 0.5;

    private RefCsiBuilder csi = DEFAULT_REF_CSI;

    /**
     * Starts as false, so the flag is optional. A setCSIPreserveArea call with anything other than
     * true or false sets it to null, which validate rejects.
     */
    private Boolean csiPreserveArea = false;

    /**
     * Insertion order is kept and becomes the order of corrections in the EffectHistory.
     */
    private List effects = Lists.newLinkedList();

    private Fid fid = DEFAULT_FID;

    /**
     * These three fields start at the same sentinels their setters use for bad input, so values
     * that were never set fail validate.
     */
    private double csiLocationPts = -100.0;

    private double csiHeightPts = -101.0;

    private double csiWidthPts = -102.0;

    /**
     * Starts missing, so setCSIConcMM must succeed before the spectrum can be built.
     */
    private Concentration csiConc = MISSING_CONCENTRATION;

    /**
     * Every check runs even after a failure, so the log names every bad field. isValid only ever
     * turns false and is never set back to true.
     */
    private boolean validate() {
        boolean isValid = true;
        if (this.comment == MISSING_COMMENT) {
            Log.log(" * bad comment");
            isValid = false;
        }
        if (this.freqDomainSize == -1) {
            Log.log(" * bad freq domain size");
            isValid = false;
        }
        if (this.pulseSequence == MISSING_PULSE_SEQUENCE) {
            Log.log(" * bad pulse sequence");
            isValid = false;
        }
        /* allow anything except -1 */
        if (this.numberOfTransients == -1) {
            Log.log(" * bad number of transients");
            isValid = false;
        }
        /* allow anything but -10000 */
        if (this.tempKelvin == -10000) {
            Log.log(" * bad temperature");
            isValid = false;
        }
        /* allow anything except -1 */
        if (this.firstDelayS == -1) {
            Log.log(" * bad first delay");
            isValid = false;
        }
        /* allow anything except -1 */
        if (this.spectralWidthHz == -1) {
            Log.log(" * bad spectral width");
            isValid = false;
        }
        /* allow anything except -1 */
        if (this.magnetFreqMHz == -1) {
            Log.log(" * bad magnet frequency");
            isValid = false;
        }
        /* do not allow -1 */
        if (this.conversionDate == -1) {
            Log.log(" * bad creation date");
            isValid = false;
        }
        /* Only mark pH as bad if it's not present */
        if (this.ph == null) {
            Log.log(" * bad ph");
            isValid = false;
        }
        if (this.phUncertainty == -10) {
            Log.log(" * bad ph uncertainty");
            isValid = false;
        }
        // RefCsiBuilder.isValid logs its own reasons, so no line is added here.
        if (!this.csi.isValid()) {
            isValid = false;
        }
        if (this.csiLocationPts == -100) {
            Log.log(" * bad csi location");
            isValid = false;
        }
        if (this.csiHeightPts == -101) {
            Log.log(" * bad csi height");
            isValid = false;
        }
        if (this.csiWidthPts == -102) {
            Log.log(" * bad csi width");
            isValid = false;
        }
        if (this.csiConc == MISSING_CONCENTRATION) {
            Log.log(" * bad csi concentration");
            isValid = false;
        }
        if (this.csiPreserveArea == MISSING_BOOLEAN) {
            Log.log(" * bad csi preserve area");
            isValid = false;
        }
        if (this.effects == null) {
            Log.log(" * bad effect history");
            isValid = false;
        } else {
            for (final Iterator iterator = this.effects.iterator(); iterator.hasNext();) {
                // Using &= still calls isValid on each remaining builder after one fails, so every
                // builder logs its problems.
                isValid &= ((EffectBuilder) iterator.next()).isValid();
            }
        }

        if (this.fid == DEFAULT_FID) {
            Log.log(" * bad fid");
            isValid = false;
        }

        return isValid;
    }

    public final void setComment(String comment) {
        // don't need to validate: any string will do for the comment
        this.comment = comment;
    }

    /**
     * Zero, negative and unparsable sizes all become -1, the value validate rejects.
     */
    public final void setFreqDomainSize(String freqDomainSize) {
        try {
            this.freqDomainSize = Integer.parseInt(freqDomainSize);
            if (this.freqDomainSize <= 0) {
                this.freqDomainSize = -1;
            }
        } catch (NumberFormatException nex) {
            this.freqDomainSize = -1;
        }
    }

    /**
     * Zero, negative and unparsable widths all become -1. A valid width is later read from the
     * spectrum by effects such as BroadeningBuilder's.
     */
    public final void setSpectralWidthHz(String spectralWidthHz) {
        try {
            this.spectralWidthHz = Double.parseDouble(spectralWidthHz);
            if (this.spectralWidthHz <= 0) {
                this.spectralWidthHz = -1;
            }
        } catch (NumberFormatException nex) {
            this.spectralWidthHz = -1;
        }
    }

    /**
     * Same mapping as the spectral width: anything that is not a positive number becomes -1.
     */
    public final void setMagnetFreqMHz(String magnetFreqMHz) {
        try {
            this.magnetFreqMHz = Double.parseDouble(magnetFreqMHz);
            if (this.magnetFreqMHz <= 0) {
                this.magnetFreqMHz = -1;
            }
        } catch (NumberFormatException nex) {
            this.magnetFreqMHz = -1;
        }
    }

    public final void setPulseSequence(String pulseSequence) {
        // allow any string
        this.pulseSequence = pulseSequence;
    }

    public final void setNumberOfTransients(String numberOfTransients) {
        // valid if > 0
        try {
            this.numberOfTransients = Integer.parseInt(numberOfTransients);
            if (this.numberOfTransients <= 0) {
                this.numberOfTransients = -1;
            }
        } catch (NumberFormatException nex) {
            this.numberOfTransients = -1;
        }
    }

    public final void setTempKelvin(String tempKelvin) {
        // valid if >= zero
        try {
            this.tempKelvin = Double.parseDouble(tempKelvin);
            if (this.tempKelvin < 0) {
                this.tempKelvin = -10000;
            }
        } catch (NumberFormatException nex) {
            this.tempKelvin = -10000;
        }
    }

    public final void setFirstDelayS(String firstDelayS) {
        // valid if > zero
        try {
            this.firstDelayS = Double.parseDouble(firstDelayS);
            if (this.firstDelayS <= 0) {
                this.firstDelayS = -1;
            }
        } catch (NumberFormatException nex) {
            this.firstDelayS = -1;
        }
    }

    public final void setAcquisitionDate(String acquisitionDate) {
        // valid if >= zero
        try {
            this.acquisitionDate = Long.parseLong(acquisitionDate);
            if (this.acquisitionDate < 0) {
                this.acquisitionDate = -1;
            }
        } catch (NumberFormatException nex) {
            this.acquisitionDate = -1;
        }
    }

    /**
     * Same mapping as setAcquisitionDate, but for this field -1 is the value validate rejects.
     */
    public final void setConversionDate(String conversionDate) {
        try {
            this.conversionDate = Long.parseLong(conversionDate);
            if (this.conversionDate < 0) {
                this.conversionDate = -1;
            }
        } catch (NumberFormatException nex) {
            this.conversionDate = -1;
        }
    }

    public final void setPh(String ph) {
        // should be valid if a number
        try {
            // A NumberFormatException from PH.parse sets the pH to null, which validate rejects.
            this.ph = PH.parse(ph);
        } catch (NumberFormatException nex) {
            this.ph = null;
        }
    }

    public final void setPhUncertainty(String phUncertainty) {
        try {
            this.phUncertainty = Double.parseDouble(phUncertainty);
        } catch (NumberFormatException nex) {
            this.phUncertainty = -10;
        }
    }

    /**
     * Any finite value is accepted, including zero and negatives; "-3.5", for example, is kept.
     * NaN, infinities and unparsable text fall back to -100, and a parsed -100 collides with that
     * sentinel and is rejected as well.
     */
    public final void setCSILocationPts(String loc) {
        try {
            this.csiLocationPts = Double.parseDouble(loc);
            if (Double.isInfinite(this.csiLocationPts) || Double.isNaN(this.csiLocationPts)) {
                this.csiLocationPts = -100.0; // invalid CSI location
            }
        } catch (NumberFormatException nex) {
            this.csiLocationPts = -100.0; // invalid CSI location
        }
    }

    /**
     * Zero and negative heights share the -101 sentinel with unparsable text; the width setter
     * below does the same with -102.
     */
    public final void setCSIHeightPts(String height) {
        try {
            this.csiHeightPts = Double.parseDouble(height);
            if (this.csiHeightPts <= 0) {
                this.csiHeightPts = -101.0; // invalid CSI height
            }
        } catch (NumberFormatException nex) {
            this.csiHeightPts = -101.0; // invalid CSI height
        }
    }

    public final void setCSIWidthPts(String width) {
        try {
            this.csiWidthPts = Double.parseDouble(width);
            if (this.csiWidthPts <= 0) {
                this.csiWidthPts = -102.0; // invalid CSI width
            }
        } catch (NumberFormatException nex) {
            this.csiWidthPts = -102.0; // invalid CSI width
        }
    }

    /**
     * A non-finite parsed value such as "NaN" is treated as missing, just like unparsable text.
     */
    public final void setCSIConcMM(String conc) {
        try {
            this.csiConc = Concentration.of(Double.parseDouble(conc));
            if (this.csiConc.isInfinite() || this.csiConc.isNaN()) {
                this.csiConc = MISSING_CONCENTRATION;
            }
        } catch (NumberFormatException nex) {
            this.csiConc = MISSING_CONCENTRATION;
        }
    }

    /**
     * Matching trims the text and ignores case, so " TRUE " gives true. A null argument or any
     * other word leaves the flag null.
     */
    public final void setCSIPreserveArea(String preserveArea) {
        if (preserveArea == null) {
            preserveArea = "";
        }
        final String s = preserveArea.trim().toLowerCase();
        if ("false".equals(s)) {
            this.csiPreserveArea = Boolean.FALSE;
        } else if ("true".equals(s)) {
            this.csiPreserveArea = Boolean.TRUE;
        } else {
            this.csiPreserveArea = MISSING_BOOLEAN;
        }
    }

    /**
     * The argument must not be null, since validate calls isValid on it.
     */
    public final void setCSI(RefCsiBuilder csi) {
        this.csi = csi;
    }

    /**
     * A null effect discards the whole list. That marks the history as bad, so validate fails and
     * buildSpectrum returns null.
     */
    public final void addEffect(EffectBuilder effect) {
        if (effect != null) {
            this.effects.add(effect);
        } else {
            this.effects = null;
        }
    }

    /**
     * The text is turned into UTF-8 bytes, Base64-decoded while streaming, and read into data
     * points by ComplexArrays.read. A null result or any IOException leaves the default FID, which
     * validate rejects.
     */
    public final void setReadOnlyFID(String encodedFid) {
        try (InputStream byteArrayInputStream = new ByteArrayInputStream(encodedFid.getBytes(StandardCharsets.UTF_8.name()));
                Base64.InputStream iis = new Base64.InputStream(byteArrayInputStream);) {
            final DataPoint[] data = ComplexArrays.read(iis);
            if (data == null) {
                this.fid = DEFAULT_FID;
            } else {
                this.fid = Fid.fromData(data);
            }
        } catch (IOException iox) {
            this.fid = DEFAULT_FID;
        }
    }

    /* package */Spectrum buildSpectrum() {
        // Allocated before validation and discarded when validation fails.
        Spectrum spectrum = new SpectralAxis();

        // On invalid data the method returns null instead of a partly filled spectrum.
        if (!validate()) {
            Log.log("ERROR: invalid spectrum data");
            spectrum = null;
        } else {
            spectrum.setComment(this.comment);
            spectrum.setFreqDomainSize(this.freqDomainSize);
            spectrum.setSpectralWidth(this.spectralWidthHz);
            spectrum.setMagnetFreq(this.magnetFreqMHz);
            spectrum.setAcquisitionDate(this.acquisitionDate);
            spectrum.setConversionDate(this.conversionDate);
            spectrum.setPh(this.ph);
            spectrum.setPhUncertainty(this.phUncertainty);
            spectrum.setPulseSequence(this.pulseSequence);
            spectrum.setNumTransients(this.numberOfTransients);
            spectrum.setTemperature(this.tempKelvin);
            spectrum.setFirstDelay(this.firstDelayS);
            // csi.toCsi asserts validity, which validate has already established.
            spectrum.setCalibPeak(new CalibrationEditor(this.csi.toCsi(), this.csiConc, this.csiLocationPts, this.csiWidthPts, this.csiHeightPts,
                    this.csiPreserveArea.booleanValue()));

            // Each effect builder receives the spectrum only after all its fields are set above.
            // BroadeningBuilder, for example, reads the spectral width from it, so these
            // conversions must stay after the setters.
            List correctionList = Lists.newArrayList();
            for (final Iterator iterator = this.effects.iterator(); iterator.hasNext();) {
                correctionList.add(((EffectBuilder) iterator.next()).toEffect(spectrum));
            }
            // toArray with a presized array yields a Correction[] in the same order as the effect
            // list.
            spectrum.setEffectHistory(new EffectHistory((Correction[]) correctionList.toArray(new Correction[correctionList.size()])));
            spectrum.setReadOnlyFid(this.fid);
        }
        return spectrum;
    }
}
