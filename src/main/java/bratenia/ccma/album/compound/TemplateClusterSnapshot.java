/*
 * Holds one editable cluster of an owning snapshot: its cluster data, an ordered list of coupling
 * levels, and the peaks derived from them. Peak centers come from a cascade: the first level
 * splits the cluster center (in Hz), and each later level splits every line produced so far. Peak
 * heights follow the same cascade, weighted by Pascal rows. Setters change state only when the
 * value differs, then notify the owner. Coupling edits can also link a level to a level of another
 * cluster and push the Hz value across.
 */
package bratenia.ccma.album.compound;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import bratenia.ccma.album.legacy.ClusterData;
import bratenia.ccma.album.legacy.ClusterDataImpl;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/*
 * Editable snapshot of a cluster: its data, its J-coupling levels and the peaks derived from them.
 */
public class TemplateClusterSnapshot implements SpectrumSlice, Comparable {

	/**
	 * Never null after either constructor; every setter notification and all unit conversion go
	 * through it.
	 */
	private TemplatePHSnapShot m_owner;
	private ClusterData m_clusterData;
	/**
	 * Order matters: index 0 is the base level, which insertLevel and addEntry refuse to replace
	 * or edit, and each later level splits the lines of the levels before it.
	 */
	private List m_levels;
	/**
	 * Peaks are kept in their own natural order; after a full rebuild each peak's JIndex equals
	 * its position in the computed frequency list.
	 */
	private final SortedSet m_peaks = new TreeSet(); 

	//creates a new cluster with default data and a single level
	public TemplateClusterSnapshot(TemplatePHSnapShot owner) {
		if (owner == null) {
			throw new IllegalArgumentException();
		}
		m_owner = owner;
		m_clusterData = new ClusterDataImpl();

		initialize();
	}
	
	//used when creating from a snapshot
	public TemplateClusterSnapshot(TemplatePHSnapShot owner, SpectrumSlice target) {
		if (owner == null || target == null) {
			throw new IllegalArgumentException("received null argument");
		}

		m_owner = owner;
		m_clusterData = new ClusterDataImpl(target.getClusterData());

		m_levels = Lists.newArrayList();
		for (Iterator i = target.entryIterator(); i.hasNext();) {
			Coupling level = (Coupling) ((Coupling) i.next());
			Level ourLevel = new Level(this, level);
			m_levels.add(ourLevel);
			ourLevel.refresh();
		}

		for (PeakSnapShot peak : (Iterable<PeakSnapShot>) target) {
			addPeak(createPeakFor(peak));
		}
	}

	/**
	 * The base level is built with the same argument order insertLevel uses (count, then Hz
	 * coupling), and peaks are then built from scratch.
	 */
	private void initialize() {
		Level level = new Level(this, 1, 0.0D);
		m_levels = Lists.newArrayList();
		m_levels.add(0, level);
		level.refresh();

		rebuildPeaks(true);
	}

	@Override
	public Profile getProfile() {
		if (m_owner != null) {
			return m_owner.getProfile();
		}
		return null;
	}

	@Override
	public Sample getSnapshot() {
		return m_owner;
	}

	@Override
	public int getClusterID() {
		return m_clusterData.getClusterID();
	}

	/**
	 * A different ID is written and then handed to the owner's addCluster.
	 */
	public void setClusterID(int clusterID) {
		if (clusterID < 0) {
			throw new IllegalArgumentException("All Cluster IDs must be >= 0");
		}
		if (m_clusterData.getClusterID() != clusterID) {
			m_clusterData.setClusterID(clusterID);
			m_owner.addCluster(this);
		}
	}

	@Override
	public int getProtonNumber() {
		return m_clusterData.getProtonNumber();
	}

	public void setProtonNumber(int protonNumber) {
		if (protonNumber < 0) {
			throw new IllegalArgumentException("Number of protons must be >= 0");
		}
		if (m_clusterData.getProtonNumber() != protonNumber) {
			m_clusterData.setProtonNumber(protonNumber);
			m_owner.fireSpinDetailChanged(this);
		}
	}

	public double getCenterInUnit(Unit unit) {
		if (unit == null) {
			throw new IllegalArgumentException("received null parameter");
		}

		return getCalculator().convertAxisUnit(Unit.PPM, unit, m_clusterData.getCenterPPM());
	}

