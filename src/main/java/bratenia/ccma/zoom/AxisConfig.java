package bratenia.ccma.zoom;

import java.util.Map;
import java.util.WeakHashMap;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.util.Duration;

/**
 * Applies a zoom to a view's {@link ZoomController}: at once, or as a short animation through the
 * ranges between the current zoom and the new one, during which the controller reports that it is
 * animating.
 */
final class AxisConfig {
    /** How long an animated zoom takes. */
    private static final Duration DURATION = Duration.millis(250);

    /** The animation each controller runs, stopped when a new zoom starts before it ends. */
    private static final Map<ZoomController, Timeline> RUNNING = new WeakHashMap<>();

    private AxisConfig() {
    }

    static void setZoom(final ZoomableView view, final ZoomRange range) {
        final ZoomController zoom = view.getZoomController();
        final Timeline previous = RUNNING.remove(zoom);
        if (previous != null) {
            previous.stop();
            zoom.setAnimating(false);
        }
        zoom.setZoomState(range);
    }

    static void animateZoom(final ZoomableView view, final ZoomRange range) {
        final ZoomController zoom = view.getZoomController();
        final ZoomRange from = zoom.getZoom();
        final DoubleProperty t = new SimpleDoubleProperty(0.0);
        t.addListener((obs, o, n) -> zoom.setZoomState(between(from, range, n.doubleValue())));
        final Timeline timeline = new Timeline(new KeyFrame(DURATION, new KeyValue(t, 1.0, Interpolator.EASE_BOTH)));
        timeline.setOnFinished(e -> {
            RUNNING.remove(zoom, timeline);
            zoom.setZoomState(range);
            zoom.setAnimating(false);
        });
        final Timeline previous = RUNNING.put(zoom, timeline);
        if (previous != null) {
            previous.stop();
        }
        zoom.setAnimating(true);
        timeline.play();
        if (timeline.getStatus() != Animation.Status.RUNNING) {
            timeline.getOnFinished().handle(null);
        }
    }

    /** The range the fraction f of the way from a to b. */
    static ZoomRange between(final ZoomRange a, final ZoomRange b, final double f) {
        return new ZoomRange(a.getX0() + f * (b.getX0() - a.getX0()), a.getX1() + f * (b.getX1() - a.getX1()),
                a.getY0() + f * (b.getY0() - a.getY0()), a.getY1() + f * (b.getY1() - a.getY1()));
    }
}
