package bratenia.utils.gauge;

/**
 * Simple mutable bean for holding a renderable double in the range [0.0,1.0].
 */
public interface Gauge {

	/**
	 * A shared gauge that ignores every update and always reads 0.0.
	 */
	NullGauge NULL_GAUGE=new NullGauge();
	
	/** Set the new gauge value on a scale of [0.0,1.0]. */
	void setValue(double value);
	
	/** Get the current gauge value on a scale of [0.0,1.0]. */
	double getValue();

	/** Same as {@link #setValue(double)}. */
	default void setProgress(double value) {
		setValue(value);
	}
}
