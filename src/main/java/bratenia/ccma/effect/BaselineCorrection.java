package bratenia.ccma.effect;

import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.conversion.ConversionSettings.BaselineSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.utils.StringUtils2;
import bratenia.utils.math.DataPoint;
import bratenia.utils.numeric.Interpolator;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;

/**
 * Applies a baseline correction to the input spectrum by subtracting a curve
 * interpolated through a set of breakpoints.<p>
 * 
 * This is an immutable type. A new instance of this class can be constructed from 
 * each non-private constructor. Each mutator method of this class (<em>a fluent 
 * mutator</em>) is used to construct modified instances of this class.
 */
public final class BaselineCorrection extends Correction implements Iterable<Point2D> {
    
    /**
     * Compares two Point2D objects for order. This class compares only the x 
     * fields of two distinct Point2D objects, ignoring the y component.
     */
    private static class PointComparator implements Comparator {
        /**
         * Breakpoints closer than 0.01 apart in x compare as equal, so this ordering is not
         * transitive; three points at x 0.0, 0.006 and 0.012 give a == b and b == c but a < c.
         */
        private PointComparator() {}
        
        public int compareByX(Point2D a, Point2D b) {
            double ax, bx;
            ax = a.getX();
            bx = b.getX();            
            // The 0.01 tolerance here must match the 0.01 step used by uniquePoint, or shifted
            // points could still compare equal.
            if (Math.abs(ax - bx) < 0.01) {
                return 0;
            }            
            return (ax - bx) < 0 ? -1 : 1;
        }
        
        @Override
        public int compare(Object o1, Object o2) {
            return compareByX((Point2D)o1, (Point2D)o2);
        }
    }//end pointcomparator
    
    /**
     * Shared by sorting and by uniquePoint so that "distinct" means the same thing for both.
     */
    static private final Comparator<Point2D> pointComparator = new PointComparator();
    
    /**
     * Kept sorted by x and unmodifiable; this list alone feeds the interpolator, equals and
     * hashCode.
     */
    private final List<Point2D> breakpoints;
    /**
     * Indexed in insertion order, not x order, so an index stays stable across edits; removed
     * points leave a null slot, which is why this can be longer than breakpoints.
     */
    private final List<Point2D> points;
    /**
     * Maps each live point to its slot in points; it always has exactly as many entries as
     * breakpoints.
     */
    private final Map<Point2D, Integer> indexByPoint;
    private final Interpolator interpolator;
    private final BaselineSettings interpolation;
    
