package bratenia.ccma.convert;

import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.common.SpectrumMath;
import bratenia.utils.math.DataPoint;
import bratenia.utils.range.Range;

/**
 * A spectrum that holds frequency domain and time domain data arrays,
 * with synchronized access methods for the data.
 */
public abstract class DataSpectrum extends Spectrum {

	// ----------------------------------------------------------------------
	// Data Kind
	// ----------------------------------------------------------------------

	/** One of two "kinds" of data in a spectrum */
	public enum DataKind {
		FREQ_DATA,
		TIME_DATA;
	}

	// ----------------------------------------------------------------------
	// Private Data
	// ----------------------------------------------------------------------

	/** Frequency domain data. Null means undefined */
	private double[] freqData;

	/** Time domain data. Null means undefined */
	private DataPoint[] timeData;

	// ----------------------------------------------------------------------
	// Public Methods
	// ----------------------------------------------------------------------

	/** Constructs an undefined data spectrum */
	DataSpectrum() {
		this.freqData = null;
		this.timeData = null;
	}

	/**
	 * Copy constructor. The data arrays are not copied.
	 */
	DataSpectrum(Spectrum that) {
		// The superclass copy already checks for null, so the check below is reached only with a
		// non-null source.
		super(that);
		if (that == null) {
			throw new IllegalArgumentException();
		}
		freqData = null;
		timeData = null;
	}

	/** Returns the frequency domain data. Will be null if undefined */
	public double[] getFreqData() {
		synchronized (this) {
			return freqData;
		}
	}

	/** Sets the frequency domain data. Null means undefined. */
	public void setFreqData(double[] freqData) {
		Range minMax = null;
		boolean changed = false;

		synchronized (this) {
			// Identity check only: changing elements inside the same array needs an explicit
			// fireFreqDataChanged.
			changed = this.freqData != freqData;
			if (changed) {
				// The vertical sweep is derived from the data; clearing the data resets it to the
				// range 0 to 1.
				minMax = freqData == null ? new Range(0., 1.) : SpectrumMath.valueRange(freqData, -1, -1);
				this.freqData = freqData;
			}
		}

		if (changed) {
			// Set before the data event, so frequency data listeners already see the matching
			// sweep.
			setVerticalSweep(minMax);
			fireFreqDataChanged();
		}
	}

	/** Fires frequency data changed event. */
	public void fireFreqDataChanged() {
		notifyChanged(DataKind.FREQ_DATA);
	}

	/** Returns the time domain data. Null means undefined */
	public DataPoint[] getTimeData() {
		synchronized (this) {
			return this.timeData;
		}
	}

	/** Sets the time domain data. Null means undefined. */
	public void setTimeData(DataPoint[] timeData) {
		boolean timeChanged = false;

		synchronized (this) {
			timeChanged = this.timeData != timeData;
			if (timeChanged) {
				this.timeData = timeData;
			}
		}

		if (timeChanged) {
			fireTimeDataChanged();
		}
	}

	/** Fires time data changed event. */
	public void fireTimeDataChanged() {
		notifyChanged(DataKind.TIME_DATA);
	}

	/**
	 * Updates both the time domain data and the frequency domain data.
	 * False means leave undefined, overwriting existing values.
	 */
	public void updateDataArrays(boolean updateTimeData, boolean updateFreqData) {
		DataPoint[] timeData = null;
		if (updateTimeData || updateFreqData) {
			timeData = getReadOnlyFid().getData();
			int frequencyDomainSize = getFreqDomainSize();
			// The fid must never be longer than the frequency domain size; shorter data is resized
			// up to that size.
			assert frequencyDomainSize >= timeData.length;
			if (frequencyDomainSize > timeData.length) {
				timeData = ComplexArrays.resize(timeData, frequencyDomainSize);
			}
			ComplexArrays.preprocess(timeData);
		}

		double[] freqData = null;
		if (updateFreqData) {
			// The effect history turns the padded, preprocessed time data into frequency data of
			// exactly freqDomainSize points.
			freqData = getEffectHistory().apply(timeData);
			assert freqData.length == getFreqDomainSize();
		}

		if (updateTimeData) {
			setTimeData(timeData);
		} else {
			// A false flag actively clears the array rather than leaving the previous one in
			// place.
			setTimeData((DataPoint[]) null);
		}
		if (updateFreqData) {
			setFreqData(freqData);
		} else {
			setFreqData((double[]) null);
		}

	}
}
