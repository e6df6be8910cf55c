package bratenia.ccma.csi.panel;

import bratenia.ccma.application.Limits;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.calibration.Calibrations;
import bratenia.ccma.core.math.LogCurve;
import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.spectrum.fitting.CsiFitter;
import bratenia.ccma.core.view.chart.drag.DragMath;
import bratenia.ccma.core.view.chart.shapes.CRangeLine;
import bratenia.ccma.core.view.chart.shapes.RangeCurve;
import bratenia.utils.ranges.DoubleRange;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;

/**
 *  Static helpers that derive updated CSI targets from edits and drags.
 */
public class CsiEditor {

	/**
	 *  Returns the current target with the given calibration; when the calibration
     *  changes, the remaining parameters are refitted on a copy of the spectral axis.
	 */
	public static CalibrationEditor withParams(CsiTab tab, Calibration target) {
		Preconditions.checkNotNull(tab);
		Preconditions.checkNotNull(target);

		CalibrationEditor oldEditor = tab.getTarget();
		final Calibration oldParams = oldEditor.getCalibration();
		final SpectralAxis axis = tab.getChartContext().getOverlayProcessor().getSpectralAxis();
		CalibrationEditor editor = oldEditor;

		// An equal calibration returns the current target unchanged, skipping the refit.
		if ( ! target.equals(oldParams)) {
			// work on a copy so the displayed spectrum is left untouched
			SpectralAxis copy = new SpectralAxis(axis);
			copy.setSpectrumData(axis.getSpectrumData());
	    	copy.setSpectrum(copy.getSpectrum().withCalibration(target));

			if (target.isImaginary()) {
                // An imaginary calibration is fitted against the reference calibration with a
                // linear scale; the result takes height, center and width from the fit in that
                // order.
                copy.setSpectrum(copy.getSpectrum().withCalibration(Calibrations.REFERENCE).withLogScale(false));
				
				final double[] values = CsiFitter.fit(copy, true);

				editor = editor.withCalibration(target)
						.withLogScale(false)
						.withHeight(values[0])
						.withCenter(values[1])
						.withWidth(values[2]);
			} else {
				final double[] values = CsiFitter.fit(copy, false);

				// This reads the old calibration, not the new one, so the height is refitted only
				// when leaving an imaginary, linear target.
				final Calibration oldCalibration = oldEditor.getCalibration();
                final boolean logValue = oldEditor.isLogScale();
				final boolean fixCenter = oldCalibration.isImaginary() && ! logValue;

				editor = editor.withCalibration(target)
							   .withCenter(values[1]);
				if (fixCenter) {
					editor = editor.withHeight(values[0]);
				}   
			}
		}
		return editor;
	}
    
	/**
	 *  Returns the target with its height set to the given value, clamped to the
     *  allowed heights.  On a log scale the width is adjusted to match.
	 */
	public static CalibrationEditor withDelta(SpectralAxis axis, CalibrationEditor editor, double newDeltaVal) {
		Preconditions.checkNotNull(axis);
		Preconditions.checkNotNull(editor);
		Preconditions.checkArgument( ! Double.isNaN(newDeltaVal) && ! Double.isInfinite(newDeltaVal));

		// The requested height is clamped first; on a log scale the bounds come from the log curve
		// at 1000 Hz and 0.01 Hz, intersected with the height limits.
		final double newHeight = zoomBounds(editor, axis).clamp(newDeltaVal);
		
		final double initialHeight = editor.getHeight();
		final double initialWidth = editor.getWidth();
		final boolean isLog = editor.isLogScale();
		
		double newWidth = initialWidth;
		if (isLog) {
			// On a log scale the width follows the curve through the old height and width, then is
			// kept inside the Hz limits.
			final double widthPts = LogCurve.positionAt(LogCurve.coefficient(initialHeight, initialWidth), newHeight);
			final double widthHz = axis.convertValue(Unit.PTS, Unit.HZ, widthPts);
			final double constrainedWidthHz = Limits.HZ_RANGE.clamp(widthHz);
			newWidth = axis.convertValue(Unit.HZ, Unit.PTS, constrainedWidthHz);
		}
		return editor.withHeight(newHeight).withWidth(newWidth);
	}
    
