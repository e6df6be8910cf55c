/*
 * Turns a plain primary-button click or drag on the spectrum into a new breakpoint on the baseline
 * correction being edited, and pushes the result onto the owner's undo handling. The active flag
 * is bound to "neither shortcut nor Shift down" in the constructor and unbound in dispose. Without
 * the shortcut key, the clicked X is rounded to a spectrum point index. That position is then
 * replaced by a regression point computed from the spectrum values and the point mask. With the
 * shortcut key down, the raw position is used.
 */
package bratenia.ccma.baseline2;

import bratenia.ccma.chart.input.LineDragTool;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.BaselineCorrection;
import bratenia.ccma.ui.scene.ModifierTrackingScene;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * A tool that allows for the addition of baseline correction points by clicking on a spectrum.
 */
public final class BaselinePointTool extends LineDragTool
{
    private final BaselineTool owner;
    private final boolean[] pointMask;

    /**
     * @param owner
     * @param pointMask a mask with one entry per spectrum point
     */
    public BaselinePointTool(BaselineTool owner, boolean[] pointMask)
    {
        super(owner.getHost(), false);
        Preconditions.checkNotNull(pointMask);
        // Because the mask length equals the point count, any index valid for the spectrum points
        // is also valid for the mask.
        Preconditions.checkArgument(pointMask.length == owner.getHost().getProcessorSettings().getSpectralAxis().getPointCount());

        this.owner = owner;
        this.pointMask = pointMask;
        setLineId(OverlayLinesProcessor.PROC_TOOL_LINE_ID);
        WidgetPane.setWidgetIndex(this, 59);
        installListeners();
    }

    @Override
    public void dispose()
    {
        uninstallListeners();
        super.dispose();
    }

    private void installListeners()
    {
        ModifierTrackingScene trackingScene = owner.getHost().getModifierTracker();
        // Stays bound until uninstallListeners, which dispose calls before the base disposal.
        activeProperty().bind(trackingScene.shortcutDownProperty().not().and(trackingScene.shiftDownProperty().not()));
    }

    private void uninstallListeners()
    {
        activeProperty().unbind();
    }

    @Override
    protected void onDrag(Point2D position, boolean dragStarted, MouseEvent event)
    {
        SpectralAxis spectrum = owner.getHost().getProcessorSettings().getSpectralAxis();
        BaselineCorrection baselineCorrection = (BaselineCorrection) owner.getTarget();
        // Nothing is added when the spectral axis or its points are missing.
        boolean attached = spectrum != null && spectrum.getPoints() != null;
        boolean plainClick = (event.getButton() == MouseButton.PRIMARY) && !event.isShiftDown();

        if (attached && plainClick) {
            assert spectrum != null;  // always true at this point
            double[] spectrumPoints = spectrum.getPoints();
            Point2D actualPosition = position;
            if (!event.isShortcutDown()) {
                // The X coordinate is treated as a point index, e.g. 41.6 becomes 42; an
                // out-of-range index keeps the raw position.
                int index = (int) Math.round(actualPosition.getX());
                if ((index >= 0) && (index < spectrumPoints.length)) {
                    actualPosition = bratenia.ccma.baseline.BaselineCorrection.regressionPoint(index, spectrumPoints, pointMask);
                }
            }

            // The correction returned by addPoint, not the current target, is what goes to
            // pushUndo.
            BaselineCorrection correction = baselineCorrection.addPoint(actualPosition);
            owner.pushUndo(correction, true);
        }
    }
}
