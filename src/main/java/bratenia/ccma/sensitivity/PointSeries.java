package bratenia.ccma.sensitivity;

import bratenia.ccma.core.units.PH;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * The values of one cluster at several pH values, in the order they were added.
 */
public class PointSeries {
    private final List<DataPoint> points = Lists.newArrayList();

    public void add(PH ph, double value) {
        points.add(new DataPoint(ph, value));
    }

    public int size() {
        return points.size();
    }

    public DataPoint getPoint(int index) {
        return points.get(index);
    }

    public PH getX(int index) {
        return points.get(index).getX();
    }

    public double getY(int index) {
        return points.get(index).getY();
    }

    public double getValue(int index) {
        return getY(index);
    }

    /** Replaces the value at the given pH, or adds it when the series has none there. */
    protected final void put(PH ph, double value) {
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).getX().equals(ph)) {
                points.set(i, new DataPoint(ph, value));
                return;
            }
        }
        add(ph, value);
    }
}