    public static CalibrationEditor withValue(CsiTab tab, double value) {
		final SpectralAxis axis = tab.getChartContext().getOverlayProcessor().getSpectralAxis();
		final CalibrationEditor editor = tab.getTarget();
        return CsiEditor.withShift(axis, editor, value);
    }

	/** 
     *  Returns the target with its width set to the given value, clamped to the
     *  allowed range.  On a log scale the height is adjusted to match.
     */
	public static CalibrationEditor withShift(SpectralAxis axis, CalibrationEditor editor, double newDeltaVal) {
		Preconditions.checkNotNull(axis);
		Preconditions.checkNotNull(editor);
		Preconditions.checkArgument( ! Double.isNaN(newDeltaVal) && ! Double.isInfinite(newDeltaVal));

		// Clamped in points first, then again in Hz, so both limits hold even after rounding in
		// the unit conversions.
		final double newWidthPts = panBounds(editor, axis).clamp(newDeltaVal);
		
		final double widthHz = axis.convertValue(Unit.PTS, Unit.HZ, newWidthPts);  
		final double constrainedWidthHz = Limits.HZ_RANGE.clamp(widthHz);
		final double newWidth = axis.convertValue(Unit.HZ, Unit.PTS, constrainedWidthHz);
		
		double newHeight = editor.getHeight();
		if (editor.isLogScale()) {
			// On a log scale the height follows the curve for the new width and is clamped to the
			// height limits.
			final double rawHeight = LogCurve.heightAt(LogCurve.coefficient(editor.getHeight(), editor.getWidth()), newWidth);
			newHeight = Limits.HEIGHT_RANGE.clamp(rawHeight);
		}
		return editor.withHeight(newHeight).withWidth(newWidth);
	}

	
    /**
	 *  Returns the target with its center moved by the horizontal distance between
     *  two drag points, clamped to the allowed range.
	 */
	public static CalibrationEditor withDrag(CsiTab tab, Point2D dragBeginPt, Point2D dragEndPt) {
		final CalibrationEditor editor = tab.getTarget();
        final double pixelDistance = DragMath.horizontalDistance(dragBeginPt, dragEndPt);
        
        final SpectralAxis axis = tab.getChartContext().getOverlayProcessor().getSpectralAxis();
        
        final double initialCenter = editor.getCenter();
        // The allowed ppm range is converted to points before clamping, so the center cannot leave
        // that range.
        final double newCenter = axis.convertRange(Unit.PPM, Unit.PTS, Limits.PPM_RANGE).clamp(initialCenter+pixelDistance).doubleValue();

        return editor.withCenter(newCenter);
	}
	
    
	/**
	 *  Returns the target with its height changed by the given vertical delta.
	 */
	public static CalibrationEditor withSpan(CsiTab tab, double deltaPixels) {
		final CalibrationEditor editor = tab.getTarget(); 
		// The x coordinates are NaN because only the vertical distance between the two points is
		// used.
		return withPan(tab, new Point2D(Double.NaN, editor.getHeight()),
                           new Point2D(Double.NaN, editor.getHeight()+deltaPixels));
	}
	
	/**
	 *  Returns the target with its height changed according to a pair of drag points.
	 */
	public static CalibrationEditor withPan(CsiTab tab, Point2D dragBeginPt, Point2D dragEndPt) {
		final SpectralAxis axis = tab.getChartContext().getOverlayProcessor().getSpectralAxis();
		final CalibrationEditor editor = tab.getTarget();
		
		final double initialHeight = editor.getHeight();
        final double initialCenter = editor.getCenter();
        final double initialWidth = editor.getWidth();
		final boolean isLog = editor.isLogScale();
		final DoubleRange minHeightLimits = zoomBounds(editor, axis);

		// Zoom behaviour is used when the height is effectively zero, or on a log scale when the
		// height sits at its lower bound; otherwise the drag pans.
		final boolean zooming = initialHeight <= Float.MIN_VALUE || isLog && minHeightLimits.getMin().equals(initialHeight);
		final double factor = initialHeight <= Float.MIN_VALUE ? 1.0 : initialHeight;

		final CRangeLine range = CRangeLine.of(initialHeight, initialCenter, initialWidth);
		final RangeCurve curve = new RangeCurve(range);
		
		final double deltaVal;
		if (zooming) {
			// Both distances are scaled by the current height, so the change is proportional to
			// it; a zero height, which a scaled zoom could never leave, scales by 1.
			deltaVal = DragMath.zoomDistance(curve, dragBeginPt, dragEndPt) * factor;
		} else {
			deltaVal = DragMath.panDistance(curve, dragBeginPt, dragEndPt) * factor;
		}
		return CsiEditor.withDelta(axis, editor, deltaVal);
	}
	
