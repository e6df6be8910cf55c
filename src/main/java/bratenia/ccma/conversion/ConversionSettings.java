/*
 * Holds one conversion run's options as an immutable value: calibration, concentration, optional
 * pH with its uncertainty, zero-fill target, line broadening, baseline settings, phase, shim and
 * water-deletion switches, and a string map of extras. The constructor checks its arguments with
 * Guava Preconditions and folds every negative shim width to -1, so readers can use the getters
 * without checking them again. withExtra derives a new instance with one extra changed, and that
 * instance passes through the same checks. The nested BaselineType enum maps stored keys to
 * display names, and BaselineSettings pairs a type with an option map that gets defaults for the
 * spline types.
 */
package bratenia.ccma.conversion;

import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.ui.widgets.Describable;
import bratenia.utils.ObjectUtils;
import bratenia.utils.math.ArrayStats;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * NMR Converter configuration
 */
public final class ConversionSettings {
	// --- [INSTANCE VARS] ---------------------------------------------------------------------
	final private Calibration nucleus;
	/**
	 * May be null; equals and hashCode both allow for that, and the converter reads null as a
	 * request for automatic pH detection.
	 */
	final private PH ph;
	final private double phUncertainty;
	final private boolean deleteWater;
	final private double lineBroadening;
	/**
	 * Negative means no requested target; a positive value must be a power of two, and zero is
	 * rejected by the constructor, so 4096 is accepted while 0 and 3000 throw
	 * IllegalArgumentException.
	 */
	final private int zeroFillTarget;
	final private Concentration shape;
	final private BaselineSettings baselineCorrection;
	final private boolean phaseCorrection;
	/**
	 * The constructor stores any negative input as -1, so -0.5 and -7 both give the same "no
	 * shimming" instance.
	 */
	final private double shimWidth;  // in Hz. -1 == no shimming, 0 == autoWidth
	/**
	 * Either the shared empty map or an unmodifiable view over the caller's map; a view shows
	 * later changes that the caller makes to its own map.
	 */
	final private Map extras;

	/**
	 * Only ph and ex may be null; shape must be strictly positive, and phUncertainty and
	 * lineBroadening must not be negative.
	 */
	public ConversionSettings(Calibration nucleus, Concentration shape, PH ph, double phUncertainty, int zeroFillTarget, boolean phaseCorrection, BaselineSettings baselineCorrection, double shimWidth, double lineBroadening, boolean deleteWater, Map ex) {
		Preconditions.checkNotNull(nucleus);
		Preconditions.checkNotNull(shape);
		Preconditions.checkArgument(lineBroadening >= 0);
		Preconditions.checkNotNull(baselineCorrection);
		Preconditions.checkArgument(phUncertainty >= 0);
		Preconditions.checkArgument(!shape.isNegative() && !shape.isZero());
		Preconditions.checkArgument(zeroFillTarget < 0 || (zeroFillTarget > 0 && ArrayStats.isPowerOfTwo(zeroFillTarget)));
		// NaN and infinite widths are rejected before the negative-to-minus-one folding below, so
		// only finite values reach it.
		Preconditions.checkArgument(!Double.isInfinite(shimWidth) && !Double.isNaN(shimWidth));

		this.nucleus = nucleus;
		this.ph = ph;
		this.phUncertainty = phUncertainty;
		this.shape = shape;
		this.deleteWater = deleteWater;
		this.lineBroadening = lineBroadening;
		this.zeroFillTarget = zeroFillTarget;
		this.phaseCorrection = phaseCorrection;
		this.baselineCorrection = baselineCorrection;
		// Folding negatives here lets equals and hashCode treat all "no shimming" inputs as the
		// same value.
		this.shimWidth = shimWidth < 0 ? -1 : shimWidth;

		if (ex == null) {
			extras = Collections.emptyMap();
		} else {
			extras = Collections.unmodifiableMap(ex);
		}
	}

	/**
	 * Copies the current extras into a fresh HashMap, so this instance is never changed; a null
	 * value removes the key and a non-null value adds or replaces it, and the copy then goes
	 * through the constructor's full validation.
	 */
	public ConversionSettings withExtra(String key, String value) {
		Preconditions.checkNotNull(key);

		Map newExtras = Maps.newHashMap(getExtras());

		if (value == null) {
			newExtras.remove(key);
		} else {
			newExtras.put(key, value);
		}

		return new ConversionSettings(
				    getNucleus(),
				    getShape(),
				    getPh(),
				    getPhUncertainty(),
				    getZeroFillTarget(),
				    isPhaseCorrection(),
				    getBaselineCorrection(),
				    getShimWidth(),
				    getLineBroadening(),
				    isDeleteWater(),
				    newExtras);
	}

	public final Calibration getNucleus() {
		return nucleus;
	}

	public final Concentration getShape() {
		return shape;
	}

	public final PH getPh() {
		return ph;
	}

	public final double getPhUncertainty() {
		return phUncertainty;
	}

	public final int getZeroFillTarget() {
		// Restates the constructor's rule; it runs only when assertions are enabled.
		assert zeroFillTarget < 0 || (zeroFillTarget > 0 && ArrayStats.isPowerOfTwo(zeroFillTarget));
		return zeroFillTarget;
	}

