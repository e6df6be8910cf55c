/*
 * Corrects a real spectrum's lineshape by deconvolution. The data inside a window of range points
 * around a center is taken as the measured reference line. A model line is built from a main peak,
 * optionally with two sidebands. The spectrum's transform is multiplied by the model's transform
 * and divided by the window's. Instances are immutable, and each with* method goes back through
 * the validating constructor. The four correction hooks all reach correct and then applyShim,
 * where isComplex only decides whether the input array is copied before the result is written into
 * it.
 */
package bratenia.ccma.effect;

import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.workload.AcwrValue;
import bratenia.ccma.workload.PeakShapes;
import bratenia.utils.StringUtils2;
import bratenia.utils.math.DataPoint;
import bratenia.utils.fft.DataPoints;

import com.google.common.base.Preconditions;

public final class ShimCorrection extends Correction {
	/**
	 * Holds the center passed to the constructor, not the peak height; getCenter returns it.
	 */
	private final double amplitude;
	private final double range;
	/**
	 * Holds the model peak height; getAmplitude returns it.
	 */
	private final double amplitude2;
	private final double peakWidth;
	private final boolean sidebands;
	private final double offset;
	private final double sideRatio;
	/**
	 * Mode 1 leaves the model unclipped; any other mode, which here means 2, also zeroes the model
	 * outside the window in applyShim.
	 */
	private final int mode;

	public ShimCorrection() {
		// Defaults are center 1, amplitude 1, width 1, range 10, no sidebands, offset 1, side
		// ratio 1 and mode 1, which pass every check, including range > offset (10 > 1).
		this(1.0, 1.0, 1.0, 10.0, false, 1.0, 1.0, 1);
	}

	public ShimCorrection(double center, double amplitude, double width, double range, boolean sidebands, double offset, double sideRatio, int mode) {
		// Integer.MAX_VALUE is taken as mode 2; any other value must already be 1 or 2.
		if (mode == Integer.MAX_VALUE) {
			mode = 2;
		}

		// A failed check throws IllegalArgumentException; every double must be finite, and center
		// may be zero or negative.
		Preconditions.checkArgument(isValidMode(mode));
		Preconditions.checkArgument(!Double.isNaN(center));
		Preconditions.checkArgument(!Double.isInfinite(center));
		Preconditions.checkArgument(!Double.isNaN(range));
		Preconditions.checkArgument(!Double.isInfinite(range));
		// Together with offset >= 0 this forces range > 0 and keeps both sideband positions,
		// center ± offset, strictly inside the window.
		Preconditions.checkArgument(range > offset);
		Preconditions.checkArgument(!Double.isNaN(amplitude));
		Preconditions.checkArgument(!Double.isInfinite(amplitude));
		Preconditions.checkArgument(amplitude > 0);
		Preconditions.checkArgument(!Double.isNaN(width));
		Preconditions.checkArgument(!Double.isInfinite(width));
		Preconditions.checkArgument(width > 0);
		Preconditions.checkArgument(!Double.isNaN(offset));
		Preconditions.checkArgument(!Double.isInfinite(offset));
		Preconditions.checkArgument(offset >= 0);
		Preconditions.checkArgument(!Double.isNaN(sideRatio));
		Preconditions.checkArgument(!Double.isInfinite(sideRatio));
		Preconditions.checkArgument(sideRatio >= 0);

		this.amplitude = center;
		this.range = range;
		this.amplitude2 = amplitude;
		this.peakWidth = width;
		this.sidebands = sidebands;
		this.offset = offset;
		this.sideRatio = sideRatio;
		this.mode = mode;
	}

	public double getCenter() {
		return this.amplitude;
	}

	public ShimCorrection withCenter(double center) {
		ShimCorrection result = this;
		// An equal value returns this; a NaN argument never compares equal, so it reaches the
		// constructor and is rejected there.
		if (getCenter() != center) {
			result = new ShimCorrection(center, getAmplitude(), getPeakWidth(), getRange(), hasSidebands(), getOffset(), getSideRatio(), getMode());
		}

		return result;
	}

	public double getAmplitude() {
		return this.amplitude2;
	}

	public ShimCorrection withAmplitude(double amplitude) {
		ShimCorrection result = this;
		if (getAmplitude() != amplitude) {
			result = new ShimCorrection(getCenter(), amplitude, getPeakWidth(), getRange(), hasSidebands(), getOffset(), getSideRatio(), getMode());
		}

		return result;
	}

	public double getPeakWidth() {
		return this.peakWidth;
	}

