package bratenia.utils.gauge;

/** Basic gauge implementation that simply enforces [0.0,1.0] as the possible output range. */
public class UnitGauge implements Gauge
{
	private double value=0;
	
	public UnitGauge(){}
	
	@Override
	public synchronized double getValue(){
		assert(value>=0 && value<=1);
		return value;
	}

	@Override
	public synchronized void setValue(double value){
		// Clamps the value; for example, 1.7 is stored as 1 and -0.2 as 0.
		this.value=Math.min(1,Math.max(0,value));
	}
}
