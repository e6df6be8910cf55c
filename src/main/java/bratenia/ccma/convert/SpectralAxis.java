package bratenia.ccma.convert;

import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.common.LineShape;
import bratenia.ccma.common.RatioFormulas;
import bratenia.utils.math.ArrayStats;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.IntRange;
import bratenia.utils.range.Range;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.utils.math.DataPoint;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.EffectHistory;

import com.google.common.base.Preconditions;

/**
 * Contains the data for an axis (spectrum) and
 * can convert values between PPM, Hz and Pts, and between
 * Pts, NI and SI intensities.
 *
 * Note that the conversion methods appear in parallel pairs.
 * In any pair, both methods just reverse the calculation done
 * by the other. The point of the pairs is simply convenience.
 */
public class SpectralAxis extends DataSpectrum {
    /**
     * The range used to clamp fractions of the width.
     */
    static private final Range UNIT_RANGE = new Range(0.0, 1.0);

    /** The default range to use for new spectra */
    private static final Range DEFAULT_RANGE = new Range(13.05, -1.95);

    /** The intensity range given to new spectra */
    private static final Range FULL_RANGE = new Range(0.0, 1000.0);

    /** The cached value of the origin PPM for use when the calibration peak, 
     * ph, spectral width, magnetic field & domain size have not changed
     */
    private Double cachedOriginPpm;
   
    /** Cached Hz width for use when calibration peak has not changed  */
    private Double cachedHzWidth;
    
    /** Cached SI width for use when calibration peak has not changed  */
    private Double cachedSiWidth;
    

    /** constructor */
    public SpectralAxis() {
    }

    /**
     * Create a copy of the provided axis.
     *
     * @param projection    The axis from which to obtain data
     */
    public SpectralAxis(final Spectrum projection) {
        super(projection);
    }

    /**
     * Creates a new SpectralAxis with the default range.
     *
     * @param magnetFreq The frequency (in MHz) to base magnet conversions on.
     *
     * @return The newly-created SpectralAxis.
     */
    public static final SpectralAxis createDefault(final double magnetFreq) {
        return create(magnetFreq, DEFAULT_RANGE);
    }

    /**
     * Creates a new SpectralAxis with the given range.
     *
     * @param magnetFreq The frequency (in MHz) to base magnet conversions on.
     * @param range      The range of the axis to create.
     *
     * @return The newly-created SpectralAxis.
     */
    public static final SpectralAxis create(final double magnetFreq, final Range range) {
        // The conversion ultimately depends on the magnetic field.
        final double freqHz = AppDefaults.MAGNET_FREQUENCY.validate(magnetFreq);

        // The range must be valid. Otherwise, just do the default range.
        final Range vRange = AppDefaults.PPM_RANGE.sanitize(range);
        // A range counts as usable only if it spans 0 PPM and is at least 1 PPM wide; anything
        // else falls back to DEFAULT_RANGE, so a sanitized but narrow or off-zero range is
        // silently replaced.
        final boolean doDefaultRange = vRange.contains(0.0) && (vRange.getWidth() >= 1.0);
        final Range fRange = doDefaultRange ? vRange : DEFAULT_RANGE;


        final double ppmWidth = fRange.getWidth();
        final double spectralWidth = freqHz * ppmWidth;

        // The number of FID points, from the PPM width, kept within the allowed range.
        final IntRange allowedRange = new IntRange(65536, 2097152);
        // About 2000 points per PPM, rounded up to a power of two and clamped to [65536, 2097152].
        // Example: the default 15 PPM width gives 30000, next power of two 32768, clamped up to
        // 65536.
        final long approxHzPts = (long) (2000L * ppmWidth);
        final int freqPts = allowedRange.clamp(ArrayStats.nextPowerOfTwo(approxHzPts));

        final SpectralAxis projection = new SpectralAxis();
        final double[] data = new double[freqPts];
        for (int i = 0; i < freqPts; ++i) {
            data[i] = 0.0;
        }
        projection.setFreqData(data);
        projection.setIntensityRange( FULL_RANGE);

        // empty FIDs to keep things pinned down to zero.
        projection.setConversionDate(System.currentTimeMillis());
        // Domain size is set before the FID and calibration peak so that cache invalidation and
        // later conversions see the final size.
        projection.setFreqDomainSize(freqPts);
        projection.setReadOnlyFid(Fid.empty(freqPts));
        projection.setPh(PH.DEFAULT);
        projection.setSpectralWidth(spectralWidth);
        projection.setMagnetFreq(freqHz);


        final double minX = FULL_RANGE.getMax() / 10;
        final double calibPointPpm = 0.5;
        final double calibPointShiftPpm = (freqHz / 600);

        final Concentration calibPpmAbove = Concentration.of(calibPointPpm);
        // The noise ceiling is capped at 50 and shrinks as the field grows, since
        // calibPointShiftPpm scales with freqHz / 600.
        final double maxNoise = Math.min(50.0, 1 / calibPointShiftPpm);

        // (N0 / W)   where N0 = freqPts     W = spectralWidth
        final double minApex = maxNoise * freqPts / spectralWidth;
        // Places the calibration peak at the point where 0 PPM falls, measured from the high-PPM
        // end. Example: range 13.05 to -1.95 gives 65536 * 13.05 / 15 = 57016.32 points.
        final double calibPeakPos = ((double) freqPts) * (fRange.getMax() / fRange.getWidth());

        // Setting the calibration peak clears every cache, so it must come after the domain size,
        // width, field and pH are set, or cached values would reflect a partial setup.
        projection.setCalibPeak(
                    new CalibrationEditor(CsiReferenceTypes.DEFAULT, calibPpmAbove, calibPeakPos, minApex, minX * calibPointShiftPpm, false));

        // Set frozen flag.
        projection.frozen = true;
        return projection;
    }

