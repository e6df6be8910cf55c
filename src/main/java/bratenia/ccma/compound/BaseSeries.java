package bratenia.ccma.compound;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.ConcentrationResult;
import bratenia.ccma.core.units.Level;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.ObjectUtils;
import bratenia.utils.expression.EvaluationException;
import bratenia.utils.expr.Expression;
import bratenia.utils.math.ArrayStats;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Partial implementation of a ClusteredCompound that provides parameters, cluster levels and
 * cached expression results.
 */
public abstract class BaseSeries extends ClusteredCompound
	{
	
	private Params params = new Params(); // parameter values
	private List<Level> levels = Lists.newArrayList(); // list of each clusters level
	private Concentration unit = Concentration.DEFAULT; // concentration unit
	private Double[][] valueCache = null; // calculated value of an expression
	private Double[][] weightCache = null; // calculated weight of an expression
	private Double[][] errorCache = null; // calculated error of an expression
	private Concentration scaleCache = null; // calculated scale
	private Range[] rangeCache = null; // calculated bounds of each cluster
	private Range[] safeRangeCache = null; // calculated safe range of each cluster
	private Range[] defaultRangeCache = null; // calculated default range of each cluster
	
	/**
	 * Create an empty BaseSeries.
	 */
	BaseSeries()
		{
		super();
		}
	
	/**
	 * Create a copy of the given BaseSeries.
	 */
	BaseSeries(final BaseSeries baseSeries)
		{
		super(baseSeries);
		// The Params instance is shared with the source, but levels get their own list, so
		// setLevel on one copy never changes the other. setParams swaps in a new Params rather
		// than editing this one.
		params = baseSeries.params;
		levels = Lists.newArrayList(baseSeries.levels);
		unit = baseSeries.unit;
		}
	
	/**
	 * Set the level of a cluster to the given Level.
	 * 
	 * @param cluster a cluster index
	 * @param level a level at which to place the values of the cluster
	 */
	public final void setLevel(final int cluster, Level level)
		{
		synchronized (this)
			{
			// Level cannot be null
			if (level == null) level = Level.ZERO;
			
			// Calculate current offset
			final double offset = getValue(cluster) - levels.get(cluster).getValue();
			
			// Calculate new level
			Level newLevel = Level.of(level.getValue() + offset - offset);
				
			// Invalidate range caches
			if (valueCache != null) valueCache[cluster] = new Double[getExpressionCount(cluster)];
			// Cached cell values already include the level, so the value row is refilled with
			// empty entries of the current expression count. Both ranges derived from those values
			// are cleared too.
			if (safeRangeCache != null) safeRangeCache[cluster] = null;
			if (defaultRangeCache != null) defaultRangeCache[cluster] = null;
			
			// Set level
			levels.set(cluster, newLevel);
			}
		}
	
	/**
	 * Set the unit to apply to the score calculation.
	 * 
	 * @param unit a new concentration unit
	 */
	public final void setUnit(Concentration unit)
		{
		// Allow null
		if (unit == null) unit = Concentration.DEFAULT;
		
		synchronized (this)
			{
			// A zero or unknown unit cannot be rescaled, so drop the cache
			if (this.unit.isZero() || this.unit.isUnknown())
				{
				// There is no ratio from a zero unit, so cached errors are dropped and recomputed
				// on demand with the new unit.
				errorCache = null;
				}
			// Convert current cache if necessary
			else if (errorCache != null)
				{
				// Scale new value
				final double factor = unit.getValue() / this.unit.getValue();
				// For all clusters
				for (int cluster = 0; cluster < errorCache.length; cluster++)
					{
					// A row may have been set to null, so it is treated as having no cells.
					int cells = errorCache[cluster] == null ? 0 : errorCache[cluster].length;
					// For each expression
					for (int cell = 0; cell < cells; cell++)
						if (errorCache[cluster][cell] != null) errorCache[cluster][cell] *= factor;
					}
				}
			// Set new unit
			this.unit = unit;
			}
		}
	
	/**
	 * Set the unit and the cluster levels from the given channel map.
	 * 
	 * @param channelMap a channel map, or null to reset unit and levels
	 */
	public final void setDimension(final ChannelMap channelMap)
		{
		// Java locks are reentrant, so setUnit and setLevel can take this lock again from inside
		// here. The unit and all levels then change together with respect to other threads.
		synchronized (this)
			{
			// Null maps to zero's
			if (channelMap == null)
				{
				// Set unit
				setUnit(Concentration.ZERO);
				// Set all levels to zero
				for (int cluster = 0, n = getClusterCount(); cluster < n; cluster++)
					setLevel(cluster, Level.ZERO);
				}
			// Get the levels from the channel
			else
				{
				// Set unit
				Compound compound = getCompound();
				// The unit is set before the levels. Each setLevel call reads getValue, which does
				// not depend on the unit.
				setUnit(channelMap.getConcentration(compound));
				// Retrieve cluster calculations
				for (int cluster = 0, n = getClusterCount(); cluster < n; cluster++)
					setLevel(cluster, channelMap.getLevel(new Cluster(compound, cluster)));
				}
			}
		}
	
	/**
	 * Set the parameters this model will use to derive values.
	 * 
	 * @param params a spectral axis to derive the parameters from, or null
	 */
	public final void setParams(final SpectralAxis params)
		{
		synchronized (this)
			{
			// Create Params from the given axis
			Params newParams = params == null ? new Params() : new Params(params);
			
			// Compare with current Params
			if (!ObjectUtils.equal(newParams, this.params))
				{
				// Reset parameters
				this.params = newParams;
				
				// Invalidate caches
				invalidateCaches();
				}
			}
		}
	
	/**
	 * Retrieve the parameters this model uses to derive values.
	 */
	public final Params getParams()
		{
		return params;
		}
	
	/**
	 * Retrieve the value of a cluster, or 0 if its range is empty.
	 */
	public double getValue(final int cluster)
		{
		synchronized (this)
			{
			Range range = computeRange(cluster);
			// An empty range reports 0 instead of a center.
			return range.isEmpty() ? 0 : range.getCenter();
			}
		}
	
	/**
	 * Retrieve the safe or the default range of a cluster.
	 */
	public Range getRange(final int cluster, final boolean safe)
		{
		return safe ? computeSafeRange(cluster) : computeRange(cluster);
		}
	
	/**
	 * Compute a range of all values in a cluster.
	 */
	private Range computeRange(final int cluster)
		{
		synchronized (this)
			{
			// Make sure default range is initialized
			if (defaultRangeCache == null) defaultRangeCache = new Range[getClusterCount()];
			
			// Calculate default range
			if (defaultRangeCache[cluster] == null)
				{
				// If cluster has no cells return default range
				final int cells = getExpressionCount(cluster);
				
				// Build range by comparing cell values
				Range range = Range.DEFAULT;
				// A cluster with no expressions keeps Range.DEFAULT.
				if (cells > 0)
					{
					// Init range
					double low = getCellValue(cluster, 0);
					double high = low;
					// Compare all cells
					for (int cell = 1; cell < cells; cell++)
						{
						double value = getCellValue(cluster, cell);
						low = Math.min(low, value);
						high = Math.max(high, value);
						}
					range = new Range(low, high);
					}
				// Add to cache
				defaultRangeCache[cluster] = range; }
			return defaultRangeCache[cluster];
			}
		}
	
	/**
	 * Compute a range of all values in a cluster where the weight of each cell is considered. The
	 * result is the union of the distribution ranges of all cells.
	 */
	private Range computeSafeRange(final int cluster)
		{
		synchronized (this)
			{
			// Make sure safe range is initialized
			if (safeRangeCache == null) safeRangeCache = new Range[getClusterCount()];
			
			// Calculate safe range
			if (safeRangeCache[cluster] == null)
				{
				// Spread factor passed to the distribution
				final double sigma = 0.9;
				
				// If cluster has no cells return default range
				final int cells = getExpressionCount(cluster);
				
				// Build range by combining the safe range of each cell
				Range range = Range.DEFAULT;
				if (cells > 0)
					{
					// Ratio of the ppsw and ppppm parameters used to scale weights
					final double hertzPerUnit = params.getParameter("ppsw") / params.getParameter("ppppm");
					// Init range
					double weightHz = getCellWeight(cluster, 0) * hertzPerUnit;
					range =
						DistributionFactory.range(getCellValue(cluster, 0), weightHz, sigma);
					// Compare all cells
					for (int cell = 1; cell < cells; cell++)
						{
						weightHz = getCellWeight(cluster, cell) * hertzPerUnit;
						// The safe range is the union of every cell's range, so it always covers
						// each cell's own range.
						range =
							range.union(DistributionFactory.range(getCellValue(cluster, cell),
								weightHz, sigma));
						}
					}
				// Add to cache
				safeRangeCache[cluster] = range; }
			return safeRangeCache[cluster];
			}
		}
	
	/**
	 * Retrieve the scale of this series, evaluated from the scale expression.
	 */
	public Concentration getScale()
		{
		synchronized (this)
			{
			// Valid scale must exist
			if (scaleCache == null)
				{
				Expression scale = getScaleExpression();
				// Calculate current scale
				double value;
				try { value = scale.evaluate(params, false, true, true, true, true); }
				catch (final EvaluationException e) { value = 1; }
				scaleCache = Concentration.of(value, false);
				}
			return scaleCache;
			}
		}
	
	/**
	 * Retrieve the value of a cell, including the level of its cluster.
	 */
	public double getCellValue(final int cluster, final int expression)
		{
		synchronized (this)
			{
			// Make sure value cache is initialized
			if (valueCache == null) valueCache = createCache();
			
			// Calculate current value
			if (valueCache[cluster][expression] == null)
				{
				double value;
				Expression acua = getValueExpression(cluster, expression);
				try
					{
					// Levels must stay index-aligned with clusters. levels.get(cluster) below
					// depends on it.
					assert levels.size() == getClusterCount();
					value = acua.evaluate(params, false, true, true, true, true);
					}
				catch (final EvaluationException e) { value = 0; }
				// Add to cache and add level offset
				value = AppDefaults.ppmPrecision.round(value + levels.get(cluster).getValue());
				valueCache[cluster][expression] = value;
				}
			return valueCache[cluster][expression];
			}
		}
	
	/**
	 * Retrieve the weight of a cell.
	 */
	public double getCellWeight(final int cluster, final int expression)
		{
		synchronized (this)
			{
			// Make sure the weight cache is initialized
			if (weightCache == null) weightCache = createCache();
			
			// Calculate current weight
			if (weightCache[cluster][expression] == null)
				{
				double value;
				Expression weight = getWeightExpression(cluster, expression);
				try { value = weight.evaluate(params, false, true, true, true, true); }
				catch (final EvaluationException e)
					{
					// If the weight expression fails, the weight defaults to 1.
					value = 1;
					}
				// Add to cache
				 value = AppDefaults.weightPrecision.round(value);
				weightCache[cluster][expression] = value;
				}
			return weightCache[cluster][expression];
			}
		}
	
	/**
	 * Retrieve the error of a cell in the current unit.
	 */
	public double getCellError(final int cluster, final int expression)
		{
		synchronized (this)
			{
			// Make sure the error cache is initialized
			if (errorCache == null) errorCache = createCache();
			
			// Calculate current error
			if (errorCache[cluster][expression] == null)
				{
				double value;
				Expression error = getErrorExpression(cluster, expression);
				try { value = error.evaluate(params, false, true, true, true, true); }
				catch (final EvaluationException e)
					{
					// If the error expression fails, the error is 0, so that cell adds nothing to
					// the score integral.
					value = 0;
					}
					
				// Round to errorPrecision
				value = AppDefaults.errorPrecision.round(value);
				
				// Adjust for requested unit
				final double factor = unit.getValue() / getScale().getValue();
				assert factor >= 0;
				value *= factor;
				
				// Add to cache
				errorCache[cluster][expression] = value;
				}
			return errorCache[cluster][expression];
			}
		}
	
	/**
	 * Retrieve the bounds of a cluster.
	 */
	public Range getBounds(final int cluster)
		{
		synchronized (this)
			{
			// Make sure range cache is initialized
			if (rangeCache == null) rangeCache = new Range[getClusterCount()];
			
			// Calculate bounds range
			if (rangeCache[cluster] == null)
				{
				double lower = Double.NEGATIVE_INFINITY;
				double upper = Double.POSITIVE_INFINITY;
				Expression lowerExpression = getLowerBoundExpression(cluster);
				Expression upperExpression = getUpperBoundExpression(cluster);
				// If either bound expression fails, that side is left unbounded, and the other
				// side is still evaluated.
				try { lower = lowerExpression.evaluate(params, false, true, true, true, true); }
				catch (final EvaluationException e)
					{
					lower = Double.NEGATIVE_INFINITY;
					}
				try { upper = upperExpression.evaluate(params, false, true, true, true, true); }
				catch (final EvaluationException e)
					{
					upper = Double.POSITIVE_INFINITY;
					}
				Range range = new Range(lower, upper);
				// Add to cache
				rangeCache[cluster] = range;
				}
			return rangeCache[cluster];
			}
		}
	
	/**
	 * Check the levels against the bounds of their clusters.
	 * 
	 * @return 0 if no level has moved, -1 if a level has moved and a cluster is out of bounds,
	 *         else 1
	 */
	public int compareLevels()
		{
		synchronized (this)
			{
			// Levels must have same number of entries as clusters
			assert levels.size() == getClusterCount();
			
			// Check for already positioned
			boolean moved = false;
			// Any non-zero level means the series has already been positioned.
			for (Level level : levels)
				if (!moved && !level.isZero()) moved = true;
			
			// Check for oob levels
			boolean outOfBounds = false;
			// The loop stops at the first cluster whose value lies outside its bounds.
			for (int cluster = 0; cluster < getClusterCount(); cluster++)
				if (0 != classifyValue(cluster))
					{
					outOfBounds = true;
					break;
					}
			
			// If the level has moved, report whether it is out of bounds
			if (moved)
				{
				if (outOfBounds) return -1;
				return 1;
				}
			// Signal to do nothing
			return 0;
			}
		}
	
	/**
	 * Classify the value of a cluster against its bounds.
	 * 
	 * @return 0 if within bounds, -1 if at the lower side, else 1
	 */
	public int classifyValue(final int cluster)
		{
		synchronized (this)
			{
			double value = getValue(cluster);
			// Validate cluster
			Range range = getBounds(cluster);
			
			// Round value for test
			if (range.isBounded()) value = ArrayStats.round(value, 5);
			
			// Test validity
			if (range.contains(value)) return 0;
			else if (range.nearestBound(value) == range.getLower()) return -1;
			else return 1;
			}
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void insertCluster(final int cluster, final LineShape lineShape)
		{
		synchronized (this)
			{
			// Reset special value caches
			errorCache = null;
			weightCache = null;
			valueCache = null;
			rangeCache = null;
			safeRangeCache = null;
			defaultRangeCache = null;
			
			// The new cluster starts at level zero, at the same index as the cluster, so levels
			// stay aligned with clusters.
			if (levels != null) levels.add(cluster, Level.ZERO);
			}
		// The super call runs after the caches are dropped. The rebuilt caches then use the new
		// cluster count.
		super.insertCluster(cluster, lineShape);
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void removeCluster(final int cluster)
		{
		synchronized (this)
			{
			// Reset special value caches
			errorCache = null;
			weightCache = null;
			valueCache = null;
			rangeCache = null;
			safeRangeCache = null;
			defaultRangeCache = null;
			
			// The level is removed at the same index as the cluster, so levels stay aligned with
			// clusters.
			levels.remove(cluster);
			}
		super.removeCluster(cluster);
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void insertExpression(final int cluster, final int expression, final Expression acua,
		final Expression weight, final Expression error)
		{
		synchronized (this)
			{
			// super has not inserted yet, so the row is sized to the current count plus one. The
			// row is replaced with empty entries rather than shifted, so every cell in this
			// cluster is recomputed.
			if (errorCache != null) errorCache[cluster] = new Double[getExpressionCount(cluster) + 1];
			if (weightCache != null) weightCache[cluster] = new Double[getExpressionCount(cluster) + 1];
			if (valueCache != null) valueCache[cluster] = new Double[getExpressionCount(cluster) + 1];
			if (safeRangeCache != null) safeRangeCache[cluster] = null;
			if (defaultRangeCache != null) defaultRangeCache[cluster] = null;
			}
		super.insertExpression(cluster, expression, acua, weight, error);
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void removeExpression(final int cluster, final int expression)
		{
		synchronized (this)
			{
			// super has not removed yet, so the row is sized to the current count minus one. All
			// cells in this cluster are recomputed.
			if (errorCache != null) errorCache[cluster] = new Double[getExpressionCount(cluster) - 1];
			if (weightCache != null) weightCache[cluster] = new Double[getExpressionCount(cluster) - 1];
			if (valueCache != null) valueCache[cluster] = new Double[getExpressionCount(cluster) - 1];
			if (safeRangeCache != null) safeRangeCache[cluster] = null;
			if (defaultRangeCache != null) defaultRangeCache[cluster] = null;
			}
		super.removeExpression(cluster, expression);
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setScaleExpression(final Expression scale)
		{
		synchronized (this)
			{
			scaleCache = null;
			// Cached errors were divided by the old scale, so they must be cleared along with the
			// scale itself.
			errorCache = null;
			safeRangeCache = null;
			}
		super.setScaleExpression(scale);
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setErrorExpression(final int cluster, final int expression, final Expression error)
		{
		synchronized (this)
			{
			// Only this cell is cleared. Other cells keep their cached errors.
			if (errorCache != null) errorCache[cluster][expression] = null;
			}
		super.setErrorExpression(cluster, expression, error);
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setValueExpression(final int cluster, final int expression, final Expression acua)
		{
		synchronized (this)
			{
			// The default range and the safe range both use cell values, so both are cleared for
			// this cluster.
			if (valueCache != null) valueCache[cluster][expression] = null;
			if (defaultRangeCache != null) defaultRangeCache[cluster] = null;
			if (safeRangeCache != null) safeRangeCache[cluster] = null;
			}
		super.setValueExpression(cluster, expression, acua);
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setWeightExpression(final int cluster, final int expression, final Expression weight)
		{
		synchronized (this)
			{
			// Only the safe range uses weights. The default range stays valid.
			if (weightCache != null) weightCache[cluster][expression] = null;
			if (safeRangeCache != null) safeRangeCache[cluster] = null;
			}
		super.setWeightExpression(cluster, expression, weight);
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setLowerBoundExpression(final int cluster, final Expression min)
		{
		synchronized (this)
			{
			// Only this cluster's bounds are recomputed.
			if (rangeCache != null) rangeCache[cluster] = null;
			}
		super.setLowerBoundExpression(cluster, min);
		}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setUpperBoundExpression(final int cluster, final Expression max)
		{
		synchronized (this)
			{
			if (rangeCache != null) rangeCache[cluster] = null;
			}
		super.setUpperBoundExpression(cluster, max);
		}
	
	/**
	 * Calculate the score of this series on the given axis, limited to the given range.
	 * 
	 * @param range a range in points, as the graph's visible range gives it, or null for the default range
	 * @param axis a spectral axis, must not be null
	 */
	public final ConcentrationResult calculateScore(Range range, final SpectralAxis axis)
		{
		Preconditions.checkArgument(axis != null);
		
		// If no range given use default range
		if (range == null) range = Range.DEFAULT;
		
		synchronized (this)
			{
			// Ignore nulls
			if (unit == null || unit.isUnknown()) return ConcentrationResult.NONE;
			
			// Zero unit gives the zero result
			if (unit.isZero()) { return ConcentrationResult.ZERO; }
			
			double product = 0.0;
			
			// Get step sizes
			final double sizesw = axis.getSizeSw();
			final double sizeppsw = axis.getSizePpsw();
			
			// For every cell
			for (int cluster = 0; cluster < getClusterCount(); cluster++)
				for (int expression = 0, numExpressions = getExpressionCount(cluster); expression < numExpressions; expression++)
					{
					// Get the error and weight of the expression
					final double error = sizesw * getCellError(cluster, expression);
					final double weightHertz = sizeppsw * getCellWeight(cluster, expression);
					// Get range if necessary (points)
					if (!Double.isInfinite(range.getLower()) || !Double.isInfinite(range.getUpper()))
						{
						final double min = range.getLower();
						final double max = range.getUpper();
						// Cell values are in ppm, while the integral works in points, so each
						// value is converted on the axis first.
						final double acua = axis.convert(Unit.PPM, Unit.PTS, getCellValue(cluster, expression));
						product +=
							DistributionFactory.boundedIntegral(error, acua, weightHertz, min, max);
						}
					else product += DistributionFactory.integral(error, weightHertz);
					}
					
			// Include divide by spectrum size
			product /= axis.getSize();
			
			// Create new Concentration object from result.
			return ConcentrationResult.of(product);
			}
		}
	
	/**
	 * Compare for equality.
	 */
	@Override
	public boolean equals(final Object object)
		{
		// The other series is read under its own lock, before this lock is taken, so that two
		// threads comparing a pair both ways cannot deadlock.
		if (!super.equals(object) || !(object instanceof BaseSeries)) return false;
		final BaseSeries bs = (BaseSeries) object;
		final Object[] other;
		synchronized (bs)
			{
			other = new Object[] { bs.params, Lists.newArrayList(bs.levels), bs.unit };
			}
		synchronized (this)
			{
			// Two series are equal only when the super state and the params, levels and
			// unit are all equal. This keeps equality consistent with hashCode.
			return params.equals(other[0]) && levels.equals(other[1]) && unit.equals(other[2]);
			}
		}
	
	/**
	 * Returns a hash code that is consistent with equals.
	 */
	@Override
	public int hashCode()
		{
		synchronized (this)
			{
			// Combine super, params, levels and unit.
			long hash =
				(long) (super.hashCode() + (params.hashCode() + levels.hashCode() + 12345 *
					unit.getValue()));
				
			// Return integer hash.
			return (int) (hash % Integer.MAX_VALUE);
			}
		}
	
	/**
	 * Create a Double array that is the same size as a 2 dimensional array of expressions.
	 */
	private Double[][] createCache()
		{
		// Make an array of arrays, these will be populated with entries null by default
		Double[][] cache = new Double[getClusterCount()][];
		// For each cluster create an array with one entry per expression
		for (int cluster = 0; cluster < cache.length; cluster++)
			cache[cluster] = new Double[getExpressionCount(cluster)];
		
		return cache;
		}
	
	/**
	 * Invalidates the referenced caches.
	 */
	void invalidateCaches()
		{
		synchronized (this)
			{

			// Erase scale
			scaleCache = null;

			// Erase cached expression results
			errorCache = null;
			valueCache = null;
			weightCache = null;
			rangeCache = null;
			defaultRangeCache = null;
			
			// Erase cached safe ranges
			safeRangeCache = null;
			}
		}
		
	}
