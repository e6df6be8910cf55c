package bratenia.ccma.cache;

import com.google.common.collect.ImmutableList;
import bratenia.ccma.workload.AcwrValue;
import bratenia.ccma.workload.PeakShapes;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.BaseSeries;
import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.core.model.compound.CompoundModel;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.compound.keys.PeakKey;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.common.DistributionFactory;
import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.core.units.ConcentrationResult;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Bounds2;
import bratenia.utils.range.IntRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Wraps logic for calculating total detected concentrations from a set of
 * fitted compounds
 */
public final class ConcentrationSolver {
	private final boolean alternateScale;
	private SpectralAxis spectrum;
	private double[] totals, offsets;	
	private boolean active = true;	
	private final Multimap<Compound, PeakKey> peakKeys = HashMultimap.create();
	private final Multimap<Compound, Cluster> regionKeys = HashMultimap.create();
	private final Map<PeakKey, AcwrValue> peakSegments = Maps.newHashMap();
	private final Map<Cluster, Segment> regionSegments = Maps.newHashMap();
	private final Multimap<Cluster, Cluster> overlaps = HashMultimap.create();
	
	/**
	 * Creates a new instance that will use the given spectral axis. The 
	 * spectrum is expected to already be converted to points coordinates.
	 * 
	 * @param spectrum The spectrum
	 */
	public ConcentrationSolver(final SpectralAxis spectrum, final boolean alternateScale) {
		this.alternateScale = alternateScale;
		this.setSpectrum(spectrum);
	}
	
	/**
	 * Creates a new instance that will use the given spectral axis and 
	 * compound/concentration pairs. The spectrum and concentrations are
	 * expected to already be converted to points coordinates.
	 * 
	 * @param spectrum The spectrum
	 * @param userValues The user values
	 * @param alternateScale Whether peaks are created with the alternate scale
	 */
	public ConcentrationSolver(final SpectralAxis spectrum, 
			final ChannelMap userValues, 
			final boolean alternateScale) {
		Preconditions.checkArgument(userValues != null);
		Preconditions.checkArgument(spectrum != null);
		Preconditions.checkArgument(spectrum.getValues() != null);
		
		this.alternateScale = alternateScale;
		this.setSpectrum(spectrum);
		
		FxThreads.checkThread(false);
		final LibraryDatabase db = LibraryDatabase.perform();
		final List<CompoundModel> modelList = new LinkedList<>();
		userValues.forEachEntry((c, e) -> {
            if (!e.isExcluded() && !e.isIgnored() && db.hasCompound(c)) {
                final CompoundModel model = db.loadCompound(c);
                if (model != null) {
                	model.attachSpectrum(spectrum);
                	model.applyUserValues(userValues);
                    modelList.add(model);
                }
            }
        });
		
		this.updateFromDetections(modelList);
	}
	
