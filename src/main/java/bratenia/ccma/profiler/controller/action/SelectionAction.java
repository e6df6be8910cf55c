package bratenia.ccma.profiler.controller.action;

import bratenia.ccma.filter.QuickFilterField;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Range;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

/**
 * Filters the compound table to the compounds with peaks at a location or in a region of the
 * spectrum, by putting "@ppm" or "@low high" in its quick filter field.
 */
public final class SelectionAction extends AbstractTask {
    private final ProfilerApplication host;
    private final Range ppmRange;
    private final boolean apply;

    /**
     * @param ppmRange the location (a range of zero width) or region, in ppm; null clears the filter
     * @param apply whether the filter is applied at once rather than only typed into the field
     */
    public SelectionAction(ProfilerApplication host, Range ppmRange, boolean apply) {
        super(true, false);
        Preconditions.checkNotNull(host);
        this.host = host;
        this.ppmRange = ppmRange;
        this.apply = apply;
    }

    /** The quick filter text for the range: "@1.25" for a location, "@1.2 1.3" for a region. */
    public static String filterText(Range ppmRange) {
        double low = ppmRange.getLower();
        double high = ppmRange.getUpper();
        return low == high ? "@" + low : "@" + Math.min(low, high) + " " + Math.max(low, high);
    }

    @Override
    public void run() {
        super.run();
        FxThreads.checkFxThread(true);
        QuickFilterField field = host.getCompoundTableController().getFilterField();
        if (field == null || (ppmRange != null && ppmRange.isEmpty())) {
            setNoOp(true);
        } else {
            field.setText(ppmRange == null ? "" : filterText(ppmRange));
            if (apply) {
                field.commitOrRevert();
            }
        }
    }
}