	/**
	 * The value is stored in PPM, so a center given in Hz is converted first. Only peak centers
	 * are moved here; rebuildPeaks(false) keeps existing heights.
	 */
	public void setCenterInUnit(double value, Unit unit) {
		if (Double.isInfinite(value) || Double.isNaN(value)) {
			throw new IllegalArgumentException("invalid double value");
		}
		if (unit == null) {
			throw new IllegalArgumentException("received null parameter");
		}
		double center = getCalculator().convertAxisUnit(unit, Unit.PPM, value);
		if (Double.compare(m_clusterData.getCenterPPM(), center) != 0) {
			m_clusterData.setCenterPPM(center);

			rebuildPeaks(false);

			m_owner.clusterChanged(this);
		}
	}
	
	@Override
	public double getHeight()
	{
		return m_clusterData.getHeightSi();
	}

	public void setHeightSi(double height)
	{
		// Zero is accepted; only negative, infinite or NaN heights are rejected.
		if (Double.isInfinite(height) || Double.isNaN(height) || (height < 0)) {
			throw new IllegalArgumentException("invalid double value");
		}
		
		if (Double.compare(m_clusterData.getHeightSi(), height) != 0) {
			m_clusterData.setHeightSi(height);
			m_owner.replaceCluster(this);
		}
	}

	@Override
	public double getWidth()
	{
		return m_clusterData.getWidthSw();
	}

	public void setWidthSw(double widthSw)
	{
		if (Double.isInfinite(widthSw) || Double.isNaN(widthSw)) {
			throw new IllegalArgumentException("invalid double value: " + widthSw);
		}

		// Must be strictly positive because computeHeights divides the total peak area by this
		// width.
		if (widthSw <= 0.0D) {
			throw new IllegalArgumentException("invalid width.");
		}

		if (Double.compare(m_clusterData.getWidthSw(), widthSw) != 0) {
			m_clusterData.setWidthSw(widthSw);

			m_owner.resetCluster(this);
		}
	}

	public void setTransformWindow(Range window) {
		if (window == null) {
			throw new IllegalArgumentException("received null argument");
		} else if (!getTransformWindow().equals(window)) {
			m_clusterData.setTransformWindowPPM(window);
			m_owner.clearCoupling(this);
		}
	}
	
	public Range getTransformWindow() {
		return m_clusterData.getTransformWindowPPM();
	}
	
	/**
	 * These three setters do no validation and notify the owner even when the value is unchanged.
	 */
	public void setExchangeFactor(double value) {
		m_clusterData.setExchangeFactor(value);
		m_owner.addClusterLinks(this);
	}
	
	public void setAFactor(double value) {
		m_clusterData.setAFactor(value);
		m_owner.removeClusterLinks(this);
	}
	
	public void setT2(double value) {
		m_clusterData.setT2(value);
		m_owner.clusterChanged(this);
	}

	@Override
	public void normalize()
	{
		rebuildPeaks(false);
	}
	
	/**
	 * Sums the areas of the current peaks; with no peaks the result is 0.
	 */
	public double getTotalArea()
	{
		double total = 0;
		
		for (PeakSnapShot peak : (Iterable<PeakSnapShot>) this) {
			total += peak.getArea();
		}
		
		return total;
	}
	
	private SpectralAxis getCalculator() {
		return m_owner.getProfile().getFrequency();
	}

	public int levelCount() {
		return m_levels.size();
	}

	@Override
	public Iterator entryIterator() {
		return m_levels.iterator();
	}

	/**
	 * Position 0 is refused once any level exists, so only an empty list can take a new base
	 * level.
	 */
	public void insertLevel(int idx, int bondCount, double coupling, Unit unit, Coupling fromLevel) {
		if ((m_levels.size() > 0) && (idx == 0)) {
			throw new IllegalArgumentException("cannot insert a JLevel at level 0");
		}
		if (unit == null) {
			throw new IllegalArgumentException("null scale");
		}

		// convertAxisDelta is used because a coupling is a spacing between lines, not a position
		// on the axis.
		double hzCoupling = getCalculator().convertAxisDelta(unit, Unit.HZ, coupling);

		Level inserted = new Level(this, bondCount, hzCoupling);

		m_levels.add(idx, inserted);

		// Every level is refreshed because inserting shifts the index of each level after idx.
		for (Iterator i = entryIterator(); i.hasNext();) {
			Coupling level = (Coupling) ((Coupling) i.next());
			level.refresh();
		}

		// A new level changes how many lines there are, so peaks are recreated with new heights.
		rebuildPeaks(true);

		getSnapshot().updateCoupling(inserted);

		// The link held by fromLevel is moved to the new level. If the Hz values differ, the other
		// cluster is updated with this value, passing the new level as its partner.
		if (fromLevel != null) {
			m_owner.removeCoupling(fromLevel);
			m_owner.addCoupling(inserted, fromLevel);

			if (Double.compare(hzCoupling, fromLevel.getCouplingHz()) != 0) {
				fromLevel.getSlice().addEntry(fromLevel.getLevelIndex(), fromLevel.getNeighborCount(), hzCoupling, Unit.HZ, inserted);
			}
		}
	}

