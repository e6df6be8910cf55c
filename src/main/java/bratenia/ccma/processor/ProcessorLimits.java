/*
 * Static bounds and value formats for processor inputs, most taken over from AppDefaults and the
 * rest defined here.
 */
package bratenia.ccma.processor;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.core.units.ExpressionValue;
import bratenia.utils.range.Range;

public final class ProcessorLimits {

	public final static Range MODULET_RANGE = AppDefaults.MODULET_RANGE;
	public final static ExpressionValue MODULET_VALUE = AppDefaults.NUMBER_VALUE;

	public final static Range CALIBRANT_RANGE = new Range(0.0001, 5000.0);
	/**
	 * Uses the same 0.0001 to 5000.0 bounds as CALIBRANT_RANGE, so keep the two in step when
	 * changing either.
	 */
	public final static ExpressionValue CALIBRANT_VALUE = ExpressionValue.of(0.0001, 5000.0, 1, 5);

	public final static Range PH_RANGE = AppDefaults.PH_RANGE;
	public final static ExpressionValue PH_VALUE = AppDefaults.PH_VALUE;
	public final static ExpressionValue PH_REFERENCE_VALUE = AppDefaults.PH_REFERENCE_VALUE;

	public final static ExpressionValue ZERO_ORDER_PHASE_VALUE = ExpressionValue.of(-99999.0, 99999.0, 2, 2);
	public final static ExpressionValue FIRST_ORDER_PHASE_VALUE = ExpressionValue.of(-99999.0, 99999.0, 2, 2);

	/**
	 * Refers to the same Range object as CALIBRANT_RANGE, so custom CSI values share the calibrant
	 * bounds.
	 */
	public final static Range CUSTOM_CSI_RANGE = ProcessorLimits.CALIBRANT_RANGE;

	public final static Range SHIM_RANGE = AppDefaults.SHIM_RANGE;
	public final static ExpressionValue SHIM_VALUE = AppDefaults.NUMBER_VALUE;
	public final static ExpressionValue BASELINE_VALUE = AppDefaults.BASELINE_VALUE;

}