	public Set<Compound> updateFromDetections(final Iterable<CompoundModel> detections) {
		if (this.spectrum == null || this.spectrum.getValues() == null 
				|| detections == null) {
			return Collections.emptySet();
		}
		
		// Every key already stored for a detected compound is first mapped to null, which means
		// remove. Keys the compound still produces are overwritten below, so only peaks or regions
		// it no longer has end up removed.
		final Map<PeakKey, AcwrValue> allPeaks = new HashMap<>();
		final Map<Cluster, Segment> allRegions = new HashMap<>();
		detections.forEach(d -> {
			final Compound compound = d.getKey();
			if (this.peakKeys.containsKey(compound)) {
				this.peakKeys.get(compound).forEach(k -> allPeaks.put(k, null));
			}
			if (this.regionKeys.containsKey(compound)) {
				this.regionKeys.get(compound).forEach(k -> allRegions.put(k, null));
			}
			
			final int count = d.getClusterCount();
			for (int i = 0; i < count; i ++) {
				// Peak-based compounds add analytic peak shapes; region-based ones add a segment
				// over the region converted to points. Other analysis methods contribute nothing.
				if (d.getAnalysisMethod() == AnalysisMethod.PEAK_BASED) {
					final int size = ((ClusteredCompound) d).getPeakCount(i);
					for (int j = 0; j < size; j ++) {
						// Amplitude and line width are scaled by the spectrum, and position is
						// converted from ppm to points, so peaks live in the same points
						// coordinates as totals.
						final double amplitude = d.getPeakAmplitude(i, j) * this.spectrum.getAmplitudeScale();
						final double center = this.spectrum.convertAxisUnit(Unit.PPM, Unit.PTS, d.getPeakPosition(i, j));
						final double lineWidth = d.getPeakLineWidth(i, j) * this.spectrum.getLineWidthScale();
						final AcwrValue data = this.alternateScale ? AcwrValue.createAlternate(amplitude, center, lineWidth) :
							AcwrValue.create(amplitude, center, lineWidth); 
								
						final PeakKey key = new PeakKey(compound, i, j);
						allPeaks.put(key, data);
					}
				} else if (d.getAnalysisMethod() == AnalysisMethod.REGION_BASED) {
					final Range points = this.spectrum.convertRange(Unit.PPM, Unit.PTS, 
							((BaseSeries) d).getRange(i, true));
					final Cluster key = new Cluster(compound, i);
					// forRange returns null for an empty or unbounded range, and a null value
					// removes that cluster.
					allRegions.put(key, Segment.forRange(points));
				}
			}
		});
		
		// Peaks go first because updatePeaks may itself recompute overlapping regions from the new
		// offsets.
		return ImmutableSet.copyOf(Iterables.concat(this.updatePeaks(allPeaks), this.updateRegions(allRegions)));
	}
	
	public Set<Compound> updateFromKeys(final Set<Compound> keys) {
		if (this.spectrum == null || this.spectrum.getValues() == null 
				|| keys == null) {
			return Collections.emptySet();
		}
		
		final Map<PeakKey, AcwrValue> allPeaks = new HashMap<>();
		final Map<Cluster, Segment> allRegions = new HashMap<>();
		keys.forEach(k -> {
			// Keys not held by the solver are skipped. A known compound gets all its peaks and
			// regions mapped to null, which removes them.
			if (this.peakKeys.containsKey(k)) {
				this.peakKeys.get(k).forEach(pk -> allPeaks.put(pk, null));
			}
			if (this.regionKeys.containsKey(k)) {
				this.regionKeys.get(k).forEach(rk -> allRegions.put(rk, null));
			}
		});
		return ImmutableSet.copyOf(Iterables.concat(this.updatePeaks(allPeaks), this.updateRegions(allRegions)));
	}
	
	/**
	 * Sets the spectrum used by the solver. If the given spectrum length
	 * differs from that of the previously used spectrum, or the new spectrum
	 * is <code>null</code>, the total and offset arrays are reallocated;
	 * otherwise they are zeroed. All stored peaks and regions are cleared.
	 * 
	 * @param spectrum The new spectrum
	 * 
	 * @return All compounds referenced by the solver before resetting it
	 */
	Set<Compound> setSpectrum(final SpectralAxis spectrum) {
		// Captured before anything is cleared so the caller learns which compounds lost their
		// contributions.
		final ImmutableSet<Compound> allCompounds = ImmutableSet.copyOf(Iterables.concat(this.peakKeys.keySet(),
				this.regionKeys.keySet()));
		
		if (spectrum == null || spectrum.getValues() == null) {
			this.spectrum = null;
			this.offsets = new double[0];
			this.totals = new double[0];
		} else {
			this.spectrum = spectrum;
			final int length = spectrum.getValues().length;
			// Arrays of the same length are zeroed and reused; any other length gets fresh arrays,
			// so totals and offsets always match the spectrum length.
			if (this.totals != null && this.totals.length == length) {
				Arrays.fill(this.offsets, 0);
				Arrays.fill(this.totals, 0);
			} else {
				this.offsets = new double[length];
				this.totals = new double[length];
			}
		}
		
		// Stored peaks and regions were summed into the arrays that were just reset, so they are
		// dropped too rather than left out of step with totals.
		this.peakSegments.clear();
		this.regionSegments.clear();
		this.peakKeys.clear();
		this.regionKeys.clear();
		this.overlaps.clear();
		return allCompounds;
		
	}
	
