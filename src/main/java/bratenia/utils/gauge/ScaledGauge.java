package bratenia.utils.gauge;

/** Gauge implementation which scales the input gauge within a specific range of output. */
public class ScaledGauge extends UnitGauge
{
	private final Gauge target;
	private final double baseline;
	private final double scale;
	
	public ScaledGauge(Gauge target,double scale){
		if (target==null || scale<0 || scale>1) throw new IllegalArgumentException();
		this.target=target;
		this.scale=scale;
		// The baseline is taken once, here; for example, baseline 0.4 and scale 0.5 map input 1.0
		// to 0.9.
		this.baseline=target.getValue();
	}
	
	@Override
	public synchronized void setValue(double value){
		super.setValue(value);
		// The raw value is forwarded; the clamping in super applies only to this gauge's own
		// value.
		this.target.setValue(baseline+value*scale);
	}
}
