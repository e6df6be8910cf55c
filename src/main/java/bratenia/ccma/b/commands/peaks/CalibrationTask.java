/*
 * Applies a user edit of center, width and alpha to the selected peak clusters of the open
 * compound. run locks the customizer and shows the edit dialog. It turns the dialog's three
 * results into per-cluster maps, which CalibrationCommand receives and the document executes. With
 * one cluster the dialog values are stored as they are; with several, the center moves the whole
 * group, the width rescales heights through integrals of the selection's shapes, and the alpha is
 * applied uniformly. All helpers read the compound and spectral axis from the same customizer
 * while it is locked.
 */
package bratenia.ccma.b.commands.peaks;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterIndex;
import bratenia.ccma.workload.AcwrValue;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.ccma.workload.PeakShapes;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.dialog2.EditPeaksDialogPane;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public final class CalibrationTask
extends AbstractTask
{
	// Instance data

	private MainWindow document;

	// Public methods

	public CalibrationTask(MainWindow document)
	{
		super(false, false);
		Preconditions.checkNotNull(document);
		// The compound is required here because every helper called from run reads it without
		// checking it again.
		Preconditions.checkNotNull(document.getCustomizer().getCompound());

		this.document = document;
	}

	/**
	 * The lock taken with the class name as reason is released in finally, so an exception from
	 * the dialog or the command still unlocks the customizer.
	 */
	@Override
	public void run()
	{
		super.run();
		FxThreads.assertFxThread(false);

		OverlayLinesCustomizer customizer = document.getCustomizer();
		String reason = getClass().getName();
		SortedSet<ClusterIndex> selection = customizer.getSelectedPeaks();
		try
		{
			customizer.lock(reason);
			// An empty selection cancels the task without opening the dialog.
			if (selection.isEmpty())
			{
				setCancelled(true);
			}
			else
			{
				EditPeaksDialogPane dialogPane = new EditPeaksDialogPane(document);
				dialogPane.showAndWait();
				if (dialogPane.wasCancelled())
				{
					setCancelled(true);
				}
				else
				{
					// The dialog result is an array ordered center, width, alpha.
					Object[] editInfo = (Object[]) dialogPane.getResult();
					Object editCenter = editInfo[0];
					Object editWidth = editInfo[1];
					Object editAlpha = editInfo[2];

					// Calculate the corresponding values for the next command
					Map<ClusterIndex, Object> valueCenters;
					Map<ClusterIndex, Object> valueAlphas;
					Map<ClusterIndex, Object> valueWidths;
					// For several clusters the values must be numbers and alpha may be null, in
					// which case no alpha map is built and null is passed to the command.
					if (selection.size() > 1)
					{
						assert editCenter instanceof Number;
						assert editWidth instanceof Number;
						assert (editAlpha == null) || editAlpha instanceof Number;
						Double alphaValue = (editAlpha == null) ? null : ((Number) editAlpha).doubleValue();
						double widthValue = ((Number) editWidth).doubleValue();
						valueCenters = centeredOffsetValues(selection, ((Number) editCenter).doubleValue());
						valueAlphas = (editAlpha == null) ? null : uniformValues(selection, alphaValue.doubleValue());
						valueWidths = scaledValues(selection, widthValue, alphaValue);
					}
					else
					{
						// A single cluster takes the dialog values without normalization, and
						// alpha is required in this case.
						assert selection.size() == 1;
						ClusterIndex coords = selection.first();
						assert editAlpha != null;
						valueCenters = Maps.newHashMap();
						valueCenters.put(coords, editCenter);
						valueWidths = Maps.newHashMap();
						valueWidths.put(coords, editWidth);
						valueAlphas = Maps.newHashMap();
						valueAlphas.put(coords, editAlpha);
					}

					// Execute the command with the previously calculated values
					CalibrationCommand command = CalibrationCommand.create(document, valueCenters, valueWidths, valueAlphas);
					document.execute(command);
				}
			}
		}
		finally
		{
			customizer.unlock(reason);
		}
	}

	// Private methods

	private Map<ClusterIndex, Object> uniformValues(Set<ClusterIndex> selection, double value)
	{
		// Every cluster gets the same alpha, normalized once with the precision setting.
		Map<ClusterIndex, Object> result = Maps.newHashMap();
		Double normalizedValue = AppDefaults.Precision.normalize(value);
		for (ClusterIndex coord : selection)
		{
			result.put(coord, normalizedValue);
		}

		return result;
	}

	/**
	 * Moves the selection so that the midpoint of its lowest and highest chemical shift lands on
	 * center, keeping the spacing between clusters. Example: shifts 1.0, 2.0 and 4.0 give a
	 * current center of 2.5; a target of 3.0 adds 0.5, giving 1.5, 2.5 and 4.5 before
	 * normalization.
	 */
	private Map<ClusterIndex, Object> centeredOffsetValues(Set<ClusterIndex> selection, double center)
	{
		Preconditions.checkNotNull(selection);
		// An empty selection would leave min and max infinite, so it is rejected.
		Preconditions.checkState(! selection.isEmpty());

		Compound compound = document.getCustomizer().getCompound();
		assert compound != null;

		double minValue = Double.POSITIVE_INFINITY;
		double maxValue = Double.NEGATIVE_INFINITY;
		for (ClusterIndex index : selection)
		{
			double chemShift = compound.getChemicalShift(index);
			minValue = Math.min(minValue, chemShift);
			maxValue = Math.max(maxValue, chemShift);
		}
		double currentCenter = (minValue + maxValue) / 2.0;

		Map<ClusterIndex, Object> result = Maps.newHashMap();
		double chemDiff = center - currentCenter;
		for (ClusterIndex index : selection)
		{
			double nextValue = compound.getChemicalShift(index) + chemDiff;
			Double normedDouble = AppDefaults.CHEMICAL_SHIFT.normalize(nextValue);
			result.put(index, normedDouble.doubleValue());
		}

		return result;
	}

	/**
	 * Turns the requested width into new heights. When the selection's shape integral, converted
	 * from points to SI, is nonzero, each height is multiplied by width over that integral, or
	 * over the integral recomputed with the new alpha. For example, an integral of 2.0 and a width
	 * of 4.0 double every height.
	 */
	private Map<ClusterIndex, Object> scaledValues(Set<ClusterIndex> selection, double width, Double alpha)
	{
		Preconditions.checkNotNull(selection);
		Preconditions.checkState(! selection.isEmpty());

		OverlayLinesCustomizer customizer = document.getCustomizer();
		Compound compound = customizer.getCompound();
		SpectralAxis axis = customizer.getSpectralAxis();

		PeakShapes shapes = new CompoundSelectionShape(compound, axis, selection, false);
		double integralMultiple = axis.convertSizeUnit(YScale.PTS, YScale.SI, shapes.getIntegral());
		double multiplier;
		if (integralMultiple != 0.0)
		{
			if (alpha != null)
			{
				double correctionFactor = solveScale(compound, axis, selection, alpha.doubleValue());
				multiplier = width / correctionFactor;
			}
			else
			{
				multiplier = width / integralMultiple;
			}
		}
		else
		{
			// A zero integral leaves nothing to scale, so a factor is solved from shapes rebuilt
			// from the width itself.
			multiplier = solveFactor(compound, axis, width, alpha, selection);
		}

		// Only in the zero-integral case does every cluster get the same absolute height; otherwise
		// each existing height is multiplied.
		double scaledWidth = (integralMultiple != 0.0) ? 0.0 : multiplier * width;

		Map<ClusterIndex, Object> result = Maps.newHashMap();
		for (ClusterIndex coord : selection)
		{
			// Only the nonzero-integral branch uses the existing height.
			double widthValue = compound.getHeight(coord);
			double rawValue = (integralMultiple != 0.0) ? widthValue * multiplier : scaledWidth;
			Double previous = AppDefaults.AMPLITUDE.normalize(rawValue);
			result.put(coord, previous.doubleValue());
		}

		return result;
	}

	/**
	 * Integral of the selection's shapes with alpha scaled by the axis alpha norm, converted from
	 * points to SI.
	 */
	private double solveScale(Compound compound, SpectralAxis axis, Set<ClusterIndex> selection, double alpha)
	{
		PeakShapes preShapes = new CompoundSelectionShape(compound, axis, selection, (axis.getAlphaNorm() * alpha), false);
		return axis.convertSizeUnit(YScale.PTS, YScale.SI, preShapes.getIntegral());
	}

	/**
	 * Builds one AcwrValue per cluster from three inputs: the width converted to points, the
	 * cluster center converted from PPM to PTS, and either the given alpha or the peak's current
	 * width, scaled by the axis alpha norm. The factor is width divided by the integral of these
	 * shapes, or 0.0 when that integral is not positive.
	 */
	private double solveFactor(Compound compound, final SpectralAxis axis, final double width, final Double alpha, final Set<ClusterIndex> selection)
	{
		if ((compound == null) || (axis == null) || (selection == null))
		{
			throw new IllegalArgumentException();
		}
		assert selection.size() > 0;

		AcwrValue[] values = new AcwrValue[selection.size()];
		int index = 0;

		// Read-through to a new PeakShapes
		final double ACWRWIDTH_IN_PTS = axis.convertSizeDelta(YScale.SI, YScale.PTS, width);
		final double ACWRALPHA_NRM = axis.getAlphaNorm();
		for (ClusterIndex coord : selection)
		{
			int peakIndex = coord.getPeak();
			int clusterIndex = coord.getCluster();
			final double ACWRCENTER_NRM = axis.convertAxisUnit(Unit.PPM, Unit.PTS, compound.getCenter(clusterIndex, peakIndex));
			final double ACWRALPHA = (alpha != null) ? alpha * ACWRALPHA_NRM : compound.getPeakWidth(clusterIndex, peakIndex) * ACWRALPHA_NRM;

			values[index] = AcwrValue.of(ACWRWIDTH_IN_PTS, ACWRCENTER_NRM, ACWRALPHA);
			++index;
		}

		PeakShapes preShapes = new PeakShapes(values);
		double integralMultiple = axis.convertSizeDelta(YScale.PTS, YScale.SI, preShapes.getIntegral());

		return (integralMultiple <= 0.0) ? 0.0 : (width / integralMultiple);
	}
}
