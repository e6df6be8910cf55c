/*
 * Collects baseline-correction input from parsed text and turns it into a BaselineCorrection.
 * addKnot appends one knot per call, setBCHints can fix the interpolation type and its parameters,
 * and toEffect combines both. Knots keep their insertion order and are passed on as an array in
 * that order. Check isValid before toEffect, because toEffect only asserts it.
 */
package bratenia.ccma.parse.effect;

import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.effect.BaselineCorrection;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.conversion.ConversionSettings.BaselineSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;

public final class BaselineBuilder extends EffectBuilder {
    /**
     * Knots that fail to parse are stored as null rather than dropped, so isValid can reject the
     * whole baseline instead of quietly using fewer points.
     */
    private List knots = Lists.newArrayList();

    private BaselineType baselineType = null;

    /**
     * Holds the parameters read by BaselineCorrection.readParameters. It stays empty unless
     * setBCHints receives a type other than NONE.
     */
    private Map hints = new HashMap();

    @Override
    public boolean isValid() {
        boolean valid = true;
        // There must be atleast 2 knots to have a valid baseline.
        if (knots.size() >= 2) {
            // A single null knot is enough to reject the whole baseline.
            for (Iterator iterator = knots.iterator(); iterator.hasNext();) {
                final Point2D point2D = (Point2D) iterator.next();
                if (point2D == null) {
                    Log.log(" * bad knot found");
                    valid = false;
                    break;
                }
            }
        } else {
            Log.log(" * bad baseline");
            valid = false;
        }
        return valid;
    }

    public void setBCHints(String type, String hints_) {
        final BaselineType baselineType_ = BaselineType.fromKey(type);
        // A NONE type leaves the earlier hints and type untouched, so toEffect goes back to
        // choosing the type from the knot count.
        if (baselineType_ != BaselineType.NONE) {
            // Get the baseline parameters.
            this.hints = bratenia.ccma.baseline.BaselineCorrection.readParameters(baselineType_, hints_);
            this.baselineType = baselineType_;
        }
    }

    public void addKnot(String x, String y) {
        Point2D knot = null;
        try {
            final double x_ = Double.parseDouble(x);
            final double y_ = Double.parseDouble(y);
            knot = new Point2D(x_, y_);
        } catch (NumberFormatException nex) {
            knot = null;
        }
        this.knots.add(knot);
    }

    @Override
    /* package */Correction toEffect(Spectrum spectrum) {
        assert isValid();
        // For example, three knots give CMX_SPLINE and two give LINEAR. The chosen type is written
        // back into the field, so a later call reuses it even if more knots have been added since.
        if (this.baselineType == null) {
            // Without an explicit baseline type the interpolation method depends on the number of knots.
            this.baselineType = this.knots.size() > 2 ? BaselineType.CMX_SPLINE : BaselineType.LINEAR;
        }
        final BaselineSettings baselineSettings = new BaselineSettings(this.baselineType, this.hints);
        final BaselineCorrection baselineCorrection = new BaselineCorrection(baselineSettings, (Point2D[]) this.knots.toArray(new Point2D[this.knots.size()]));
        return baselineCorrection;
    }
}
