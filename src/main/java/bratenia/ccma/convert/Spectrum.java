package bratenia.ccma.convert;

import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.effect.EffectHistory;
import bratenia.utils.events.EventBus;
import bratenia.utils.range.IntRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

/** Abstract representation of the components of a spectrum */
public abstract class Spectrum {

	// ----------------------------------------------------------------------
	// Listener Objects
	// ----------------------------------------------------------------------

	public interface Listener {

		/** A spectrum property changed */
		void spectrumChanged(Spectrum spectrum, Object property);
	}

	// ----------------------------------------------------------------------
	// Public Classes, Enums
	// ----------------------------------------------------------------------

	public enum Property {
		COMMENT,
		FREQ_DOMAIN_SIZE,
		PULSE_SEQUENCE,
		NUM_TRANSIENTS,
		TEMPERATURE,
		FIRST_DELAY,
		SPECTRAL_WIDTH,
		VERTICAL_SWEEP,
		MAGNET_FREQ,
		ACQUISITION_DATE,
		CONVERSION_DATE,
		CALIB_PEAK,
		PH,
		PH_UNCERTAINTY,
		EFFECT_HISTORY,
		READ_ONLY_FID;
	}

	public static final Range DEFAULT_UNITS = Range.DEFAULT;

	// ----------------------------------------------------------------------
	// Private Data
	// ----------------------------------------------------------------------

	/** Optional comment describing the spectrum name */
	private String comment;

	/** Points in the frequency domain dataset */
	private int freqDomainSize;

	/**
	 * Name of the pulse sequence used. The field is optional, meaning
	 * the value "" should be interpreted as undefined.
	 */
	private String pulseSequence;

	/**
	 * Number of transients averaged. The field is described as optional,
	 * meaning that a value less than or equal to zero shall be interpreted
	 * as undefined.
	 */
	private int numTransients;

	/** Sample temperature in Kelvin. Optional. Negative is undefiend. */
	private double temperature;

	/** First delay. Optional. Nonpositive is undefined. */
	private double firstDelay;

	/** Spectral width in Hz */
	private double spectralWidth;

	/** Vertical units */
	private Range verticalSweep;

	/** Magnet Frquency Hz */
	private double magnetFreq;

	/** Acquisition date. Anything negative is undefined. */
	private long acquisitionDate;

	/** Conversion date. Anything negative is undefined. */
	private long conversionDate;

	/** pH valua ------------------------------------------------------- */
	private PH ph;

	/** pH uncertainty. Non-negative. The default is 0.5. */
	private double phUncertainty;

	/** Calibration CSI peak. Not null. */
	private CalibrationEditor calibPeak;

	/** Raw data meant to be treated as read only ---------------------- */
	private Fid readOnlyFid;

	/** list of effects applied raw data to get frequency domain version */
	private EffectHistory effectHistory;

	// ----------------------------------------------------------------------
	// Event Listeners
	// ----------------------------------------------------------------------

	/** Listeners when a property changes */
	private final EventBus listeners;

	// ----------------------------------------------------------------------
	// Public Methods
	// ----------------------------------------------------------------------

	/** Constructs a new spectrum with default header values */
	Spectrum() {
		this.freqDomainSize = 1;
		this.pulseSequence = "";
		// Negative sentinels mark the optional header fields as undefined, matching what the
		// setters store for out-of-range input.
		this.numTransients = -5001;
		this.temperature = -5003;
		this.firstDelay = -5004;
		this.spectralWidth = 1;
		this.verticalSweep = DEFAULT_UNITS;
		this.magnetFreq = 1;
		this.acquisitionDate = -5005;
		this.conversionDate = -1;
		this.ph = PH.UNKNOWN;
		this.phUncertainty = 0.5;
		this.comment = "";
		// The calibration peak starts non-null so getCalibPeak never has to return null.
		this.calibPeak = new CalibrationEditor(CsiReferenceTypes.DEFAULT, Concentration.of(1.), 0d, 1., 1.d, false);
		this.readOnlyFid = Fid.ofSize(16000);
		this.effectHistory = new EffectHistory();
		this.listeners = new EventBus();
	}

	/**
	 * Copy constructor.
	 */
	Spectrum(Spectrum that) {
		// Defaults are set first, so each setter below only fires an event when the copied value
		// differs from the default.
		this();
		if (that == null) {
			throw new IllegalArgumentException();
		}
		setMagnetFreq(that.getMagnetFreq());
		setSpectralWidth(that.getSpectralWidth());
		setVerticalSweep(that.getVerticalSweep());

		setCalibPeak(that.getCalibPeak());
		setAcquisitionDate(that.getAcquisitionDate());
		setConversionDate(that.getConversionDate());

		setPh(that.getPh());
		setPhUncertainty(that.getPhUncertainty());

		setComment(that.getComment());
		setFreqDomainSize(that.getFreqDomainSize());
		setPulseSequence(that.getPulseSequence());
		setNumTransients(that.getNumTransients());
		setTemperature(that.getTemperature());
		setFirstDelay(that.getFirstDelay());
		// The effect history is wrapped in a new EffectHistory, while the fid is shared by
		// reference and must be treated as read only.
		setEffectHistory(new EffectHistory(that.getEffectHistory()));
		setReadOnlyFid(that.getReadOnlyFid());
	}