    /** How the axis is shown: its zoom scale, 1 showing the whole axis. Immutable. */
    public static final class View {
        public static final View DEFAULT = new View(1.0);
        private final double scale;

        private View(final double scale) {
            this.scale = scale;
        }

        public double getScale() {
            return scale;
        }

        public View withScale(final double newScale) {
            return new View(newScale);
        }
    }

    private volatile View view = View.DEFAULT;

    public View getView() {
        return view;
    }

    public void setView(final View newView) {
        view = Preconditions.checkNotNull(newView);
    }

    /** The axis the view scale refers to: this one, whose length is its point count. */
    public SpectralAxis getAxis() {
        return this;
    }

    public final boolean isFrozen() {
        return frozen;
    }

    private boolean frozen = false;

    public final double ptsToPpm(final double pts) {
        synchronized (this) {
            // Points run opposite to PPM: a larger PPM gives a smaller point index, offset by the
            // cached origin.
            return (getOriginPpm() - pts) / pointsPerPpm();
        }
    }

    public final double ptsToHz(final double pts) {
        synchronized (this) {
            return (getOriginPpm() - pts) / pointsPerHz();
        }
    }

    public final double ppmToPts(final double ppm) {
        synchronized (this) {
            // Inverse of ptsToPpm; both rely on the same cached origin, so they stay consistent
            // only while the caches are cleared on every relevant setter.
            return getOriginPpm() - (ppm * pointsPerPpm());
        }
    }

    public final double hzToPts(final double hz) {
        synchronized (this) {
            return getOriginPpm() - (hz * pointsPerHz());
        }
    }

    public final double hzToPpm(final double hz) {
        synchronized (this) {
            // Hz and PPM relate only through the magnet frequency; the origin plays no part, so
            // this is a pure scale.
            return hz / getMagnetFreq();
        }
    }

    public final double ppmToHz(final double ppm) {
        synchronized (this) {
            return ppm * getMagnetFreq();
        }
    }

    public final double ptsToNi(final double pts) {
        synchronized (this) {
            // NI divides by the largest intensity; for an all-negative range the magnitude of the
            // minimum is used instead, and a zero maximum becomes 1 to avoid dividing by zero.
            double maxPt = getIntensityRange().getMax();
            if (maxPt < 0.0) {
                maxPt = Math.abs(getIntensityRange().getMin().doubleValue());
            }
            if (maxPt == 0.0) {
                maxPt = 1.0;
            }
            return (pts / maxPt);
        }
    }

    public final double ptsToSi(final double points) {
        synchronized (this) {
            final double siWidth = getSiWidth();
            assert (siWidth > 0.0);
            // A non-positive SI width returns 0 rather than dividing, when assertions are
            // disabled.
            return (siWidth > 0.0 ? (points / siWidth) : 0.0);
        }
    }

    public final double niToPts(final double ni) {
        synchronized (this) {
            // Must mirror the scale rule in ptsToNi and ptsPerNi exactly, or NI round trips drift.
            double maxPt = getIntensityRange().getMax();
            if (maxPt < 0.0) {
                maxPt = Math.abs(getIntensityRange().getMin().doubleValue());
            }
            if (maxPt == 0.0) {
                maxPt = 1.0;
            }
            return (ni * maxPt);
        }
    }

    public final double niToSi(final double ni) {
        synchronized (this) {
            return ptsToSi(niToPts(ni));
        }
    }

    public final double siToPts(final double si) {
        synchronized (this) {
            final double siWidth = getSiWidth();
            assert (siWidth > 0.0);
            return (siWidth > 0.0 ? (si * siWidth) : 0.0);
        }
    }

    public final double siToNi(final double si) {
        synchronized (this) {
            final double pts = siToPts(si);
            return ptsToNi(pts);
        }
    }

