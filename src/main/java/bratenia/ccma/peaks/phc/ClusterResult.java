package bratenia.ccma.peaks.phc;

import bratenia.ccma.customizer.fitting.phc.PhcResult;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * The pH curves found for the clusters of a compound, over the pH range of the data: for each
 * cluster the expression of its center and those of the upper and lower bounds of its transform
 * window, all in the variable ph.
 */
public final class ClusterResult implements PhcResult
{
    private final Range range;
    private final List<Expression> curves = new ArrayList<>();
    private final List<Expression> upperCurves = new ArrayList<>();
    private final List<Expression> lowerCurves = new ArrayList<>();

    public ClusterResult(final Range range)
    {
        this.range = Preconditions.checkNotNull(range);
    }

    public Range getRange()
    {
        return range;
    }

    public void addCluster(final Expression curve, final Expression upper, final Expression lower)
    {
        curves.add(Preconditions.checkNotNull(curve));
        upperCurves.add(upper);
        lowerCurves.add(lower);
    }

    public int getClusterCount()
    {
        return curves.size();
    }

    @Override
    public int getSeriesCount()
    {
        return getClusterCount();
    }

    @Override
    public int size()
    {
        return getClusterCount();
    }

    @Override
    public Expression getCurve(final int cluster)
    {
        return curves.get(cluster);
    }

    @Override
    public Expression getUpperCurve(final int cluster)
    {
        return upperCurves.get(cluster);
    }

    @Override
    public Expression getLowerCurve(final int cluster)
    {
        return lowerCurves.get(cluster);
    }
}
