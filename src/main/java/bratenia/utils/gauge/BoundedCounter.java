package bratenia.utils.gauge;

/**
 * Allows a counter to wrap an underlying gauge by translating counts into percentages.
 */
public final class BoundedCounter
{
	private final Gauge gauge;
	private int max=0;
	
	public BoundedCounter(Gauge gauge,int max){
		if(gauge==null || max<=0) throw new IllegalArgumentException();
		this.gauge=gauge;
		this.max=max;
	}
	
	public int getCount(){
		// Rounds the fraction back to a count; for example, 0.35 of max 10 reads as 4.
		return (int)Math.round(gauge.getValue()*max);
	}
	
	public void setCount(int count){
		// Clamps the count to [0,max], so overshooting adds stop at max.
		count=Math.max(0,Math.min(max,count));
		gauge.setValue(((double)count)/max);
	}
	
	public void increment(){
		add(1);
	}
	
	public void add(int num){
		// Only positive steps are allowed; setCount must be used to go down.
		if(num<=0) throw new IllegalArgumentException();
		setCount(getCount()+num);
	}
}