    /** Points per Hz: domain size over spectral width. */
    public final double pointsPerHz() {
        synchronized (this) {
            return getFreqDomainSize() / getSpectralWidth();
        }
    }

    /** Points per PPM. */
    public final double pointsPerPpm() {
        synchronized (this) {
            // Example: 65536 points over 9000 Hz at 600 MHz gives about 7.28 points per Hz and
            // about 4369 points per PPM.
            return pointsPerHz() * getMagnetFreq();
        }
    }

    /** Points per SI unit of height, the step from a peak's SI height to its height in points. */
    public final double getSizeSw() {
        return ptsPerSi();
    }

    /** Points per standard width, the step from a peak's width (sw) to its width in points. */
    public final double getSizePpsw() {
        return getHzWidth();
    }

    /** Points per standard width, the factor that turns a peak width (sw) into the alpha of a line shape in points. */
    public final double getAlphaNorm() {
        return getHzWidth();
    }

    /** Whether this axis was built from a magnet frequency alone (see {@link #create}) rather than from data. */
    public final boolean isSynthetic() {
        return frozen;
    }

    /** PPM per Hz. */
    public final double ppmPerHz() {
        synchronized (this) {
            // Reduces to 1 / magnet frequency, since pointsPerPpm is pointsPerHz times the field.
            return pointsPerHz() / pointsPerPpm();
        }
    }

    /** Points per NI unit. */
    public final double ptsPerNi() {
        synchronized (this) {
            double maxPt = getIntensityRange().getMax();
            if (maxPt < 0.0) {
                maxPt = Math.abs(getIntensityRange().getMin().doubleValue());
            }
            if (maxPt == 0.0) {
                maxPt = 1.0;
            }
            return maxPt;
        }
    }

    /** Points per SI unit. */
    public final double ptsPerSi() {
        synchronized (this) {
            return getSiWidth();
        }
    }

    /** SI units per NI unit. */
    public final double siPerNi() {
        synchronized (this) {
            return ptsPerNi() / ptsPerSi();
        }
    }

    /**
     * Converts a position between units.
     */
    public final double convertUnit(final Unit from, final Unit to, final double value) {
        synchronized (this) {
            // Any pair not handled below throws IllegalStateException, which covers unit values
            // added later.
            Preconditions.checkNotNull(to);
            Preconditions.checkNotNull(from);
            if (from == Unit.PPM) {
                if (to == Unit.PPM) {
                    return value;
                } else if (to == Unit.HZ) {
                    return ppmToHz(value);
                } else if (to == Unit.PTS) {
                    return ppmToPts(value);
                }
            } else if (from == Unit.HZ) {
                if (to == Unit.PPM) {
                    return hzToPpm(value);
                } else if (to == Unit.HZ) {
                    return value;
                } else if (to == Unit.PTS) {
                    return hzToPts(value);
                }
            } else if (from == Unit.PTS) {
                if (to == Unit.PPM) {
                    return ptsToPpm(value);
                } else if (to == Unit.HZ) {
                    return ptsToHz(value);
                } else if (to == Unit.PTS) {
                    return value;
                }
            }
            throw new IllegalStateException();
        }
    }

    /**
     * Converts an intensity between y scales.
     */
    public final double convertYScale(final YScale from, final YScale to, final double value) {
        synchronized (this) {
            Preconditions.checkNotNull(to);
            Preconditions.checkNotNull(from);
            if (from == YScale.PTS) {
                if (to == YScale.PTS) {
                    return value;
                } else if (to == YScale.NI) {
                    return ptsToNi(value);
                } else if (to == YScale.SI) {
                    return ptsToSi(value);
                }
            } else if (from == YScale.NI) {
                if (to == YScale.NI) {
                    return value;
                } else if (to == YScale.PTS) {
                    return niToPts(value);
                } else if (to == YScale.SI) {
                    return niToSi(value);
                }
            } else if (from == YScale.SI) {
                if (to == YScale.SI) {
                    return value;
                } else if (to == YScale.PTS) {
                    return siToPts(value);
                } else if (to == YScale.NI) {
                    return siToNi(value);
                }
            }
            throw new IllegalStateException();
        }
    }

    /**
     * Converts both ends of the given bounds between units.
     */
    public final Range convertUnitRange(final Unit from, final Unit to, final Bounds2 bounds) {
        synchronized (this) {
            Preconditions.checkNotNull(from);
            Preconditions.checkNotNull(to);
            Preconditions.checkNotNull(bounds);
            final double start = bounds.getStart().doubleValue();
            final double end = bounds.getEnd().doubleValue();
            return new Range(convertUnit(from, to, start), convertUnit(from, to, end));
        }
    }