	/**
	 * Same as {@link #setSpectrum(SpectralAxis)}.
	 */
	Set<Compound> setSpectralAxis(final SpectralAxis spectrum) {
		return setSpectrum(spectrum);
	}

	/**
	 * Adds or replaces the peaks and regions of the given fitted compounds, as
	 * {@link #updateFromDetections(Iterable)} does.
	 *
	 * @return The compounds whose contributions changed
	 */
	Set<Compound> updateCompounds(final Collection<? extends CompoundModel> profiles) {
		return profiles == null ? Collections.<Compound>emptySet()
				: this.updateFromDetections(ImmutableList.<CompoundModel>copyOf(profiles));
	}

	/**
	 * Removes every peak and region of the given compounds, as {@link #updateFromKeys(Set)} does.
	 *
	 * @return The compounds whose contributions were removed
	 */
	Set<Compound> removeCompounds(final Set<Compound> keys) {
		return this.updateFromKeys(keys);
	}

	/**
	 * Updates lists of peaks in the solver. For each input key, if the
	 * input value is not <code>null</code>, the key and value are added or
	 * replace the stored value. If the input value is <code>null</code>, the key is 
	 * removed from the solver.<br>
	 * <br>
	 * If the input map is <code>null</code> or empty, this method does 
	 * nothing.<br>
	 * <br>
	 * 
	 * @param peaks The peaks to add or remove from the list
	 * 
	 * @return The compounds referenced by the input peaks and by any regions updated as a result.
	 */
	Set<Compound> updatePeaks(final Map<PeakKey, AcwrValue> peaks) {
		if (this.spectrum == null || this.spectrum.getValues() == null 
				|| peaks == null || peaks.isEmpty()) {
			return Collections.emptySet();
		}
		
		final List<AcwrValue> removed = new LinkedList<>(), added = new LinkedList<>();		
		peaks.forEach((k, v) -> {
			/* Do nothing if key is null */
			if (k == null) {
				return;
			}
			
			/* A peak of an unknown concentration (NaN height or area) has no line: it is removed */
			if (v != null && Double.isNaN(v.amplitude + v.width)) v = null;
			/* Update solver contents, track lists */
			final AcwrValue previous = this.peakSegments.get(k);
			if (v == null) {
				this.peakSegments.remove(k);
				this.peakKeys.remove(k.getCompound(), k);
			} else {
				this.peakSegments.put(k, v);
				this.peakKeys.put(k.getCompound(), k);
			}
			if (previous != null) {
				removed.add(previous);
			}
			if (v != null) {
				added.add(v);
			}
		});
		
		/* Subtract previous peaks, add new peaks */
		if (!removed.isEmpty()) {
			final AcwrValue[] peakArray = removed.toArray(new AcwrValue[removed.size()]);
			new PeakShapes(peakArray).accumulate(true, this.offsets, this.totals);
		}
		if (!added.isEmpty()) {
			final AcwrValue[] peakArray = added.toArray(new AcwrValue[added.size()]);
			new PeakShapes(peakArray).accumulate(false, this.offsets, this.totals);
		}
		
		/* Add compounds from input peak keys */
		final Set<Compound> allCompounds = Sets.newHashSet(peaks.keySet().stream().map(k -> k.getCompound()).iterator());
		
		/* Update previously calculated regions that overlap the updated peaks */
		if (!this.regionSegments.isEmpty()) {
			/* Compile set of ranges that the updated peaks cover */
			final Collection<Range> unifiedPeakRanges = Range.union(
					Stream.concat(removed.stream().map(p -> p.distribution),
							added.stream().map(p -> p.distribution)).
					filter(Objects::nonNull).iterator());
			
			/* Find regions that overlap new peak span ranges */
			final Map<Cluster, Segment> replacements = new HashMap<>();
			unifiedPeakRanges.forEach(r -> this.regionSegments.forEach((k, v) -> {
				if (r.overlaps((Bounds2) v.range)) {
					// The replacement covers the same index range but has blank values;
					// updateRegions subtracts the old segment and computes the new one against the
					// current offsets.
					replacements.put(k, Segment.forIntRange(v.range));
				}
			}));
			if (!replacements.isEmpty()) {
				allCompounds.addAll(this.updateRegions(replacements));
			}
		}
		
		/* Return the affected compounds */
		return Collections.unmodifiableSet(allCompounds);
	}
	