	 /**
      *  Returns the target with its width changed by the zoom delta between two drag points.
      */
     public static CalibrationEditor withDragZoom(CsiTab tab, Point2D dragBeginPt, Point2D dragEndPt,
    		 						boolean isZoomingIn) {
    	 Preconditions.checkNotNull(tab);
    	 Preconditions.checkNotNull(dragBeginPt);
    	 Preconditions.checkNotNull(dragEndPt);
    	 final CalibrationEditor editor = tab.getTarget();

    	 final double zoomDelta = DragMath.zoomDelta(dragBeginPt, dragEndPt, isZoomingIn );
    	 final double requestedWidth = editor.getWidth() + zoomDelta;
    	 return CsiEditor.withValue(tab, requestedWidth);
     }
     
 	private static final DoubleRange zoomBounds(CalibrationEditor editor, SpectralAxis axis) {
 		Preconditions.checkNotNull(axis);
 		Preconditions.checkNotNull(editor);
 		DoubleRange bounds;
 		if (editor.isLogScale()) {
 			final double rawHeight = LogCurve.coefficient(editor.getHeight(), editor.getWidth());
 			final double minRawCenter = LogCurve.heightAt(rawHeight, axis.convertValue(Unit.HZ, Unit.PTS, 1000.0));
 			final double maxRawCenter = LogCurve.heightAt(rawHeight, axis.convertValue(Unit.HZ, Unit.PTS, 0.01));
 			final DoubleRange unscaledExtremesAtZeroPlus = new DoubleRange(minRawCenter, maxRawCenter);
 			bounds = Limits.HEIGHT_RANGE.intersect(unscaledExtremesAtZeroPlus);
 		} else {
 			bounds = Limits.HEIGHT_RANGE;
 		}
 		return bounds;
 	}
 	
 	/** Returns the allowed width range in points; the bounds are converted from Hz. */
 	private static final DoubleRange panBounds(CalibrationEditor editor, SpectralAxis axis) {
 		Preconditions.checkNotNull(axis);
 		Preconditions.checkNotNull(editor);
 		DoubleRange bounds;
 		if (editor.isLogScale()) {
 			final double rawHeight = LogCurve.coefficient(editor.getHeight(), editor.getWidth());
 			final double boundedPtsAtZeroPlus = LogCurve.positionAt(rawHeight, Float.MAX_VALUE);
 			final double boundedPtsAtZeroMin = LogCurve.positionAt(rawHeight, Float.MIN_VALUE);
 			final double holdLeftHz = axis.convertValue(Unit.PTS, Unit.HZ, boundedPtsAtZeroPlus);
 			final double holdRightHz = axis.convertValue(Unit.PTS, Unit.HZ, boundedPtsAtZeroMin);
 			final DoubleRange unscaledExtremesAtZeroPlus = new DoubleRange(holdLeftHz, holdRightHz);
 			bounds = Limits.HZ_RANGE.intersect(unscaledExtremesAtZeroPlus);
 		} else {
 			bounds = Limits.HZ_RANGE;
 		}

 		// Widths convert by a scale alone, so the Hz minimum gives the smallest point width; the
 		// range takes its ends in either order.
 		final double maxCenterPts = axis.convertValue(Unit.HZ, Unit.PTS, bounds.getMin().doubleValue());
 		final double minCenterPts = axis.convertValue(Unit.HZ, Unit.PTS, bounds.getMax().doubleValue());
 		
 		return new DoubleRange(minCenterPts, maxCenterPts);
 	}
}