	/** Returns the comment describing the spectrum name */
	public String getComment() {
		synchronized (this) {
			return comment;
		}
	}

	/** Sets the comment */
	public void setComment(String comment) {
		Preconditions.checkNotNull(comment);

		// The pattern used by every setter: compare and store under the lock, then notify outside
		// it so listeners run without holding this monitor.
		boolean changed = false;

		synchronized (this) {
			changed = !comment.equals(this.comment);
			if (changed) {
				// Interned so equal comments share one String instance.
				this.comment = comment.intern();
			}
		}

		if (changed) {
			notifyChanged(Property.COMMENT);
		}
	}

	/** Returns the number of points in the frequency domain dataset */
	/** Converts a width (not a position) between units, from the magnet frequency, spectral width and size. */
	public double convertAxisDelta(final Unit from, final Unit to, final double value) {
		return value * hzPerUnit(from) / hzPerUnit(to);
	}

	private double hzPerUnit(final Unit unit) {
		switch (unit) {
		case PPM:
			return getMagnetFreq();
		case PTS:
			return getSpectralWidth() / getFreqDomainSize();
		default:
			return 1.0;
		}
	}

	public int getFreqDomainSize() {
		synchronized (this) {
			return freqDomainSize;
		}
	}

	/** Sets the number of points in the frequency domain data set */
	public void setFreqDomainSize(int size) {
		// Zero and negatives are rejected; getFreqIndexRange relies on at least one point.
		Preconditions.checkArgument(size > 0);

		boolean changed = false;

		synchronized (this) {
			changed = size != freqDomainSize;
			if (changed) {
				freqDomainSize = size;
			}
		}

		if (changed) {
			notifyChanged(Property.FREQ_DOMAIN_SIZE);
		}
	}

	/** Returns the (optional) name of the pulse sequence used */
	public String getPulseSequence() {
		synchronized (this) {
			return pulseSequence;
		}
	}

	/** Sets the pulse sequence */
	public void setPulseSequence(String pulseSequence) {
		Preconditions.checkNotNull(pulseSequence);

		boolean changed = false;

		synchronized (this) {
			changed = !pulseSequence.equals(this.pulseSequence);
			if (changed) {
				this.pulseSequence = pulseSequence.intern();
			}
		}

		if (changed) {
			notifyChanged(Property.PULSE_SEQUENCE);
		}
	}

	/** Returns the (optional) number of transients averaged */
	public int getNumTransients() {
		synchronized (this) {
			return numTransients;
		}
	}

	/** Sets the number of transients. Non-positive signals undefined */
	public void setNumTransients(int numTransients) {
		if (numTransients <= 0) {
			// All non-positive input collapses to one sentinel, so repeatedly clearing the field
			// fires no further events.
			numTransients = -5001;
		}

		boolean changed = false;

		synchronized (this) {
			changed = numTransients != this.numTransients;
			if (changed) {
				this.numTransients = numTransients;
			}
		}

		if (changed) {
			notifyChanged(Property.NUM_TRANSIENTS);
		}
	}

	/** Returns the (optional) temperture in Kelvin */
	public double getTemperature() {
		synchronized (this) {
			return temperature;
		}
	}

	/**
	 * Sets the temperature. Negative values are interpreted as undefined.
	 */
	public void setTemperature(double temperature) {
		// Zero kelvin is kept as a defined value; only negatives become undefined. NaN is not
		// below zero and is stored as given, and since NaN never equals itself every such call
		// notifies.
		if (temperature < 0) {
			temperature = -5003;
		}

		boolean changed = false;

		synchronized (this) {
			changed = this.temperature != temperature;
			if (changed) {
				this.temperature = temperature;
			}
		}

		if (changed) {
			notifyChanged(Property.TEMPERATURE);
		}
	}

	/** Returns the (optional) firstDelay ---------------------------------- */
	public double getFirstDelay() {
		synchronized (this) {
			return firstDelay;
		}
	}

	/**
	 * Sets the first delay. Non-positive values are interpreted as undefined.
	 */
	public void setFirstDelay(double firstDelay) {
		// Unlike temperature, zero is also treated as undefined here.
		if (firstDelay <= 0) {
			firstDelay = -5004;
		}

		boolean changed = false;

		synchronized (this) {
			changed = firstDelay != this.firstDelay;
			if (changed) {
				this.firstDelay = firstDelay;
			}
		}

		if (changed) {
			notifyChanged(Property.FIRST_DELAY);
		}
	}