	/**
	 * Updates lists of regions in the solver. For each input key, if the
	 * input value is not <code>null</code>, the key and value are added or
	 * replace the stored value. If the input value is <code>null</code>, the key is 
	 * removed from the solver.<br>
	 * <br>
	 * If the input map is <code>null</code> or empty, this method does 
	 * nothing.<br>
	 * <br>
	 * NOTE:
	 * This method does not update the list of compounds updated via peaks. The
	 * caller is responsible for ensuring that peak-containing compounds should
	 * not also be updated as regions.
	 * 
	 * @param regions The regions to add or remove from the list
	 * 
	 * @return The compounds referenced by the input regions.
	 */
	Set<Compound> updateRegions(final Map<Cluster, Segment> regions) {
		if (this.spectrum == null || this.spectrum.getValues() == null 
				|| regions == null || regions.isEmpty()) {
			return Collections.emptySet();
		}
		
		final double[] values = this.spectrum.getValues();
		regions.forEach((k, v) -> {
			/* Do nothing if key is null */
			if (k == null) {
				return;
			}
			
			final Segment previous = this.regionSegments.get(k);
			final Compound c = k.getCompoundKey();
			final List<Cluster> modifiedClusters = new LinkedList<>();
			
			/* Clear outdated values */
			if (v == null) {
				this.regionSegments.remove(k);
				// Overlaps are only tracked between clusters of the same compound. The
				// non-short-circuit "|" removes both directions of the symmetric pair in one test.
				this.regionKeys.get(c).forEach(x -> {
					if (this.overlaps.remove(k, x) | this.overlaps.remove(x, k)) {
						if (!x.equals(k)) {
							modifiedClusters.add(x);
						}	
					}
				});
				this.regionKeys.remove(c, k);
				assert !this.overlaps.containsKey(k);
			} 
			
			/* Update solver values */
			else {
				// Stored before the scan so that the loop below sees this segment and can skip
				// itself.
				this.regionSegments.put(k, v);
				this.regionKeys.get(c).forEach(x -> {
					// Every other cluster of this compound is tested: pairs that now intersect are
					// linked both ways, and pairs that no longer intersect are unlinked. Either
					// change alters how those neighbours exclude shared points, so they are
					// recomputed.
					if (this.regionSegments.get(x).range.intersects((Bounds2) v.range)) {
						if (!x.equals(k)) {
							this.overlaps.put(k, x);
							this.overlaps.put(x, k);
							modifiedClusters.add(x);
						}
					} else {
						if (this.overlaps.remove(k, x) | this.overlaps.remove(x, k)) {
							if (!x.equals(k)) {
								modifiedClusters.add(x);
							}
						}
					}
				});
				this.regionKeys.put(c, k);
			}
			
			assert !modifiedClusters.contains(k);
			
			/* Update totals */
			if (previous != null) {
				// The old segment is subtracted before the new one is computed and added, so
				// totals hold each segment exactly once.
				previous.subtractFrom(this.totals);
			}
			if (v != null) {
				v.computeValues(values, this.offsets, this.overlappingSegments(k));
				v.addTo(this.totals);
			}
			
			/* Update other segments */
			modifiedClusters.forEach(x -> {
				final Segment s = this.regionSegments.get(x);
				s.subtractFrom(this.totals);
				s.computeValues(values, this.offsets, this.overlappingSegments(x));
				s.addTo(this.totals);
			});
		});
		
		/* Add compounds that correspond to input regions */
		return Collections.unmodifiableSet(regions.keySet().stream().
				map(c -> c.getCompoundKey()).collect(Collectors.toSet()));
	}
	
