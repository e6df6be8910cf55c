package bratenia.ccma.selection;

import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.core.ui.controls.quickfilter.QuickFilter;
import bratenia.ccma.common.PhaseUtils;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

/**
 * Master filter that matches all analytes with peaks that fall into the given range.
 */
public final class PeakRangeFilter extends QuickFilter<BaseCompound> {
	
	private final Range bounds;
	private final ProfilerApplication context;

	/**
	 * Create a new filter.
	 * @param context The active analysis context.
	 * @param name The filter name.
	 * @param bounds Bounds to use.
	 */
	PeakRangeFilter(ProfilerApplication context, String name, Range bounds) {
		super(name);
		Preconditions.checkArgument(context != null);
		this.context = context;
		this.bounds = bounds;
	}
	
	@Override
	public boolean matches(BaseCompound i) {
		if (i == null || bounds == null) {
			return false;
		} else {
			return matchesData(context, i, bounds);
		}
	}
	
	private static boolean matchesData(ProfilerApplication context, BaseCompound i,
			Range bounds) {
		// Only compounds already loaded into the compound cache can match. Unloaded ones are
		// rejected until loading finishes.
		Compound data = context.getOverlayLines().getCompoundSelection().getEntry(i.getId());
		if (data == null || bounds == null) {
			return false;
		} else {
			return matchesDataset(data, bounds);
		}
	}
	
	private static boolean matchesDataset(Compound d, Range bounds) {
		Preconditions.checkNotNull(d);
		Preconditions.checkNotNull(bounds);
		
		boolean match = false;
		// Stops at the first matching row. A compound with no rows never matches.
		for (int r = 0, N = d.getRowCount(); r < N; r++) {
			if (matchesRow(d, r, bounds)) {
				match = true;
				break;
			}
		}
		return match;
	}
	
	private static boolean matchesRow(Compound d, int r, Range bounds) {
		boolean match = false;
		double max = Double.NEGATIVE_INFINITY;
		double min = Double.POSITIVE_INFINITY;
		
		//	Determine the range of values for the row:
		for (int c = 0, N = ((ClusteredCompound)d).getValueCount(r); c < N; c++) {
			double value = d.getValue(r, c);
			if (value > max)
				max = value;
			if (value < min)
				min = value;
		}
		
		//	Determine how far the peak ends extend from the center of the row:
		double center = d.getCenter(r);
		// The row's peak range is measured relative to its center, so a row shifted away from its
		// center keeps the same peak width on each side.
		Range peakRange = PhaseUtils.getPeakRange(d, r);
		double highExtent = peakRange.getHigh() - center;
		double lowExtent = center - peakRange.getLow();
		
		//	Extend the range of values by these extents to reveal the true range
		//	associated with the peaks.
		Range range = new Range(max + highExtent, min - lowExtent);
		
		//	Determine if the extended range intersects with the given bounds.
		//	If it does, we have a match!
		if (range.intersects((Bounds2) bounds)) {
			match = true;
		}
		
		return match;
	}

	/**
	 * Get the bounds.
	 * @return The bounds.
	 */
	public Range getBounds() {
		return bounds;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality also requires the exact same class, so a subclass with the same name is never
		// equal to this filter.
		return super.equals(o) && getClass().equals(o.getClass());
	}
	
	@Override
	public int hashCode() {
		return super.hashCode() + getClass().getName().hashCode();
	}
}
