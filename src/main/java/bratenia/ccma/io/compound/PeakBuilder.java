package bratenia.ccma.io.compound;

import bratenia.utils.expr.Expression;
import bratenia.utils.log.Log;

/**
 * Collects one peak of a V1 compound file: center (ppm), amplitude (SI) and width (SW), each an
 * expression as the Compound Builder stores it (with variables and quoted comments).
 */
public class PeakBuilder {
    private Expression centerPpm;
    private Expression amplitudeSi;
    private Expression widthSw;

    private static Expression parse(String text, String what) {
        final Expression e = Expression.parse(text);
        if (e == null || e.isEmpty()) {
            Log.log(" * bad peak " + what + ": " + text);
        }
        return e;
    }

    public void setCenterPpm(String text) {
        centerPpm = parse(text, "center");
    }

    public void setAmplitudeSi(String text) {
        amplitudeSi = parse(text, "amplitude");
    }

    public void setWidthSw(String text) {
        widthSw = parse(text, "width");
    }

    public Expression getCenterPpm() {
        return centerPpm;
    }

    public Expression getAmplitudeSi() {
        return amplitudeSi;
    }

    public Expression getWidthSw() {
        return widthSw;
    }

    /** @return true if all three values were read and a constant amplitude or width is not negative */
    public boolean isValid() {
        return valid(centerPpm) && valid(amplitudeSi) && !(amplitudeSi.getValue() < 0) && valid(widthSw) && !(widthSw.getValue() < 0);
    }

    private static boolean valid(Expression e) {
        return e != null && !e.isEmpty();
    }
}