	/**
	 * Enables or disables the concentration getters of this solver. When
	 * disabled, they return {@link ConcentrationResult#EMPTY}.
	 * @param flag True to enable, false to disable
	 */
	void setActive(final boolean flag) {
		this.active = flag;
	}
	
	/**
	 * Builds a sorted set containing all segments that appear in the solver 
	 * and are registered as overlapping the segment linked to the input key.
	 * Returns an empty set if the input key does not reference a populated
	 * segment, or no segments overlap that referenced by the input key.
	 * @param key The region key
	 * @return The overlapping segments
	 */
	private SortedSet<Segment> overlappingSegments(final Cluster key) {
		if (this.overlaps.containsKey(key)) {
			// Ordered by compareTo, which is start index then creation id, so headSet in
			// computeValues yields the overlapping segments that start earlier.
			final SortedSet<Segment> segments = new TreeSet<>();
			this.overlaps.get(key).stream().map(k -> 
			this.regionSegments.get(k)).forEach(v -> {
				segments.add(v);
			});
			// No self-links are stored, so the segment never appears among its own overlaps.
			assert !segments.contains(this.regionSegments.get(key));
			return segments;
		} else {
			return Collections.emptySortedSet();
		}
	}
	
	/**
	 * Retrieves the cumulative spectrum stored by this solver as a points-based
	 * double array.
	 * @return The points data
	 */
	public double[] getTotals() {
		return this.totals;
	}
	
	/**
	 * Same as {@link #getConcentration(Range)}: the area under the sum of all stored lines within
	 * the given range (points scale), as a concentration.
	 */
	public ConcentrationResult getArea(final Range r) {
		return getConcentration(r);
	}

	/**
	 * Gets the total concentration detected by this solver within the given 
	 * range.
	 * @param r The input range (points scale)
	 * @return A concentration result
	 */
	public ConcentrationResult getConcentration(final Range r) {
		// Dividing the integral by the spectrum's concentration scale turns the points-scale area
		// into a concentration. When the solver is inactive it returns EMPTY without integrating.
		return this.active ? ConcentrationResult.of(
				SpectrumMath.integrate(this.totals, r) / this.spectrum.getConcentrationScale()) :
			ConcentrationResult.EMPTY;
	}
	
	/** Same as {@link #getConcentrationOf(Range, Compound)}, for a compound named by its id. */
	public ConcentrationResult getConcentrationOf(final Range r, final CompoundId k) {
		return getConcentrationOf(r, Compound.of(k));
	}

	/**
	 * Gets the total concentration detected by this solver for the given 
	 * key within the given range. Returns {@link ConcentrationResult#MISSING}
	 * if the input key is not referenced.
	 * @param r The input range (points scale)
	 * @param k The compound
	 * @return A concentration result
	 */
	public ConcentrationResult getConcentrationOf(final Range r, 
			final Compound k) {
		if (!this.active) {
			return ConcentrationResult.EMPTY;
		} else if (this.peakKeys.containsKey(k)) {
			return ConcentrationResult.of(this.peakKeys.get(k).stream().mapToDouble(x -> {
				final AcwrValue d = this.peakSegments.get(x);
				
				// A null range, or one unbounded at both ends, means the whole peak, so the
				// closed-form full area is used.
				if (r == null || (Double.isInfinite(r.getStart()) 
						&& Double.isInfinite(r.getEnd()))) {
					return DistributionFactory.peakArea(d.amplitude, d.width);
				} else {
					return DistributionFactory.peakAreaWithin(d.amplitude, d.center, d.width, 
							r.getStart(), r.getEnd());
				}
			}).sum() / this.spectrum.getConcentrationScale());
		} else if (this.regionKeys.containsKey(k)) {
			return ConcentrationResult.of(
					this.regionKeys.get(k).stream().mapToDouble(x -> {
				return this.regionSegments.get(x).areaWithin(r);
			}).sum() / this.spectrum.getConcentrationScale());
		} else {
			return ConcentrationResult.MISSING;
		}
	}
	