	@Override
	public void addEntry(int level, int neighborCount, double value, Unit unit, Coupling fromLevel) {
		if (level == 0) {
			throw new IllegalArgumentException("cannot modify the JCoupling at level 0");
		}
		if (unit == null) {
			throw new IllegalArgumentException("null scale");
		}

		Coupling couplingGroup = (Coupling) m_levels.get(level);

		boolean countChanged = false;
		boolean couplingChanged = false;
		
		double hzCoupling = getCalculator().convertAxisDelta(unit, Unit.HZ, value);
		
		if (Double.compare(couplingGroup.getNeighborCount(), neighborCount) != 0) {
			countChanged = true;
			couplingGroup.setNeighborCount(neighborCount);
		}
		if (Double.compare(couplingGroup.getCouplingHz(), hzCoupling) != 0) {
			couplingChanged = true;
			couplingGroup.setCouplingHz(hzCoupling);
		}

		// A count change alters the number of lines and needs a full rebuild. A change to the
		// coupling alone only moves the existing peaks.
		if (countChanged || couplingChanged) {
			rebuildPeaks(countChanged);

			getSnapshot().updateLink(this, couplingGroup, countChanged);
		}

		// Link reconciliation: a null fromLevel drops any link, and a different fromLevel replaces
		// it. A new or replaced partner whose Hz value differs marks couplingChanged.
		Coupling oldISCoupling = m_owner.getCoupling(couplingGroup);
		if (oldISCoupling != null) {
			if (fromLevel == null) {
				m_owner.removeCoupling(couplingGroup);
			} else if (oldISCoupling != fromLevel) {
				m_owner.removeCoupling(fromLevel);

				m_owner.removeCoupling(couplingGroup);
				m_owner.addCoupling(couplingGroup, fromLevel);

				if (hzCoupling != fromLevel.getCouplingHz()) {
					couplingChanged = true;
				}
			}
		} else if (fromLevel != null) {
			m_owner.removeCoupling(fromLevel);
			m_owner.addCoupling(couplingGroup, fromLevel);
			if (hzCoupling != fromLevel.getCouplingHz()) {
				couplingChanged = true;
			}
		}

		// couplingChanged stays false when the value and the link already match, which ends the
		// back-and-forth between the two clusters.
		if (couplingChanged) {
			Coupling isCoupling = m_owner.getCoupling(couplingGroup);
			if (isCoupling != null) {
				isCoupling.getSlice().addEntry(isCoupling.getLevelIndex(), isCoupling.getNeighborCount(), hzCoupling, Unit.HZ, couplingGroup);
			}
		}
	}

	public int indexOfLevel(Level level) {
		return m_levels.indexOf(level);
	}

	/**
	 * Callers get a new list, so reordering or adding to it does not touch m_levels.
	 */
	public List getLevels() {
		return new ArrayList(m_levels);
	}

	@Override
	public Coupling getEntry(int level) {
		return (Level) m_levels.get(level);
	}

	@Override
	public Map getLookup() {
		Map lookup = Maps.newHashMap();

		Sample snapshot = getSnapshot();

		for (Iterator i = entryIterator(); i.hasNext();) {
			Coupling level = (Coupling) ((Coupling) i.next());

			Coupling snapshotLevel = snapshot.getCoupling(level);
			if (snapshotLevel != null) {
				lookup.put(level, snapshotLevel);
			}
		}
		return lookup;
	}

	@Override
	public SortedSet getSortedEntries() {
		return Collections.unmodifiableSortedSet(m_peaks);
	}

	@Override
	public Iterator iterator() {
		return m_peaks.iterator();
	}

	/**
	 * Linear scan for the first peak with this JIndex; returns null when none matches.
	 */
	public PeakSnapShot findPeakById(int peakId) {
		PeakSnapShot result = null;

		boolean found = false;
		Iterator iter = m_peaks.iterator();
		while ((!found) && (iter.hasNext())) {
			result = (PeakSnapShot) iter.next();
			if (result.getJIndex() == peakId) {
				found = true;
			}
		}
		if (!found) {
			result = null;
		}

		return result;
	}

	@Override
	public int size() {
		return m_peaks.size();
	}