	public ShimCorrection withPeakWidth(double width) {
		ShimCorrection result = this;
		if (getPeakWidth() != width) {
			result = new ShimCorrection(getCenter(), getAmplitude(), width, getRange(), hasSidebands(), getOffset(), getSideRatio(), getMode());
		}

		return result;
	}

	/** @return the target line width in points; same as {@link #getPeakWidth()} */
	public double getWidth() {
		return getPeakWidth();
	}

	/** @return a copy aiming for the given target line width (points) instead */
	public ShimCorrection truncate(double width) {
		return withPeakWidth(width);
	}

	public double getRange() {
		return this.range;
	}

	public ShimCorrection withRange(double range) {
		ShimCorrection result = this;
		if (getRange() != range) {
			result = new ShimCorrection(getCenter(), getAmplitude(), getPeakWidth(), range, hasSidebands(), getOffset(), getSideRatio(), getMode());
		}

		return result;
	}

	public double getOffset() {
		return this.offset;
	}

	public double getSideRatio() {
		return this.sideRatio;
	}

	public double getSideAmplitude() {
		// The constructor enforces amplitude2 > 0 and sideRatio >= 0, so the product is never
		// negative; amplitude 2 with ratio 0.25 gives 0.5.
		assert this.amplitude2 * this.sideRatio >= 0.0D;

		return this.amplitude2 * this.sideRatio;
	}

	public boolean hasSidebands() {
		return this.sidebands;
	}

	public ShimCorrection withSidebands(boolean sidebands) {
		ShimCorrection result = this;
		if (hasSidebands() != sidebands) {
			result = new ShimCorrection(getCenter(), getAmplitude(), getPeakWidth(), getRange(), sidebands, getOffset(), getSideRatio(), getMode());
		}

		return result;
	}

	public int getMode() {
		return this.mode;
	}

	@Override
	public boolean isComplex() {
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ShimCorrection) {
			ShimCorrection other = (ShimCorrection)o;
			return this.amplitude == other.getCenter() &&
					this.range == other.getRange() &&
					this.amplitude2 == other.getAmplitude() &&
					this.peakWidth == other.getPeakWidth() &&
					this.sidebands == other.hasSidebands() &&
					this.offset == other.getOffset() &&
					this.sideRatio == other.getSideRatio() &&
					this.mode == other.getMode();
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Each field is scaled by its own weight and truncated to int, so equal instances hash
		// equally. For the defaults this gives 1 + 3 + 50 + 7 + 11 + 0 + 17 + 19 = 108.
		return this.mode + (int)(this.amplitude * 3.0D) + (int)(this.range * 5.0D) + (int)(this.amplitude2 * 7.0D) + (int)(this.peakWidth * 11.0D) + (this.sidebands ? 13 : 0) + (int)(this.offset * 17.0D) + (int)(this.sideRatio * 19.0D);
	}

	@Override
	public String toString() {
		return StringUtils2.format("[Shim Correction at %.1f pts, peak width %.1f pts]", new Object[]{ Double.valueOf(getCenter()), Double.valueOf(getPeakWidth()) });
	}

	@Override
	public String describe() {
		return toString();
	}

	@Override
	double[] correct(double[] in, boolean isComplex) {
		if (in == null) {
			throw new IllegalArgumentException();
		}

		double[] cpy = in;
		// Real input is copied, so the caller's array is left alone; with isComplex true the
		// caller's array itself is overwritten with the result and returned.
		if (!isComplex) {
			cpy = new double[in.length];
			System.arraycopy(in, 0, cpy, 0, in.length);
		}

		return applyShim(cpy, isComplex);
	}

	@Override
	DataPoint[] correctToComplex(double[] in, boolean isComplex) {
		double[] cpy = correct(in, isComplex);

		return ComplexArrays.toComplex(cpy);
	}

	@Override
	double[] correctReal(DataPoint[] in, boolean isComplex) {
		double[] re = ComplexArrays.toReal(in);

		// The array converted from the DataPoint input is passed with isComplex true, so it is
		// written in place; the isComplex argument is not consulted.
		return correct(re, true);
	}

	@Override
	DataPoint[] correctComplex(DataPoint[] in, boolean isComplex) {
		// This converts to a real array just as correctReal does, then goes through
		// correctToComplex, so the result comes back as DataPoint values.
		double[] re = ComplexArrays.toReal(in);

		return correctToComplex(re, true);
	}

	@Override
	Correction.Domain domain() {
		return Correction.Domain.FREQ;
	}