    /**
     * Constructs a new baseline correction with the given interpolation settings using the
     * specified points as breakpoints for the baseline.
     * 
     * @param interpolation for this baseline (required)
     * @param breakpoints to interpolate (required - order doesn't matter, points with a
     * coinciding x value are shifted to keep them distinct)
     * @throws {@link NullPointerException} if the breakpoints vararg parameter or interpolation 
     * is null
     * @throws {@link IllegalArgumentException} if fewer than 2 points are supplied
     */
    public BaselineCorrection(final BaselineSettings interpolation, final Point2D... breakpoints) {
        // Checked before the null check on interpolation, so a short breakpoint array is reported
        // even when interpolation is also null.
        if (breakpoints.length < 2) {
            throw new IllegalArgumentException("must have at least 2 breakpoints");
        }
        
        Preconditions.checkNotNull(interpolation);
        this.interpolation = interpolation;
        
        // A linked list lets each later point be made unique against the ones already accepted, in
        // argument order.
        List<Point2D> bps = Lists.newLinkedList();
        for (Point2D p : breakpoints) {
            // A duplicate x is moved down in steps of 0.01; for example, 5.0 given twice becomes
            // 5.0 and 4.99.
            p = uniquePoint(p, bps);
            bps.add(p);
        }
        
        // sortedView sorts bps in place, so the interpolator built next sees the same x-ascending
        // order.
        this.breakpoints = sortedView(bps);
        this.interpolator = buildInterpolator(bps);
        
        // A new instance has no removed slots yet, so the point indices match the sorted
        // breakpoint indices.
        this.points = this.breakpoints;
        this.indexByPoint = indexMap(this.points);
        
        assert this.points.size() >= this.breakpoints.size();
        assert this.breakpoints.size() == indexByPoint.size();
    }//end constructor

    
    /**
     * Constructs a new {@link BaselineCorrection} in which the set breakpoints are
     * interpolated using a linear spline.
     * 
     * @param x1 x coordinate of first breakpoint
     * @param y1 y coordinate of first breakpoint
     * @param x2 x coordinate of second breakpoint
     * @param y2 y coordinate of second breakpoint
     */
    public BaselineCorrection(final double x1, final double y1,
                              final double x2, final double y2) {
        this(new BaselineSettings(BaselineType.LINEAR),
             new Point2D(x1, y1), new Point2D(x2, y2));
    }
    
        
    /**
     * The lists and map are used as given, with no copy; callers must pass collections nobody else
     * changes. A null breakpoints list becomes empty, which makes buildInterpolator throw.
     */
    private BaselineCorrection(List<Point2D> breakpoints, List<Point2D> points,
                               Map<Point2D, Integer> indexByPoint, BaselineSettings interpolation) {
        if (breakpoints == null) {
            breakpoints = Lists.newLinkedList();
        }
        
        this.interpolation = interpolation;

        this.breakpoints = sortedView(breakpoints);
        this.interpolator = buildInterpolator(breakpoints);
        
        this.points = points;
        this.indexByPoint = indexByPoint;
        
        assert this.points.size() >= this.breakpoints.size();
        assert this.breakpoints.size() == indexByPoint.size();
    }//end constructor (no defensive copying)

    
    /**
     * Sorts the given list in place and returns an unmodifiable view of it, not a copy.
     */
    private static List<Point2D> sortedView(List<Point2D> bps) {
        Collections.sort(bps, pointComparator);
        return Collections.unmodifiableList(bps);
    }//end sortedView
    
    
    /**
     * Shifts the given point to lower x values until no point in the list
     * shares its x value.
     */
    private Point2D uniquePoint(Point2D p, List<Point2D> points) {
        boolean again;
        do {
            again = false;
            for (Point2D s : points) {
                if (pointComparator.compare(p, s) == 0) {
                    p = new Point2D(p.getX() - 0.01, p.getY());
                    again = true;
                    break;
                }
            }
        } while (again);
        
        return p;
    }
    
    
    private static Map<Point2D, Integer> indexMap(List<Point2D> points) {
        Map<Point2D, Integer> indexByPoint = Maps.newHashMap();
        for (int i = 0; i < points.size(); i++) {
            indexByPoint.put(points.get(i), i);
        }
        return indexByPoint;
    }
    
    
    /**
     * The arrays follow list order, so the list must already be sorted by x before this is called.
     */
    private static Interpolator buildInterpolator(final List<Point2D> breakpoints) {
        if (breakpoints.size() < 2) {
            throw new IllegalArgumentException();
        }
        
        double[] xp = new double[breakpoints.size()];
        double[] bp = new double[xp.length];
        
        int i = 0;
        for (Point2D p : breakpoints) {
            xp[i] = p.getX();
            bp[i] = p.getY();
            i++;
        }

        return new Interpolator(xp, bp);
    }//end buildInterpolator
    
    
    /**
     * Returns a new baseline correction in which the point at the given index
     * has been replaced with the given point.
     * 
     * @param index of the point to replace
     * @param breakpoint the new breakpoint to use at the given index (required)
     * @return a new {@link BaselineCorrection} using updated breakpoints 
     * @throws {@link IllegalArgumentException} if the index is out of bounds or if 
     * the given breakpoint is null.
     */
    public BaselineCorrection replacePoint(final int index, final Point2D breakpoint) {
        // Index bounds are checked against slots, including removed ones; getPoint then rejects an
        // empty slot.
        if (index < 0 || index >= points.size() || breakpoint == null) {
            throw new IllegalArgumentException();
        }
        
        // Made unique against all breakpoints, including the one being replaced, so a new point at
        // the same x as the old one is still shifted by 0.01.
        Point2D b = uniquePoint(breakpoint, breakpoints);
        
        final List<Point2D> bp = new LinkedList<Point2D>(breakpoints);
        Point2D old = this.getPoint(index);
        bp.remove(old);
        bp.add(b);
        
        List<Point2D> pp = new ArrayList<Point2D>(this.points); 
        pp.set(index, b);
        pp = Collections.unmodifiableList(pp);
        
        Map<Point2D, Integer> ii = new HashMap<Point2D, Integer>(this.indexByPoint);
        Integer removed = ii.remove(old);
        // Holds because indexByPoint and points agree for every live slot.
        assert removed == index;
        ii.put(b, index);
        ii = Collections.unmodifiableMap(ii);
        
        return new BaselineCorrection(bp, pp, ii, interpolation);
    }
    
    
    /**
     * Returns a new {@link BaselineCorrection} that is composed of this
     * baseline with the addition of the given breakpoint.
     * 
     * @param breakpoint to add to the set of breakpoints
     * @return a new {@link BaselineCorrection} using additional breakpoints
     * @throws {@link IllegalArgumentException} if the given breakpoint is null
     */
    public BaselineCorrection addPoint(final Point2D breakpoint) {
        if (breakpoint == null) {
            throw new IllegalArgumentException();
        }
        
        Point2D b = uniquePoint(breakpoint, breakpoints);
        
        List<Point2D> bp = new LinkedList<Point2D>(breakpoints);
        bp.add(b);
        
        List<Point2D> pp = new ArrayList<Point2D>(this.points);
        pp.add(b);
        pp = Collections.unmodifiableList(pp);
        
        int index = pp.size() - 1;
        Map<Point2D, Integer> ii = new HashMap<Point2D, Integer>(this.indexByPoint);
        ii.put(b, index);
        ii = Collections.unmodifiableMap(ii);
        
        return new BaselineCorrection(bp, pp, ii, interpolation);
    }//end addpoint
    