	/** Returns the spectral width in Hz */
	public double getSpectralWidth() {
		synchronized (this) {
			return spectralWidth;
		}
	}

	/** Returns the spectral width in PPM */
	public double getSpectralWidthPpm() {
		// Hz divided by MHz-scale magnet frequency is not what gives PPM here; the ratio is
		// returned as is, for example 6000 over 600 gives 10.
		return getSpectralWidth() / getMagnetFreq();
	}

	/** Sets the spectral width. Must be positive. */
	public void setSpectralWidth(double specWidth) {
		Preconditions.checkArgument(specWidth > 0.);

		boolean changed = false;

		synchronized (this) {
			changed = specWidth != spectralWidth;
			if (changed) {
				spectralWidth = specWidth;
			}
		}

		if (changed) {
			notifyChanged(Property.SPECTRAL_WIDTH);
		}
	}

	/** Returns vertical sweep */
	public Range getVerticalSweep() {
		synchronized (this) {
			return verticalSweep;
		}
	}

	/** Sets vertical sweep */
	protected void setVerticalSweep(Range verticalSweep) {
		Preconditions.checkNotNull(verticalSweep);

		boolean changed = false;

		synchronized (this) {
			changed = !verticalSweep.equals(this.verticalSweep);
			if (changed) {
				this.verticalSweep = verticalSweep;
			}
		}

		if (changed) {
			notifyChanged(Property.VERTICAL_SWEEP);
		}
	}

	/** Returns the span of valid frequency indices */
	public IntRange getFreqIndexRange() {
		// Inclusive bounds, so size 1 gives the range 0 to 0.
		return new IntRange(0, getFreqDomainSize() - 1);
	}

	/** Returns the magnet frequency in Hz */
	public double getMagnetFreq() {
		synchronized (this) {
			return magnetFreq;
		}
	}

	/** Same as {@link #getMagnetFreq()}. */
	public double getFrequency() {
		return getMagnetFreq();
	}

	/** @return true if the spectrum holds no time domain points */
	public boolean isEmpty() {
		final Fid fid = getReadOnlyFid();
		return fid == null || fid.getSize() == 0;
	}

	/** Sets the magnet frequency. Must be positive. */
	public void setMagnetFreq(double magnetFreq) {
		Preconditions.checkArgument(magnetFreq > 0.);

		boolean changed = false;

		synchronized (this) {
			changed = this.magnetFreq != magnetFreq;
			if (changed) {
				this.magnetFreq = magnetFreq;
			}
		}

		if (changed) {
			notifyChanged(Property.MAGNET_FREQ);
		}
	}

	/** Returns the acquisition date or negativ if undefined */
	public long getAcquisitionDate() {
		synchronized (this) {
			return acquisitionDate;
		}
	}

	/** Sets the acquisitiondate. Negatve is interpreted as undefined */
	public void setAcquisitionDate(long acquisitionDate) {
		// No validation: any negative value is stored as given and counts as undefined.
		boolean changed = false;

		synchronized (this) {
			changed = acquisitionDate != this.acquisitionDate;
			if (changed) {
				this.acquisitionDate = acquisitionDate;
			}
		}

		if (changed) {
			notifyChanged(Property.ACQUISITION_DATE);
		}
	}

	/** Returns the conversion date or negative if undefined */
	public long getConversionDate() {
		synchronized (this) {
			return conversionDate;
		}
	}

	/** Sets the conversion date. Negative is interpreted as undefined */
	public void setConversionDate(long conversionDate) {
		boolean changed = false;

		synchronized (this) {
			changed = conversionDate != this.conversionDate;
			if (changed) {
				this.conversionDate = conversionDate;
			}
		}

		if (changed) {
			notifyChanged(Property.CONVERSION_DATE);
		}
	}

	/** Returns the pH value. Not null. Default is PH.UNKNOWN */
	public PH getPh() {
		synchronized (this) {
			return ph;
		}
	}

	/** Sets the ph value */
	public void setPh(PH ph) {
		Preconditions.checkNotNull(ph);

		boolean changed = false;

		synchronized (this) {
			changed = !ph.equals(this.ph);
			if (changed) {
				this.ph = ph;
			}
		}

		if (changed) {
			notifyChanged(Property.PH);
		}
	}

	/** Returns the pH uncertainty (non-negative) */
	public double getPhUncertainty() {
		synchronized (this) {
			return phUncertainty;
		}
	}