    /**
     * Converts a position in the given unit of another axis to the same unit of this axis, via PPM.
     */
    public final double convertUnitFromAxis(final Unit unit, final SpectralAxis other, final double value) {
        synchronized (this) {
            // Goes through PPM because PPM is the shared scale between axes with different
            // origins, fields or sizes.
            return convertUnit(Unit.PPM, unit, other.convertUnit(unit, Unit.PPM, value));
        }
    }

    /**
     * Converts an intensity in the given y scale of another axis to the same y scale of this axis, via SI.
     */
    public final double convertYScaleFromAxis(final YScale scale, final SpectralAxis other, final double value) {
        synchronized (this) {
            // Goes through SI, the intensity scale shared between axes; PTS and NI depend on each
            // axis's own data.
            return convertYScale(YScale.SI, scale, other.convertYScale(scale, YScale.SI, value));
        }
    }

    /** Same as {@link #convertUnit(Unit, Unit, double)}. */
    public final double convertAxisUnit(final Unit from, final Unit to, final double value) {
        return convertUnit(from, to, value);
    }

    /** Same as {@link #convertUnitWidth(Unit, Unit, double)}. */
    public final double convertAxisDelta(final Unit from, final Unit to, final double value) {
        return convertUnitWidth(from, to, value);
    }

    /**
     * Converts a width (a distance, not a position) between units.
     */
    public final double convertUnitWidth(final Unit from, final Unit to, final double value) {
        synchronized (this) {
            Preconditions.checkNotNull(to);
            Preconditions.checkNotNull(from);
            if (from == Unit.PPM) {
                if (to == Unit.PPM) {
                    return value;
                } else if (to == Unit.HZ) {
                    // Widths skip the origin offset that positions use, so only the scale factors
                    // apply.
                    return value / ppmPerHz();
                } else if (to == Unit.PTS) {
                    return value * pointsPerPpm();
                }
            } else if (from == Unit.HZ) {
                if (to == Unit.PPM) {
                    return value * ppmPerHz();
                } else if (to == Unit.HZ) {
                    return value;
                } else if (to == Unit.PTS) {
                    return value * pointsPerHz();
                }
            } else if (from == Unit.PTS) {
                if (to == Unit.PPM) {
                    return value / pointsPerPpm();
                } else if (to == Unit.HZ) {
                    return value / pointsPerHz();
                } else if (to == Unit.PTS) {
                    return value;
                }
            }
            throw new IllegalStateException();
        }
    }

    /**
     * Converts an intensity difference between y scales.
     */
    public final double convertYScaleWidth(final YScale from, final YScale to, final double value) {
        synchronized (this) {
            Preconditions.checkNotNull(to);
            Preconditions.checkNotNull(from);
            if (from == YScale.PTS) {
                if (to == YScale.PTS) {
                    return value;
                } else if (to == YScale.NI) {
                    return value / ptsPerNi();
                } else if (to == YScale.SI) {
                    // A width in PTS divided by points per SI; unlike ptsToSi there is no guard
                    // for a zero SI width here.
                    return value / ptsPerSi();
                }
            } else if (from == YScale.NI) {
                if (to == YScale.NI) {
                    return value;
                } else if (to == YScale.PTS) {
                    return value * ptsPerNi();
                } else if (to == YScale.SI) {
                    return value * siPerNi();
                }
            } else if (from == YScale.SI) {
                if (to == YScale.SI) {
                    return value;
                } else if (to == YScale.PTS) {
                    return value * ptsPerSi();
                } else if (to == YScale.NI) {
                    return value / siPerNi();
                }
            }
            throw new IllegalStateException();
        }
    }

    /** @return the point indices the axis spans; same as {@link #getFreqIndexRange()} */
    public final IntRange getRange() {
        return getFreqIndexRange();
    }

    /** Same as {@link #getFreqIndexRange()}. */
    public IntRange getPointRange() {
        return getFreqIndexRange();
    }

    /**
     * Return the value from 0 to 1 corresponding to the given position.
     */
    public final double fractionOfWidth(final double ppm) {
        synchronized (this) {
            // Widened to double so the division below is not integer division.
            final double w = getFreqDomainSize();  // cast (double)
            final double ptDiff = ppmToPts(ppm);
            final double frac = ptDiff / w;
            // Positions outside the spectrum clamp to 0 or 1 rather than returning values beyond
            // the ends.
            return UNIT_RANGE.clamp(frac);
        }
    }

    public final double getOriginPpm() {
        synchronized (this) {
            // assumes the calibration peak & phase will not change.
            if (cachedOriginPpm == null) {
                final CalibrationEditor calibEd = getCalibPeak();
                final double calibPf = calibEd.getPosition();
                // The reference shift depends on pH, which is why setPh also clears this cache.
                final double calPf = getCalibPeak().getReference().chemicalShift(getPh());
                cachedOriginPpm = RatioFormulas.scaleValue(calPf, calibPf, getFreqDomainSize(),
                                                                   getSpectralWidth(), getMagnetFreq());
            }
            return cachedOriginPpm;
        }
    }