    /**
     * Returns a new {@link BaselineCorrection} that is composed of this baseline
     * with the point at the specified index removed from the set of breakpoints.
     * If only 2 breakpoints remain, this baseline is returned unchanged.
     * 
     * @param index of the point to remove
     * @return a new {@link BaselineCorrection} with the breakpoint at the specified
     * index removed
     * @throws {@link IllegalArgumentException} if the index is out of bounds
     */
    public BaselineCorrection removePoint(final int index) {
        if (index < 0 || index >= points.size()) {
            throw new IllegalArgumentException();
        }
        
        // Returns this unchanged instead of throwing, so a caller must compare breakpointCount to
        // see whether anything was removed.
        if (breakpoints.size() <= 2) {
            // keep at least two breakpoints
            return this;
        }
        
        List<Point2D> bp = new LinkedList<Point2D>(breakpoints);
        Point2D old = getPoint(index);
        bp.remove(old);
        
        List<Point2D> pp = new ArrayList<Point2D>(this.points);
        // The slot is set to null rather than removed, so the indices of later points do not
        // shift.
        pp.set(pp.indexOf(old), null);
        pp = Collections.unmodifiableList(pp);
        
        Map<Point2D, Integer> ii = new HashMap<Point2D, Integer>(indexByPoint);
        assert ii.containsKey(old);
        ii.remove(old);
        ii = Collections.unmodifiableMap(ii);
        
        return new BaselineCorrection(bp, pp, ii, interpolation);
    }
    
    
    /**
     * Returns the number of breakpoints present in this Baseline.
     * 
     * @return the number of breakpoints present in this Baseline
     */
    public int breakpointCount() {
        assert breakpoints.size() != 1;
        return breakpoints.size();
    }
    
    
    /**
     * Return the breakpoint with the given index in the range [0, breakpointCount()).
     * 
     * @param index of the breakpoint to return
     * @return the breakpoint at the given index
     * @throws {@link ArrayIndexOutOfBoundsException} if no breakpoint exists at the given index
     */
    public Point2D getBreakpoint(final int index) {
        if (index < 0 || index >= breakpoints.size()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        
        return breakpoints.get(index);
    }
    
    
    /**
     * Returns the point stored at the given index; removed points leave
     * an empty slot at their index.
     * 
     * @param index of the point to return
     * @return the point with the given index
     * @throws {@link IndexOutOfBoundsException} if the index is out of bounds
     * @throws {@link IllegalArgumentException} if the point at the index has been removed
     */
    public Point2D getPoint(final int index) {
        Point2D p = points.get(index);
        if (p == null) {
            throw new IllegalArgumentException();
        }
        return p;
    }
    
    
    /**
     * Looks up by Point2D equality, so it needs the exact stored point, including any x shift made
     * by uniquePoint. Throws IllegalArgumentException for a point that is not present.
     */
    public int indexOf(final Point2D p) {
        Integer i = indexByPoint.get(p);
        if (i == null) {
            throw new IllegalArgumentException();
        }

        return i.intValue();
    }//end indexOf
    
    
    /**
     * Returns the baseline interpolation settings that this baseline correction uses.
     * 
     * @return the baseline interpolation settings that this baseline correction uses
     */
    public BaselineSettings getInterpolation() {
        return interpolation;
    }
    
    
    /**
     * Returns the y value of the interpolated baseline at the given x coordinate.
     * 
     * @param x coordinate to evaluate the baseline at
     * @return the y value of the interpolated baseline
     */
    public double valueAt(final double x) {
        return interpolator.interpolate(x);
    }//end valueAt
    
    
    /**
     * Compares only the sorted breakpoints; point indices and interpolation settings are ignored,
     * so two baselines that differ only in interpolation type are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof BaselineCorrection) {
            BaselineCorrection that = (BaselineCorrection)other;
            return this.breakpoints.equals(that.breakpoints);
        } else {
            return false;
        }
    }//end equals
    
    
    @Override
    public int hashCode() {
        // A plain sum, which does not depend on order, to stay consistent with equals on the
        // sorted list.
        int h = 0;
        for (Point2D b : breakpoints) {
            h += b.hashCode();
        }
        return h;
    }
    
    
    /**
     * True when every breakpoint has y of 0, meaning the baseline subtracts nothing; correct then
     * skips the work, and EffectHistory.append drops the effect.
     */
    @Override
    public boolean isComplex() {
        for (Point2D b : breakpoints) {
            if (b.getY() != 0) {
                return false;
            }
        }
        
        return true;
    }
    
    
    @Override
    double[] correct(final double[] data, final boolean inPlace) {
        final int n = data.length;        
        final double[] result;
        if (inPlace) {
            result = data;
        } else {
            result = new double[n];
            System.arraycopy(data, 0, result, 0, n);
        }
        
        if (!isComplex()) {
            for (int i = 0; i < n; i++) {
                // The baseline is evaluated at the array index, so breakpoint x values are in data
                // points.
                result[i] -= valueAt(i);
            }
        }
        
        return result;
    }//end correct;

    
    @Override
    DataPoint[] correctToComplex(final double[] data, final boolean inPlace) {
        return ComplexArrays.toComplex(correct(data, inPlace));
    }
    
    
    @Override
    double[] correctReal(final DataPoint[] data, final boolean inPlace) {
        if (data == null) {
            throw new IllegalArgumentException();
        }
        
        // toReal yields a new array, so it is corrected in place no matter what inPlace says.
        return this.correct(ComplexArrays.toReal(data), true);
    }
   
    
    @Override
    DataPoint[] correctComplex(DataPoint[] data, final boolean inPlace) {
        return ComplexArrays.toComplex(correctReal(data, inPlace));
    }
    

    @Override
    Domain domain() {
        return Domain.FREQ;
    }
    
    
    @Override
    public String toString() {
        return StringUtils2.format("[Baseline Correction using %d breakpoints]",
                new Object[]{Integer.valueOf(this.breakpointCount())});
    }//end toString
    
    
    @Override
    public String describe() {
        return this.toString();
    }

       
    @Override
    public Iterator<Point2D> iterator() {
        return this.breakpoints.iterator();
    }


    /** Same as {@link #getInterpolation()}. */
    public BaselineSettings getMethod()
    {
        return getInterpolation();
    }

    /** @return true if the baseline has no breakpoints */
    public boolean isEmpty()
    {
        return breakpointCount() == 0;
    }
}