	/** Sets the pH uncertainty. Must be non-negative */
	public void setPhUncertainty(double phUncertainty) {
		Preconditions.checkArgument(phUncertainty >= 0.);

		boolean changed = false;

		synchronized (this) {
			changed = this.phUncertainty != phUncertainty;
			if (changed) {
				this.phUncertainty = phUncertainty;
			}
		}

		if (changed) {
			notifyChanged(Property.PH_UNCERTAINTY);
		}
	}

	/** Returns the calibration csi peak, whose size is its height in points. */
	public CalibrationEditor getHeightDimension() {
		return getCalibPeak();
	}

	/** Returns the calibration csi peak. Non-Null */
	public CalibrationEditor getCalibPeak() {
		synchronized (this) {
			return calibPeak;
		}
	}

	/** Sets the calibration csi peak. Non-Null */
	public void setCalibPeak(CalibrationEditor calibPeak) {
		Preconditions.checkNotNull(calibPeak);

		boolean changed = false;

		synchronized (this) {
			changed = !calibPeak.equals(this.calibPeak);
			if (changed) {
				this.calibPeak = calibPeak;
			}
		}

		if (changed) {
			notifyChanged(Property.CALIB_PEAK);
		}
	}

	/** Returns attached EffctHistory. Non-null */
	public EffectHistory getEffectHistory() {
		synchronized (this) {
			return effectHistory;
		}
	}

	/** Sets the attached EffectHistory. Null is replaced by an empty history. */
	public void setEffectHistory(EffectHistory effectHistory) {
		if (effectHistory == null) {
			effectHistory = new EffectHistory();
		}

		boolean changed = false;

		synchronized (this) {
			// Compared by equals, so an equal but distinct history keeps the old instance and
			// fires no event.
			changed = !this.effectHistory.equals(effectHistory);
			if (changed) {
				this.effectHistory = effectHistory;
			}
		}

		if (changed) {
			notifyChanged(Property.EFFECT_HISTORY);
		}
	}

	/**
	 * Returns attached read only fid. Non-null.
	 * Do not modify the content
	 */
	/** Same as {@link #setReadOnlyFid(Fid)}. */
	public void setFid(Fid fid) {
		setReadOnlyFid(fid);
	}

	/**
	 * Converts a width (not a position) between units: points span the spectral width in Hz, and
	 * a ppm is a Hz over the magnet frequency in MHz.
	 */
	public double convertDelta(Unit from, Unit to, double value) {
		synchronized (this) {
			final double pointsPerHz = getFreqDomainSize() / getSpectralWidth();
			final double hz = from == Unit.HZ ? value : from == Unit.PPM ? value * getMagnetFreq() : value / pointsPerHz;
			return to == Unit.HZ ? hz : to == Unit.PPM ? hz / getMagnetFreq() : hz * pointsPerHz;
		}
	}

	public Fid getReadOnlyFid() {
		synchronized (this) {
			return readOnlyFid;
		}
	}

	/**
	 * Sets the attached Fid, to be used as read only. Non-null.
	 * Do not alter the referenced object's content.
	 */
	public void setReadOnlyFid(Fid readOnlyFid) {
		Preconditions.checkNotNull(readOnlyFid);

		boolean changed = false;

		synchronized (this) {
			// Compared by identity, not equals, in keeping with the fid being shared rather than
			// copied.
			changed = this.readOnlyFid != readOnlyFid;
			if (changed) {
				this.readOnlyFid = readOnlyFid;
			}
		}

		if (changed) {
			notifyChanged(Property.READ_ONLY_FID);
		}
	}

	// ----------------------------------------------------------------------
	// Event Listener Methods
	// ----------------------------------------------------------------------

	/** Adds a listener for the given properties. */
	public final void addListener(Listener listener, Object... propertyNames) {
		// Subscribes for the named properties.
		boolean singleUseOnly = false;
		listeners.subscribeWithFlag(singleUseOnly, listener, propertyNames);
	}

	/** If listener is not null, unsubscribes */
	public final void removeListener(Listener listener, Object... propertyNames) {
		// A null listener is ignored.
		if (listener != null) {
			listeners.unsubscribe(listener, propertyNames);
		}
	}

	/** exposes the event bus */
	public final EventBus getListeners() {
		return listeners;
	}

	/** Same as {@link #getListeners()}. */
	public final EventBus getEvents() {
		return listeners;
	}

	/**
	 * To be called when a property changes.
	 * The given argument must be a non-null property of the spectrum.
	 */
	protected void notifyChanged(Object property) {
		Preconditions.checkNotNull(property);
		// Each subscriber for the property is called on the publishing thread with this spectrum
		// and the property key, which may be a Property or a DataKind.
		listeners.publish(property, (Object listener) ->
		{
			((Listener) listener).spectrumChanged(Spectrum.this, property);
		});
	}

}