	public final boolean isPhaseCorrection() {
		return phaseCorrection;
	}

	public final BaselineSettings getBaselineCorrection() {
		return baselineCorrection;
	}

	public final double getShimWidth() {
		return shimWidth;
	}

	public final boolean isDeleteWater() {
		return deleteWater;
	}

	public final double getLineBroadening() {
		return lineBroadening;
	}

	public final Map<String, String> getExtras() {
		return extras;
	}

	@Override
	public String toString() {
		// Because the constructor forbids zero, the zero-fill part is printed only for a positive
		// target; a null pH prints as "null".
		return "[Conversion: " + getNucleus().getName()
				   + ", " + getShape().getValue() + " mM"
				   + ", pH: " + getPh() + "+/-" + getPhUncertainty()
				   + (getZeroFillTarget() < 0 ? "" : ", zf: " + getZeroFillTarget()) + ']';
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof ConversionSettings) {
			final ConversionSettings cs = (ConversionSettings)o;
			// Doubles are compared exactly, and ObjectUtils.equal is used for the nullable pH.
			return true
						 && nucleus.equals(cs.nucleus)
						 && shape.equals(cs.shape)
						 && deleteWater == cs.deleteWater
						 && ObjectUtils.equal(ph, cs.ph)
						 && phUncertainty == cs.phUncertainty
						 && zeroFillTarget == cs.zeroFillTarget
						 && ObjectUtils.equal(lineBroadening, cs.lineBroadening)
						 && ObjectUtils.equal(baselineCorrection, cs.baselineCorrection)
						 && phaseCorrection == cs.phaseCorrection
						 && shimWidth == cs.shimWidth
						 && extras.equals(cs.extras)
					;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Each double is cast to int, so values that differ only in their fraction, such as
		// uncertainties 0.2 and 0.3, add the same amount; equal instances still give equal hashes.
		return nucleus.hashCode() * 3
					 + (int)shape.getValue() * 7
					 + ((deleteWater ? 11 : 13))
					 + ((ph == null ? 17 : ph.hashCode()))
					 + (int)phUncertainty * 7
					 + zeroFillTarget * 19
					 + (int)lineBroadening * 23
					 + baselineCorrection.hashCode()
					 + ((phaseCorrection ? 27 : 29))
					 + (int)(shimWidth * 101)
					 + extras.hashCode()
					;
	}

	/**
	 * The key is the stored form read back by fromKey; the display name comes from
	 * ConverterMessages.
	 */
	public static enum BaselineType implements Describable {
		NONE("none", ConverterMessages.convBCTypeNoneDisplayString$),
		LINEAR("linear", ConverterMessages.convBCTypeLinearDisplayString$),
		CMX_SPLINE("spline", ConverterMessages.convBCTypeBrateniaDisplayString$),
		WHITTAKER_SPLINE("wh_spline", ConverterMessages.convBCTypeWhittakerDisplayString$),;

		private String key;
		private String displayName;

		private BaselineType(String key, String displayName) {
			this.key = key;
			this.displayName = displayName;
		}

		public String getKey() {
			return key;
		}

		@Override
		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Scans the values in declaration order; a null or unknown key matches nothing, so the
		 * result stays NONE.
		 */
		static public BaselineType fromKey(String key) {
			BaselineType result = NONE;

			for (BaselineType type : values()) {
				if (type.getKey().equals(key)) {
					result = type;
					break;
				}
			}

			return result;
		}

	}

	static public class BaselineSettings {
		final private BaselineType type;
		/**
		 * The caller's map is copied in, so later changes to it have no effect, but getOptions and
		 * getSettings return this map itself.
		 */
		final private Map options = new HashMap();

		public BaselineSettings(BaselineType type, Map opts) {
			Preconditions.checkNotNull(type);

			this.type = type;

			if (opts != null) {
				options.putAll(opts);
			}

			// Defaults are added only for keys that are missing. For example, WHITTAKER_SPLINE
			// options that hold only a lambda keep that lambda and gain the default breakpoint
			// count.
			switch (type) {
			case CMX_SPLINE:
				if (!options.containsKey("spline.num.bp.windows")) {
					options.put("spline.num.bp.windows", BaselineCorrection.cmxSplineBpMid);
				}
				break;

			case WHITTAKER_SPLINE:
				if (!options.containsKey("wh_spline.num.bp")) {
					options.put("wh_spline.num.bp", BaselineCorrection.whittakerBpMid);
				}

				if (!options.containsKey("wh_spline.lambda")) {
					options.put("wh_spline.lambda", BaselineCorrection.whittakerLambdaDefault);
				}
				break;

			case LINEAR:
			case NONE:
				break;

			default:
				break;
			}
		}

		public BaselineSettings(BaselineType type) {
			this(type, null);
		}

		public BaselineType getType() {
			return type;
		}

		public Map getOptions() {
			return options;
		}

		/** Same as {@link #getOptions()}. */
		public Map getSettings() {
			return getOptions();
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof BaselineSettings) {
				BaselineSettings second = (BaselineSettings)o;
				// Options are compared after the defaults are filled in, so a CMX_SPLINE built
				// without options equals one built with the default window count given explicitly.
				return type == second.type && options.equals(second.options);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return type.hashCode() + options.hashCode() * 3;
		}
	}
}