	/** Defines convenience data class for storing, adding or removing
	 * segments from the cumulative segment */
	public static class Segment implements Comparable {
		/**
		 * Shared across all instances; ids only serve to break ties in ordering.
		 */
		private final static AtomicInteger nextId = new AtomicInteger(0);
		
		/** Defines the range of indices of values the segment contains */
		final IntRange range;
		
		/** Defines the values within the range */
		private final double[] values;
		
		private final int id;
		
		/**
		 * Creates a new instance that will occupy the given range of points 
		 * data. If the input range is <code>null</code> or has no length, a
		 * <code>null</code> object is returned.
		 * 
		 * @param range The region to occupy (points scale); may be 
		 * <code>null</code>
		 * 
		 * @return The segment or null
		 */
		public static Segment forRange(final Range range) {
			Segment s = null;
			if (range != null && !range.isEmpty() && !range.isInfinite()) {
				// The range is widened outward to whole points. For example, 2.3 to 5.7 gives
				// start 2 and a length of ceil(5.7) - 2 + 1 = 5, covering indices 2 through 6.
				final int start = (int) Math.floor(range.getStart()); 
				final double[] values = new double[((int) Math.ceil(range.getEnd())) - start + 1];
				s = new Segment(values, start);
			}
			return s;
		}
		
		/**
		 * Creates a new instance that will occupy the given range of points 
		 * data. If the input range is <code>null</code> or has no length, a
		 * <code>null</code> object is returned.
		 * 
		 * @param range The region to occupy (points scale); may be 
		 * <code>null</code>
		 * 
		 * @return The segment or null
		 */
		public static Segment forIntRange(final IntRange range) {
			Segment s = null;
			// The range is inclusive at both ends, so first 10 and last 14 give five values.
			if (range != null && !range.isEmptyRange() && !range.isUnboundedRange()) {
				final int start = range.getFirst(); 
				final double[] values = new double[range.getLast() - start + 1];
				s = new Segment(values, start);
			}
			return s;
		}
		
		/**
		 * Creates a new instance containing the given values. The range of 
		 * indices it occupies is derived from the given starting index and the
		 * length of the input values array.
		 * 
		 * @param values The values to contain
		 * @param start The starting index to contain (points scale)
		 */
		private Segment(final double[] values, final double start) {
			Preconditions.checkArgument(values != null);
			// An empty array is rejected, so every segment covers at least one index.
			Preconditions.checkArgument(values.length > 0);
			
			this.values = values;
			final int s = (int) Math.floor(start);
			// The inclusive range ends at start + length - 1. For example, start 7 with 3 values
			// covers 7 through 9.
			this.range = new IntRange(s, s + this.values.length - 1);
			this.id = Segment.nextId.getAndIncrement();
		}
		
		/**
		 * Whether every index this segment occupies lies inside the given range (points scale);
		 * a {@code null} range contains everything.
		 *
		 * @param bounds The range to test against
		 * @return True if this segment lies wholly inside the range
		 */
		public boolean isWithin(final Range bounds) {
			if (bounds == null) {
				return true;
			}
			return this.range.getFirst() >= bounds.getMin() && this.range.getLast() <= bounds.getMax();
		}