    public final double getHzWidth() {
        synchronized (this) {
            // assumes the calibration peak will not change.
            if (cachedHzWidth == null) {
                // Depends on calibration peak, pH and field; setPh, setCalibPeak and
                // setMagnetFreq clear it.
                cachedHzWidth = pointsPerHz() * RatioFormulas.hzWidthForConc(getCalibPeak().getReference(),
                                                             getCalibPeak().getConcentration(), getPh(), getMagnetFreq());
                assert (cachedHzWidth > 0.0);
            }
            return cachedHzWidth;
        }
    }

       public final double getSiWidth() {
           synchronized (this) {
               // assumes the calibration peak will not change.
               if (cachedSiWidth == null) {
                   final CalibrationEditor calibEd = getCalibPeak();
                   // Depends on calibration apex, line width, pH and field; setCalibPeak,
                   // setFreqDomainSize, setPh and setMagnetFreq clear it.
                   cachedSiWidth = RatioFormulas.siWidth(calibEd.getReference(), calibEd.getApex(),
                                                         calibEd.getLineWidth(), getPh(), getMagnetFreq());
                   assert (cachedSiWidth > 0.0);
               }
               return cachedSiWidth;
           }
       }

    /** Points of intensity per unit of a simulated line's scale: the SI width. */
    public final double getIntensityFactor() {
        return getSiWidth();
    }

    /** Divides an area integrated over points in point intensities into SI units. */
    public final double getAreaFactor() {
        return getSiWidth();
    }

    /** The factor a peak's amplitude is scaled by to point intensities: {@link #getIntensityFactor()}. */
    public final double getAmplitudeScale() {
        return getIntensityFactor();
    }

    /** The factor a peak line width (sw) is scaled by to points: {@link #getWidthScale()}. */
    public final double getLineWidthScale() {
        return getWidthScale();
    }

    /** The area (over points) of one unit of concentration: {@link #getAreaFactor()}. */
    public final double getConcentrationScale() {
        return getAreaFactor();
    }

    /** The area binning normalizes to with standardized areas: that of one unit of the standard. */
    public final double getStandardizedArea() {
        return getAreaFactor();
    }

    /** The ratio a transform window is scaled by: {@link #getScaleRatio()}. */
    public final double getLimits() {
        return getScaleRatio();
    }

    /** Same as {@link #setPh(PH)}. */
    public void addPh(final PH ph) {
        setPh(ph);
    }

    public final double getScaleRatio() {
        synchronized (this) {
            // Both widths are computed lazily, so the first call may fill both caches.
            return LineShape.ratio(getSiWidth(), getHzWidth() / pointsPerHz());
        }
    }

    /** The chemical shift indicator the ppm scale is referenced to; same as {@link #getCalibPeak()}. */
    public CalibrationEditor getReference() {
        return getCalibPeak();
    }

    /** The sample conditions the spectrum was taken at: its pH. */
    public PH getSampleConditions() {
        return getPh();
    }

    /** References the axis to the sample condition (pH) that the shift reference names. */
    public void setReference(final bratenia.ccma.core.types.ShiftReference reference) {
        setPh(new PH(reference.getShift()));
    }

    /** Same as {@link #setIntensityRange(Range)}. */
    public void setReference(final Range range) {
        setIntensityRange(range);
    }

    @Override
    public void setPh(final PH newPh) {
        synchronized (this) {
            // recalculate origin, Hz width and SI width.
            cachedOriginPpm = null;
            cachedHzWidth = null;
            cachedSiWidth = null;
            // Called inside the lock, so the superclass update is atomic with cache clearing.
            super.setPh(newPh);
        }
    }

    @Override
    public void setCalibPeak(final CalibrationEditor calibPeak) {
        synchronized (this) {
            // recalculate everything
            cachedHzWidth = null;
            cachedSiWidth = null;
            cachedOriginPpm = null;
        }
        super.setCalibPeak(calibPeak);
    }

    @Override
    public void setSpectralWidth(final double newWidthHz) {
        synchronized (this) {
            // recalculate origin
            cachedOriginPpm = null;
            cachedHzWidth = null;
        }
        super.setSpectralWidth(newWidthHz);
    }

    @Override
    public void setMagnetFreq(final double newFreq) {
        synchronized (this) {
            // recalculate origin and widths
            cachedOriginPpm = null;
            cachedHzWidth = null;
            cachedSiWidth = null;
        }
        super.setMagnetFreq(newFreq);
    }