	private final double[] applyShim(double[] data, boolean isComplex) {
		Preconditions.checkNotNull(data);

		double center = getCenter();
		double amplitude = getAmplitude();
		double range = getRange();
		double widthPts = getPeakWidth();
		boolean sidebands = hasSidebands();
		// Sideband positions: center 100 with offset 5 puts them at 95 and 105.
		double offsetPlus = center + getOffset();
		double offsetMinus = center - getOffset();

		// Input restricted to the window around the center
		double[] shimCurve = new double[data.length];
		// This keeps indices from center - range to center + range inclusive; center 100 with
		// range 10 keeps 90 to 110 and zeroes the rest.
		for (int i = 0; i < shimCurve.length; ++i) {
			if ((i < center - range) || (i > center + range)) {
				shimCurve[i] = 0.0D;
			} else {
				shimCurve[i] = data[i];
			}
		}

		DataPoint[] cWindow = ComplexArrays.toComplex(shimCurve, true);

		// Model lineshape: main peak plus optional sidebands
		AcwrValue[] values = new AcwrValue[1];
		// The one-element array is reused for the main peak and each sideband, and each is wrapped
		// in a new PeakShapes.
		values[0] = AcwrValue.of(amplitude, center, widthPts);
		PeakShapes curve = new PeakShapes(values);
		for (int i = 0; i < data.length; ++i) {
			shimCurve[i] = curve.valueAt(i);
		}

		// Each sideband is a peak with amplitude times sideRatio and the main width, added onto
		// the main peak at center - offset and center + offset.
		if (sidebands) {
			double sidebandAmp = getSideAmplitude();
			values[0] = AcwrValue.of(sidebandAmp, offsetMinus, widthPts);
			PeakShapes leftCurve = new PeakShapes(values);
			for (int i = 0; i < data.length; ++i) {
				shimCurve[i] += leftCurve.valueAt(i);
			}

			values[0] = AcwrValue.of(sidebandAmp, offsetPlus, widthPts);
			PeakShapes rightCurve = new PeakShapes(values);
			for (int i = 0; i < data.length; ++i) {
				shimCurve[i] += rightCurve.valueAt(i);
			}

		}

		// Mode 2 zeroes the model outside the same window used for the reference; mode 1 keeps the
		// model's tails across the whole array.
		if (getMode() != 1) {
			for (int i = 0; i < shimCurve.length; ++i) {
				if ((i < center - range) || (i > center + range)) {
					shimCurve[i] = 0.0D;
				}
			}

		}

		DataPoint[] cModel = ComplexArrays.toComplex(shimCurve, true);

		double[] cpy = data;
		// For real input the data is copied again, so the output never shares the caller's array;
		// for complex input the output reuses data.
		if (!isComplex) {
			cpy = new double[data.length];
			System.arraycopy(data, 0, cpy, 0, cpy.length);
		}
		DataPoint[] cCopy = ComplexArrays.toComplex(cpy, true);

		// All three arrays get the same forward transform so they can be combined point by point
		// below.
		DataPoints.forward(cCopy);
		DataPoints.forward(cWindow);
		DataPoints.forward(cModel);

		assert !ComplexArrays.hasImaginary(cModel);
		assert !ComplexArrays.hasImaginary(cWindow);
		assert !ComplexArrays.hasImaginary(cCopy);

		DataPoint[] result = new DataPoint[cpy.length];
		// The first points of the transforms are the areas of the model and of the window: the
		// model is scaled to the measured reference's area, so that the lines keep theirs.
		DataPoint areaRatio = cWindow[0].divide(cModel[0]);
		for (int i = 0; i < cpy.length; ++i) {
			// Where the transformed window is exactly zero the input passes through unchanged.
			// Everywhere else the input transform is multiplied by the model transform and divided
			// by the window transform: the measured reference line is deconvolved.
			if ((cWindow[i].real() == 0.0D) && (cWindow[i].imag() == 0.0D))
				result[i] = cCopy[i];
			else {
				result[i] = cCopy[i].multiply(cModel[i]).divide(cWindow[i]).multiply(areaRatio);
			}
		}

		// The corrected product is transformed back, and only its real parts are kept.
		DataPoints.inverse(result);

		double[] final_result = cpy;
		// This writes into cpy, which is data itself when isComplex is true, so that array is
		// overwritten and returned.
		for (int i = 0; i < final_result.length; ++i) {
			final_result[i] = result[i].real();
		}

		return final_result;
	}

	public static final boolean isValidMode(int mode) {
		// Only 1 and 2 pass; the constructor maps Integer.MAX_VALUE to 2 before checking.
		return (mode == 1) || (mode == 2);
	}
}