	/**
	 * Returns the smallest non-negative ID not in use; after clearPeaks this yields 0, 1, 2 and so
	 * on in creation order.
	 */
	private int nextFreePeakId() {
		SortedSet usedPeakIds = collectPeakIds();
		int id = 0;
		while (usedPeakIds.contains(id)) {
			id++;
		}
		return id;
	}

	private SortedSet collectPeakIds() {
		SortedSet ids = Sets.newTreeSet();
		for (PeakSnapShot peak : (SortedSet<PeakSnapShot>) m_peaks) {
			int id = peak.getJIndex();

			if (!ids.contains(id)) {
				ids.add(id);
			} else {
				// Duplicate IDs would break the JIndex-to-frequency indexing used by
				// rebuildPeaks(false).
				String message = "Cluster has two peaks with same id #" + id;
				throw new IllegalStateException(message);
			}
		}

		return ids;
	}

	private TemplatePeakSnapShot createEmptyPeak() {
		return new TemplatePeakSnapShot(this);
	}
	
	private TemplatePeakSnapShot createPeakFor(PeakSnapShot target) {
		if (target == null) {
			throw new IllegalArgumentException("received null argument");
		}
		return new TemplatePeakSnapShot(this, target);
	}

	private boolean addPeak(TemplatePeakSnapShot peak) {
		if (peak == null) {
			throw new IllegalArgumentException("received null argument");
		}
		return m_peaks.add(peak);
	}

	private void clearPeaks() {
		m_peaks.clear();
	}

	private void rebuildPeaks(boolean recomputeHeights) {
		// Heights must be computed before clearPeaks, because computeHeights reads the total area
		// of the current peaks.
		ArrayList frequencies = computeFrequencies();

		if (recomputeHeights) {
			ArrayList heights = computeHeights();

			assert (computeFrequencies().size() == heights.size()) : "don't have a height for every peak center";

			clearPeaks();
			Iterator heightIter = heights.iterator();
			for (Iterator freqIter = frequencies.iterator(); freqIter.hasNext();) {
				double freq = ((Double) freqIter.next()).doubleValue();

				TemplatePeakSnapShot peak = createEmptyPeak();
				peak.setJIndex(nextFreePeakId());
				peak.setCouplingCenter(freq, Unit.HZ);
				// Heights are stored relative to the cluster's base height from getHeight.
				peak.setHeightOffset((((Double) heightIter.next()).doubleValue() - getHeight()));

				addPeak(peak);
			}
		} else {
			for (PeakSnapShot peak : (Iterable<PeakSnapShot>) this) {
				// Relies on each peak's JIndex still matching its position in the frequency list,
				// which holds only while the line count is unchanged since the last full rebuild.
				double freq = ((Double) frequencies.get(peak.getJIndex())).doubleValue();

				peak.setCouplingCenter(freq, Unit.HZ);
			}

		}
	}

	/**
	 * The number of lines is the product of all levels' neighbor counts; with no levels the result
	 * is empty.
	 */
	private ArrayList computeFrequencies() {
		ArrayList curCenters = Lists.newArrayList();
		ArrayList newCenters = null;

		for (Iterator levelIter = m_levels.iterator(); levelIter.hasNext();) {
			Coupling level = (Coupling) levelIter.next();

			if (newCenters == null) {
				newCenters = spreadFrequencies(getCenterInUnit(Unit.HZ), level, 0);
				curCenters = new ArrayList(newCenters);
			} else {
				newCenters = Lists.newArrayList();
				for (Iterator centerIter = curCenters.iterator(); centerIter.hasNext();) {
					double center = ((Double) centerIter.next()).doubleValue();
					newCenters.addAll(spreadFrequencies(center, level, 0));
				}
				curCenters = new ArrayList(newCenters);
			}
		}

		return curCenters;
	}

	/**
	 * Lines are spaced by the coupling and centered on the given center. Example: center 100,
	 * coupling 7, count 2 starts at 103.5 and gives 103.5 and 96.5. Count 3 starts at 107 and
	 * gives 107, 100 and 93. A count of 0 gives no lines.
	 */
	private ArrayList spreadFrequencies(double center, Coupling groupLevel, int sign) {
		ArrayList newCenters = Lists.newArrayList();
		
		double freq = center;
		int bonds = groupLevel.getNeighborCount();
		double coupling = groupLevel.getCouplingHz();
		// The only caller passes 0, so dir is always 1 and lines run from high to low frequency.
		int dir = sign != 0 ? -1 : 1;

		double start;
		if (bonds % 2 == 0) {
			start = freq + (dir * (coupling * ((bonds - 1) / 2.0F)));
		} else {
			start = freq + (dir * (coupling * Math.floor(bonds / 2.0F)));
		}

		for (int i = 0; i < bonds; i++) {
			newCenters.add(Double.valueOf(start - (dir * i * coupling)));
		}
		return newCenters;
	}

