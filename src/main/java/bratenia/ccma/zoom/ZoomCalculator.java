/*
 * A modal dialog that lets the user set the spectrum view's zoom per axis. buildContent fills the
 * fields from the zoom controller's coordinates when they are a Double[]; otherwise it fills them
 * from the whole viewport and selects the full extent. When OK is pressed, toZoomRange turns the
 * entered ppm and SI bounds into points, then into fractions from 0 to 1 of the viewport, and any
 * other button leaves a null result. The constructor needs the graph to have a spectrum, because
 * both of these steps convert through it.
 */
package bratenia.ccma.zoom;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.widgets.GroupPane;

import com.google.common.base.Preconditions;

import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The set-zoom dialog: for each axis either the full extent or a range (x in ppm, y in SI units).
 * Its result is the {@link ZoomRange} asked for, or null when cancelled.
 */
public final class ZoomCalculator extends ButtonDialog {
    /**
     * Both the shown and the accepted decimals of every bound field.
     */
    private static final int DECIMALS = 4;

    private final GraphView view;
    private final AxisFields x = new AxisFields();
    private final AxisFields y = new AxisFields();

    public ZoomCalculator(final GraphView view) {
        super(view.getWindow(), CommonMessages.zoomDialogTitle$, null, true, true);
        // Fails at construction when there is no spectrum, instead of later when building or
        // converting.
        Preconditions.checkNotNull(view.getGraphModelProvider().getSpectrum());
        this.view = view;
    }

    /** Shows the dialog and waits for it to close. */
    public ButtonDialog prompt() {
        return show();
    }

    @Override
    protected Region buildContent() {
        final Object coords = view.getSpectrumView().getZoomController().getZoomCoordinates();
        // Any other kind of coordinates counts as not zoomed: the fields then show the whole
        // viewport and the full-extent choice is selected.
        final boolean zoomed = coords instanceof Double[];
        final Double[] c = zoomed ? (Double[]) coords : fullCoordinates();
        // Sorted with min and max so the left field always gets the smaller value, whichever order
        // the pair came in.
        x.init(zoomed, Math.min(c[0], c[1]), Math.max(c[0], c[1]), Unit.PPM.getLabel());
        y.init(zoomed, Math.min(c[2], c[3]), Math.max(c[2], c[3]), YScale.SI.getLabel());
        final VBox content = new VBox(UiScale.em(1.0),
                new GroupPane(CommonMessages.zoomDialogXAxisBorderTitle$, x.build()),
                new GroupPane(CommonMessages.zoomDialogYAxisBorderTitle$, y.build()));
        content.setFillWidth(true);
        return content;
    }

    @Override
    protected void onButtonPressed(final ButtonBase button) {
        // The result is set before super handles the button, so it is in place when the dialog
        // closes.
        setResult(button == getOkButton() ? toZoomRange() : null);
        super.onButtonPressed(button);
    }

    /** Axis values of the full view, in the order ppm low, ppm high, SI low, SI high. */
    private Double[] fullCoordinates() {
        final SpectralAxis axis = view.getGraphModelProvider().getSpectrum();
        final Rectangle2D v = view.getSpectrumView().getViewport();
        // The x pair is read at maxX and then at minX, and the y pair at minY and then at maxY;
        // buildContent sorts each pair anyway.
        return new Double[] {
            axis.convertUnit(Unit.PTS, Unit.PPM, v.getMaxX()), axis.convertUnit(Unit.PTS, Unit.PPM, v.getMinX()),
            axis.convertYScale(YScale.PTS, YScale.SI, v.getMinY()), axis.convertYScale(YScale.PTS, YScale.SI, v.getMaxY()) };
    }

    /** Maps the values entered to fractions of the full view, as the zoom controller reads its coordinates. */
    private ZoomRange toZoomRange() {
        final SpectralAxis axis = view.getGraphModelProvider().getSpectrum();
        final Rectangle2D v = view.getSpectrumView().getViewport();
        // These defaults mean the full extent for any axis not set to a range.
        double x0 = 0.0, x1 = 1.0, y0 = 0.0, y1 = 1.0;
        if (x.isRange()) {
            // For example, with viewport minX 0 and width 1000, a high value at point 200 and a
            // low value at point 600 give a 0.2 and b 0.6, so x0 is 0.2 and x1 is 0.6.
            final double a = (axis.convertUnit(Unit.PPM, Unit.PTS, x.high()) - v.getMinX()) / v.getWidth();
            final double b = (axis.convertUnit(Unit.PPM, Unit.PTS, x.low()) - v.getMinX()) / v.getWidth();
            x0 = clamp(Math.min(a, b));
            x1 = clamp(Math.max(a, b));
        }
        if (y.isRange()) {
            // This is a fraction measured down from maxY. For example, with minY 0 and height 100,
            // a high value at point 80 gives a 0.2 and a low value at point 20 gives b 0.8.
            final double a = 1.0 + (v.getMinY() - axis.convertYScale(YScale.SI, YScale.PTS, y.high())) / v.getHeight();
            final double b = 1.0 + (v.getMinY() - axis.convertYScale(YScale.SI, YScale.PTS, y.low())) / v.getHeight();
            y0 = clamp(Math.min(a, b));
            y1 = clamp(Math.max(a, b));
        }
        // If clamping collapses either axis to a single value, such as both bounds lying beyond
        // the same edge, the whole zoom falls back to FULL for both axes.
        return x0 == x1 || y0 == y1 ? ZoomRange.FULL : new ZoomRange(x0, x1, y0, y1);
    }

    private static double clamp(final double v) {
        // Keeps out-of-view entries at the viewport's edge.
        return Math.max(0.0, Math.min(1.0, v));
    }

    /** The full-extent/range choice and the two bounds of one axis. */
    private static final class AxisFields {
        private final ToggleGroup choice = new ToggleGroup();
        private final RadioButton full = new RadioButton(CommonMessages.zoomDialogMaxZoomRadioButtonText$);
        private final RadioButton range = new RadioButton(CommonMessages.zoomDialogRangeRadioButtonText$);
        private NumberField from;
        private NumberField to;
        private String unit;

        void init(final boolean ranged, final double low, final double high, final String unitLabel) {
            full.setToggleGroup(choice);
            range.setToggleGroup(choice);
            (ranged ? range : full).setSelected(true);
            // No limits on the value, only on its decimals.
            from = new NumberField(ExpressionValue.bounded(-Double.MAX_VALUE, Double.MAX_VALUE, DECIMALS, DECIMALS), low);
            to = new NumberField(ExpressionValue.bounded(-Double.MAX_VALUE, Double.MAX_VALUE, DECIMALS, DECIMALS), high);
            from.setPrefColumnCount(8);
            to.setPrefColumnCount(8);
            // Both fields stay disabled while the full extent is chosen.
            from.disableProperty().bind(full.selectedProperty());
            to.disableProperty().bind(full.selectedProperty());
            unit = unitLabel;
        }

        VBox build() {
            final HBox row = new HBox(UiScale.em(0.5), range, from, new Label("-"), to, new Label(unit));
            row.setAlignment(Pos.BASELINE_LEFT);
            return new VBox(UiScale.em(0.5), full, row);
        }

        boolean isRange() {
            // An empty field makes the axis count as full extent. Callers check this first, so low
            // and high only read fields that hold values.
            return range.isSelected() && from.getValue() != null && to.getValue() != null;
        }

        double low() {
            return from.getValue().doubleValue();
        }

        double high() {
            return to.getValue().doubleValue();
        }
    }
}