		/**
		 * Helper method that loads the values stored in this instance with the
		 * values of the input array at the indices these objects occupy. The
		 * occupied indices are clamped to the bounds of the input array.<br>
		 * <br>
		 * After extracting data from the input array, the input offsets array
		 * is subtracted from each component, and negative results are set to
		 * zero.<br>
		 * <br>
		 * Finally, the part of this segment covered by the overlapping segments
		 * that sort before it is reset to zero.
		 * 
		 * @param data The input data
		 * @param offsets The existing sum of compounds that overlaps with this segment's region; must not be <code>null</code>
		 * @param overlappingSegments The overlapping segments, if any; may be <code>null</code>
		 */
		protected void computeValues(final double[] data, 
				final double[] offsets,
				final SortedSet<Segment> overlappingSegments) {
			// Indices are clamped to the input array, so a segment that extends past the spectrum
			// reads only the points that exist.
			final int s = Math.max(0, Math.min(data.length - 1, (int) this.range.getFirst())), 
					e = Math.max(0, Math.min(data.length - 1, (int) this.range.getLast()));
			for (int i = s; i <= e; i ++) {
				// Points already explained by peaks, as held in offsets, are removed first, and
				// values are floored at zero.
				this.values[i - s] = Math.max(0, data[i] - offsets[i]);
			}
			
			/* Filter values occupied by overlapping segments, if any */
			if (overlappingSegments != null && !overlappingSegments.isEmpty()) {
				// Only segments that sort before this one, that is start earlier or are older at
				// the same start, are excluded, so each shared point is counted once by a single
				// segment.
				final IntRange hull = IntRange.hull(overlappingSegments.headSet(this).stream().
						map(x -> x.range).iterator());
				if (hull != null) {
					final int ss = Math.max(s, Math.min(e, (int) hull.getFirst())), 
							se = Math.max(ss, Math.min(e, (int) hull.getLast()));
					for (int i = ss; i <= se; i ++) {
						this.values[i - ss] = 0;
					}
				}
			}
		}
		
		/**
		 * Helper method that adds this segment's values into the given array
		 * at the indices this segment occupies
		 * 
		 * @param values The array to add to (points coordinates)
		 */
		protected void addTo(final double[] values) {	
			// The same clamping as in computeValues is applied, so adding and subtracting touch
			// identical indices and cancel exactly.
			final int s = Math.max(0, Math.min(values.length - 1, (int) this.range.getFirst())), 				
					e = Math.max(0, Math.min(values.length - 1, (int) this.range.getLast()));
			for (int i = s; i <= e; i ++) {
				values[i] += this.values[i - s]; 
			}
		}
		
		/**
		 * Helper method that subtracts this segment's values from the given
		 * array at the indices this segment occupies
		 * 
		 * @param values The array to subtract from (points coordinates)
		 */
		protected void subtractFrom(final double[] values) {
			final int s = Math.max(0, Math.min(values.length - 1, (int) this.range.getFirst())), 
					e = Math.max(0, Math.min(values.length - 1, (int) this.range.getLast()));
					
			for (int i = s; i <= e; i ++) {
				values[i] -= this.values[i - s]; 
			}
		}
		
		/**
		 * Integrates the values stored by this segment within the given range
		 * @param r The range of interest (points coordinates)
		 * @return The area of the segment within the range
		 */
		protected double areaWithin(final Range r) {
			// The query range is shifted into segment-local indices. For example, a segment
			// starting at 100 queried over 110 to 120 integrates its values 10 to 20. A null range
			// means the whole segment.
			final Range q = r == null ? Range.ALL :
					new Range(r.getStart() - this.range.getFirst(),
							r.getEnd() - this.range.getFirst());
			return SpectrumMath.integrate(this.values, q);
		}
		
		/**
		 * Determines if the input range wholly or partly overlaps this object's
		 * range
		 * @param r The range to test
		 * @return True if the input range overlaps this object's range; false otherwise
		 */
		protected boolean overlapsRange(final Range r) {
			return r != null && r.overlaps((Bounds2) this.range);
		}
		
		public int compareByStart(final Segment that) {
			final int diff = this.range.getFirst() - that.range.getFirst();
			// The id breaks ties so two segments with the same start are never equal in a TreeSet
			// and neither is dropped.
			return diff == 0 ? this.id - that.id : diff;
		}

		@Override
		public int compareTo(final Object that) {
			return this.compareByStart((Segment) that);
		}
	}
}