	private ArrayList computeHeights() {
		ArrayList curHeights = Lists.newArrayList();
		ArrayList newHeights = null;
		double areaSum = getTotalArea();
		double height = areaSum / getWidth();

		for (Iterator levelIter = m_levels.iterator(); levelIter.hasNext();) {
			double heightSum = getHeight();
			Coupling level = (Coupling) levelIter.next();

			if (newHeights == null) {
				// With a single level and zero total area, as in a new cluster, the base height is
				// used. Otherwise the height is the total area divided by the width.
				if ((levelCount() != 1) || (areaSum != 0.0D)) {
					heightSum = height;
				}
				newHeights = spreadHeights(level, heightSum);
				curHeights = new ArrayList(newHeights);
			} else {
				newHeights = Lists.newArrayList();
				for (Iterator heightIter = curHeights.iterator(); heightIter.hasNext();) {
					heightSum = ((Double) heightIter.next()).doubleValue();
					newHeights.addAll(spreadHeights(level, heightSum));
				}
				curHeights = new ArrayList(newHeights);
			}
		}

		return curHeights;
	}

	// splits a height over the level's lines using binomial (Pascal) weights
	private ArrayList spreadHeights(Coupling groupLevel, double heightSum) {
		ArrayList newHeights = Lists.newArrayList();
		// A level with count n uses Pascal row n-1, which has n entries and so matches
		// spreadFrequencies line for line. A count of 0 makes pascalRow throw. Example: count 3
		// gives row 1,2,1 (sum 4), so a height of 8 splits into 2, 4 and 2.
		int bonds = groupLevel.getNeighborCount() - 1;
		int[] pascalCoeffs = pascalRow(bonds);

		assert pascalCoeffs != null;
		int coeffSum = 0;
		for (int coeff : pascalCoeffs) {
			coeffSum += coeff;
		}
		double currentHeight = heightSum / coeffSum;
		for (int coeff : pascalCoeffs) {
			newHeights.add(Double.valueOf(coeff * currentHeight));
		}
		return newHeights;
	}
	
	/**
	 * Builds row n of Pascal's triangle from binomial coefficients, multiplying before dividing so
	 * every step stays exact. Example: n=4 gives 4, then 4*3/2=6, mirrored into 1,4,6,4,1. Large n
	 * can overflow int.
	 */
	static int[] pascalRow(int n)
	{
		if (n < 0) {
			throw new IllegalArgumentException("Bad row");
		}

		int[] row = null;
		if (n == 0) {
			row = new int['\001'];
			row[0] = 1;
		} else if (n == 1) {
			row = new int[2];
			row[0] = 1;
			row[1] = 1;
		} else {
			row = new int[n + 1];
			row[0] = 1;
			row[n] = 1;
			int midpoint = n / 2;
			int alphaNum = n;
			int alphaDen = 1;
			// C(n,i) = C(n,i-1) * (n-i+1) / i. alphaNum tracks n-i+1 and alphaDen tracks i, and
			// only the first half is computed before being mirrored.
			for (int i = 1; i <= midpoint; i++) {
				row[i] = (row[(i - 1)] * alphaNum / alphaDen);
				row[(n - i)] = row[i];
				alphaNum--;
				alphaDen++;
			}
		}

		return row;
	}

	@Override
	public ClusterData getClusterData()
	{
		return new ClusterDataImpl(m_clusterData);
	}
	
	/**
	 * Returns -1, 0 or 1 by cluster ID only, so clusters with equal IDs compare as equal.
	 */
	public int compareByClusterId(TemplateClusterSnapshot right)
	{
		int result = 0;
		
		if (this.m_clusterData.getClusterID() < right.m_clusterData.getClusterID()) {
			result = -1;
		} else if (this.m_clusterData.getClusterID() > right.m_clusterData.getClusterID()) {
			result = 1;
		}
		
		return result;
	}

	@Override
	public String toString() {
		Object args[] = new Object[] { Integer.valueOf(getClusterID()), Integer.valueOf(getProtonNumber()) };
		return StringUtils2.format("[TemplateClusterSnapShot: ID = %d, Proton Number = %d]", args);
	}

	@Override
	public int compareTo(Object other) {
		return compareByClusterId((TemplateClusterSnapshot) other);
	}

}