    @Override
    public void setFreqDomainSize(final int newSize) {
        synchronized (this) {
            // recalculate everything
            cachedOriginPpm = null;
            cachedHzWidth = null;
            cachedSiWidth = null;
        }
        super.setFreqDomainSize(newSize);
    }

    // The same values under the names other classes use.

    /** Same as {@link #getVerticalSweep()}. */
    public Range getIntensityRange() {
        return getVerticalSweep();
    }

    /** Same as {@link #setVerticalSweep(Range)}. */
    public void setIntensityRange(final Range range) {
        setVerticalSweep(range);
    }

    /** @return the frequency domain data; same as {@link #getFreqData()} */
    public double[] getData() {
        return getFreqData();
    }

    /** @return the frequency domain data; same as {@link #getFreqData()} */
    public double[] getProcessedData() {
        return getFreqData();
    }

    /** @return the time domain data the effects apply to; same as {@link #getTimeData()} */
    public DataPoint[] getRawData() {
        return getTimeData();
    }

    /** Same as {@link #setFreqData(double[])}. */
    public void setData(final double[] freqData) {
        setFreqData(freqData);
    }

    /** @return the vendor format the spectrum was converted from, or null if unknown */
    public ConversionFormat getSourceInfo() {
        synchronized (this) {
            return sourceInfo;
        }
    }

    /** Records the vendor format the spectrum was converted from. */
    public void setSourceInfo(final ConversionFormat format) {
        synchronized (this) {
            sourceInfo = format;
        }
    }

    private ConversionFormat sourceInfo;

    // Unit conversions and values under the names other classes use.

    /** Same as {@link #convertUnit(Unit, Unit, double)}. */
    public final double convert(final Unit from, final Unit to, final double value) {
        return convertUnit(from, to, value);
    }

    /** Same as {@link #convertUnit(Unit, Unit, double)}. */
    public final double convertPosition(final Unit from, final Unit to, final double value) {
        return convertUnit(from, to, value);
    }

    /** Same as {@link #convertUnit(Unit, Unit, double)}. */
    public final double convertX(final Unit from, final Unit to, final double value) {
        return convertUnit(from, to, value);
    }

    /** Same as {@link #convertUnitFromAxis(Unit, SpectralAxis, double)}. */
    public final double convertX(final Unit unit, final SpectralAxis other, final double value) {
        return convertUnitFromAxis(unit, other, value);
    }

    /** Same as {@link #convertUnitWidth(Unit, Unit, double)}. */
    public final double convertWidth(final Unit from, final Unit to, final double value) {
        return convertUnitWidth(from, to, value);
    }

    /** Same as {@link #convertUnitWidth(Unit, Unit, double)}. */
    public final double convertDistance(final Unit from, final Unit to, final double value) {
        return convertUnitWidth(from, to, value);
    }

    /** Same as {@link #convertUnitWidth(Unit, Unit, double)}. */
    public final double convertXDelta(final Unit from, final Unit to, final double value) {
        return convertUnitWidth(from, to, value);
    }

    /** Same as {@link #convertYScale(YScale, YScale, double)}. */
    public final double convertY(final YScale from, final YScale to, final double value) {
        return convertYScale(from, to, value);
    }

    /** Same as {@link #convertYScaleFromAxis(YScale, SpectralAxis, double)}. */
    public final double convertY(final YScale scale, final SpectralAxis other, final double value) {
        return convertYScaleFromAxis(scale, other, value);
    }

    /** Same as {@link #convertYScale(YScale, YScale, double)}. */
    public final double convertHeight(final YScale from, final YScale to, final double value) {
        return convertYScale(from, to, value);
    }

    /** Same as {@link #convertYScale(YScale, YScale, double)}. */
    public final double convertIntensity(final YScale from, final YScale to, final double value) {
        return convertYScale(from, to, value);
    }

    /** Same as {@link #convertYScale(YScale, YScale, double)}. */
    public final double convertSizeUnit(final YScale from, final YScale to, final double value) {
        return convertYScale(from, to, value);
    }

    /** Same as {@link #convertYScaleWidth(YScale, YScale, double)}. */
    public final double convertYDelta(final YScale from, final YScale to, final double value) {
        return convertYScaleWidth(from, to, value);
    }

    /** Same as {@link #convertYScaleWidth(YScale, YScale, double)}. */
    public final double convertSizeDelta(final YScale from, final YScale to, final double value) {
        return convertYScaleWidth(from, to, value);
    }

    /** @return the factor that turns Hz into points (callers read it as points per Hz) */
    public final double hzPerPoint() {
        return pointsPerHz();
    }

    /** @return the factor that turns ppm into points (callers read it as points per ppm) */
    public final double ppmPerPoint() {
        return pointsPerPpm();
    }

    /** @return the magnet (observe) frequency in MHz; same as {@link #getMagnetFreq()} */
    public double getFrequency() {
        return getMagnetFreq();
    }

