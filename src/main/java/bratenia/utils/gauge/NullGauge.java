/*
 * Backs Gauge.NULL_GAUGE: getValue always returns 0.0, and setValue discards every value it is
 * given.
 */
package bratenia.utils.gauge;

final class NullGauge implements Gauge
{
	@Override
	public double getValue(){
		return 0.0;
	}

	@Override
	public void setValue(double value){}
}