    /** Same as {@link #getMagnetFreq()}. */
    public double getMagnetFrequency() {
        return getMagnetFreq();
    }

    /** Same as {@link #getMagnetFreq()}. */
    public double getObserveFrequency() {
        return getMagnetFreq();
    }

    /** Same as {@link #getMagnetFreq()}. */
    public double getSpecFrequency() {
        return getMagnetFreq();
    }

    /** @return spectral width in Hz; same as {@link #getSpectralWidth()} */
    public double getSweepWidth() {
        return getSpectralWidth();
    }

    /** @return the number of frequency-domain points; same as {@link #getFreqDomainSize()} */
    public int getSize() {
        return getFreqDomainSize();
    }

    /** Same as {@link #getFreqDomainSize()}. */
    public int size() {
        return getFreqDomainSize();
    }

    /** Same as {@link #getFreqDomainSize()}. */
    public int getPointCount() {
        return getFreqDomainSize();
    }

    /** Same as {@link #getFreqDomainSize()}. */
    public int getLength() {
        return getFreqDomainSize();
    }

    /** Same as {@link #getFreqIndexRange()}. */
    public IntRange getIndexRange() {
        return getFreqIndexRange();
    }

    /** @return the intensity range; same as {@link #getVerticalSweep()} */
    public Range getYRange() {
        return getVerticalSweep();
    }

    /** Same as {@link #getFreqData()}. */
    public double[] getFrequencyData() {
        return getFreqData();
    }

    /** Same as {@link #getFreqData()}. */
    public double[] getIntensities() {
        return getFreqData();
    }

    /** @return true if there is no frequency domain data */
    public boolean isEmpty() {
        final double[] data = getFreqData();
        return data == null || data.length == 0;
    }

    /** Same as {@link #getReadOnlyFid()}. */
    public Fid getTimeDomain() {
        return getReadOnlyFid();
    }

    /** The chemical shape indicator of the sample; same as {@link #getSampleInfo()}. */
    public CalibrationEditor getShapeIndicator() {
        return getSampleInfo();
    }

    /** Same as {@link #setReadOnlyFid(Fid)}. */
    public void setFid(final Fid fid) {
        setReadOnlyFid(fid);
    }

    /** Same as {@link #getCalibPeak()}. */
    public CalibrationEditor getCalibrationEditor() {
        return getCalibPeak();
    }

    /** Same as {@link #setCalibPeak(CalibrationEditor)}. */
    public void setCalibration(final CalibrationEditor calibPeak) {
        setCalibPeak(calibPeak);
    }

    /** @return the effects applied to the FID; same as {@link #getEffectHistory()} */
    public EffectHistory getEffects() {
        return getEffectHistory();
    }

    /** @return the effects of {@link #getEffectHistory()} in order, empty without a history */
    public java.util.List<Correction> getCorrections() {
        final EffectHistory history = getEffectHistory();
        return history == null ? java.util.List.of() : history.getEffects();
    }

    /** Same as {@link #updateDataArrays(boolean, boolean)}. */
    public void setOptions(final boolean updateTimeData, final boolean updateFreqData) {
        updateDataArrays(updateTimeData, updateFreqData);
    }

    /** @return the spectral width in Hz; same as {@link #getSpectralWidth()} */
    public double getWidth() {
        return getSpectralWidth();
    }

    /** @return the ppm of the chemical shift reference at the spectrum's pH, where the x grid starts */
    public double getTmsPpm() {
        return getCalibPeak().getReference().chemicalShift(getPh());
    }

    /** @return the zero-order phase, in degrees, of the phasings applied to the spectrum, together */
    public bratenia.utils.values.UnitValue getZeroOrderPhase() {
        double degrees = 0;
        for (final Correction effect : getEffectHistory())
            if (effect instanceof bratenia.ccma.effect.Phasing)
                degrees += ((bratenia.ccma.effect.Phasing) effect).getZeroOrderDegrees();
        return new bratenia.utils.values.UnitValue(degrees, "\u00b0");
    }

    /** @return the first-order phase, in degrees, of the phasings applied to the spectrum, together */
    public double getFirstOrderPhase() {
        double degrees = 0;
        for (final Correction effect : getEffectHistory())
            if (effect instanceof bratenia.ccma.effect.Phasing)
                degrees += ((bratenia.ccma.effect.Phasing) effect).getFirstOrderDegrees();
        return degrees;
    }

    /** @return the digital resolution of the frequency axis, in Hz per point */
    public double getResolution() {
        return Math.abs(convertUnit(Unit.PTS, Unit.HZ, 1.0) - convertUnit(Unit.PTS, Unit.HZ, 0.0));
    }

    /** @return the point position of 0 ppm (and 0 Hz), where the ppm and Hz tick grids start */
    public double getShift() {
        return convertUnit(Unit.PPM, Unit.PTS, 0.0);
    }

    /** @return the chemical shift indicator the ppm scale is referenced to */
    public CalibrationEditor getUnits() {
        return getCalibPeak();
    }

    /** Same as {@link #updateDataArrays(boolean, boolean)}. */
    public void setFilters(final boolean updateTimeData, final boolean updateFreqData) {
        updateDataArrays(updateTimeData, updateFreqData);
    }

    /** Same as {@link #updateDataArrays(boolean, boolean)}. */
    public void reset(final boolean updateTimeData, final boolean updateFreqData) {
        updateDataArrays(updateTimeData, updateFreqData);
    }

    /** Same as {@link #setRealPoints(double[])}. */
    public void setPoints(final double[] values) {
        setRealPoints(values);
    }

    /** The trace an export writes: the frequency-domain values. */
    public double[] getTrace() {
        return getFreqData();
    }

    /** Same as {@link #convertRange(Unit, Unit, Range)}. */
    public final Range convertAxisRange(final Unit from, final Unit to, final Range range) {
        return convertRange(from, to, range);
    }

    /** Same as {@link #updateDataArrays(boolean, boolean)}. */
    public void configure(final boolean updateTimeData, final boolean updateFreqData) {
        updateDataArrays(updateTimeData, updateFreqData);
    }

    /** Same as {@link #updateDataArrays(boolean, boolean)}. */
    public void initialize(final boolean updateTimeData, final boolean updateFreqData) {
        updateDataArrays(updateTimeData, updateFreqData);
    }

    /** Same as {@link #updateDataArrays(boolean, boolean)}. */
    public void computeIntensities(final boolean updateTimeData, final boolean updateFreqData) {
        updateDataArrays(updateTimeData, updateFreqData);
    }

    /** @return the real frequency-domain values; same as {@link #getFreqData()} */
    public double[] getValues() {
        return getFreqData();
    }

    /** Same as {@link #getFreqData()}. */
    public double[] getRealPoints() {
        return getFreqData();
    }

    /** Same as {@link #getFreqData()}. */
    public double[] getPoints() {
        return getFreqData();
    }

    /** Same as {@link #setFreqData(double[])}. */
    public void setRealPoints(final double[] values) {
        setFreqData(values);
    }

    /** @return the CSI calibration of the sample; same as {@link #getCalibPeak()} */
    public CalibrationEditor getSampleInfo() {
        return getCalibPeak();
    }

    /** Same as {@link #getCalibPeak()}. */
    public CalibrationEditor getCalibration() {
        return getCalibPeak();
    }

    /** Converts both ends of the range between units; the result runs from its lower end (ppm and points run opposite ways). */
    public final Range convertRange(final Unit from, final Unit to, final Range range) {
        final double a = convertUnit(from, to, range.getStart()), b = convertUnit(from, to, range.getEnd());
        return new Range(Math.min(a, b), Math.max(a, b));
    }

    /** @return the reference (observe) frequency in MHz; same as {@link #getMagnetFreq()} */
    public double getReferenceFrequency() {
        return getMagnetFreq();
    }

    /** @return the points per standard width that peak line widths (sw) are scaled by */
    public double getWidthScale() {
        return getHzWidth();
    }

    /** Same as {@link #convertUnitWidth(Unit, Unit, double)}. */
    public final double convertValue(final Unit from, final Unit to, final double value) {
        return convertUnitWidth(from, to, value);
    }

    /** @return the CSI peak the axis is referenced to; same as {@link #getCalibPeak()} */
    public CalibrationEditor getReferencePoint() {
        return getCalibPeak();
    }

    /** Same as {@link #getCalibPeak()}. */
    public CalibrationEditor getSpectrum() {
        return getCalibPeak();
    }

    /** Same as {@link #setCalibPeak(CalibrationEditor)}. */
    public void setSpectrum(final CalibrationEditor calibPeak) {
        setCalibPeak(calibPeak);
    }

    /** @return the complex points the spectrum is computed from; same as {@link #getTimeData()} */
    public DataPoint[] getComplexData() {
        return getTimeData();
    }

    /** @return the spectrum; same as {@link #getFreqData()} */
    public double[] getSpectrumData() {
        return getFreqData();
    }

    /** Same as {@link #setFreqData(double[])}. */
    public void setSpectrumData(final double[] data) {
        setFreqData(data);
    }

    /** @return the CSI peak, whose size is its height in points; same as {@link #getCalibPeak()} */
    public CalibrationEditor getHeader() {
        return getCalibPeak();
    }

    /** @return the format of the data the spectrum was converted from; same as {@link #getSourceInfo()} */
    public ConversionFormat getSource() {
        return getSourceInfo();
    }
}
