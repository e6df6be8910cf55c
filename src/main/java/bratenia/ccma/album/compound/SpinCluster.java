/*
 * Models one proton cluster inside a Sample snapshot: an ordered list of J-coupling levels, a
 * sorted set of peaks derived from them, and the cluster's scalar values in a ClusterData state.
 * Peaks come from rebuildPeaks, which nests the levels. Each level splits every center and height
 * produced by the level before it into splittingFactor lines, with heights weighted by a Pascal
 * row. Splitting factors are read from the template cluster with the same ID, reached through the
 * snapshot's profile, so peaks are only built when such a template exists. Setters write into the
 * state, rebuild peaks when needed and then notify the snapshot. CouplingLink ties a level to its
 * cluster, and CouplingValues is the plain holder behind it.
 */
package bratenia.ccma.album.compound;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import bratenia.ccma.album.legacy.ClusterData;
import bratenia.ccma.album.legacy.ClusterData2;
import bratenia.ccma.album.legacy.CouplingParams;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.Range;
import bratenia.utils.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 
 * A cluster object holds protons
 * 
 * @see TemplateLevel
 */
public final class SpinCluster implements SpectrumSlice, Comparable {

	/* 
	 * The snapshot this cluster belongs to.
	 */
	private Sample system = null;

    /** The sole source of all Cluster data. */
    private final ClusterData state;
    
    /** The underlying data structure used to implement the JCoupling DataList. */
    private ArrayList levels;
	
    /** The underlying data structure used to implement PeakList. */
    private final SortedSet peaks = new TreeSet();
	
    /**
     * Constructs the cluster and the root level. Throws 
     * IllegalArgumentException if system = null.
     * 
     * @param system - snapshot that this cluster is part of
     */
    public SpinCluster(Sample system) {

    	// Check value
        if (system == null) {
            throw new IllegalArgumentException("received null argument");
        } else {
            this.system = system;
        }
        
        // Create a state
        this.state = new ClusterData2();
        // initialize must run after system and state are assigned, because findTemplate reads the
        // cluster ID from state and the profile through system.
        initialize();
    }

    /**
     * Constructs a cluster that copies the levels and peaks of another one.
     * 
     * @param system - snapshot that this cluster is part of
     * @param template - cluster to copy from
     */
    public SpinCluster(Sample system, SpectrumSlice template) {

    	// Check value
        if (system == null || template == null) {
            throw new IllegalArgumentException("received null argument");
        } else {
            this.system = system;
        }
        
        // Create a state
        this.state = new ClusterData2(template.getClusterData());

        // Now copy the entries
    	levels = Lists.newArrayList();
    	// Each template level becomes a new CouplingLink owned by this cluster; updateJLevelIndex
    	// is called after the add so the cached index equals the list position.
    	for (Iterator it = template.entryIterator(); it.hasNext(); ) {
    		Coupling templateEntry = (Coupling) it.next();
    		Coupling existEntry = new CouplingLink(this, templateEntry);
    		levels.add(existEntry);
        	existEntry.updateJLevelIndex();
    	}

        // Build the peak list when a template exists.
        if (findTemplate() != null) {
        	// rebuildPeaks(true) gives peaks the IDs 0..n-1, which the loop below looks up by
        	// template peak ID; getPeak returns null for an ID not created here.
        	rebuildPeaks(true);
        }
        
        // Now add the peaks
        Iterator templatePeaks = template.iterator();
        // Copies each template peak's center, center offset, height and width onto the peak with
        // the same ID, centers in Hz.
        while (templatePeaks.hasNext()) {
        	PeakSnapShot templatePeak = (PeakSnapShot) templatePeaks.next();
        	PeakSnapShot clusterPeak = getPeak(templatePeak.getId());
        	clusterPeak.setCenter(templatePeak.getCenter(Unit.HZ), Unit.HZ);
        	clusterPeak.setCenterOffset(templatePeak.getCenterOffset(Unit.HZ), Unit.HZ);
        	clusterPeak.setHeightOffset(templatePeak.getHeight());
        	clusterPeak.setWidthOffset(templatePeak.getWidthSw());
        }
    }

	@Override
    public Profile getProfile() {
		if (system != null) {
			return system.getProfile();
		}
    	return null;
    }

    @Override
    public Sample getSnapshot() {
        return system;
    }

    /**
     * Looks up the cluster with this cluster's ID in the profile's template; returns null when the
     * template has none. The asserts are checked only when assertions are enabled.
     */
    private SpectrumSlice findTemplate() {
    	int id = getClusterID();
    	TemplatePHSnapShot iProfile = getProfile().getTemplate();
    	assert iProfile != null;
    	SpectrumSlice iCluster = iProfile.findSpin(id);
    	assert iCluster == null || iCluster instanceof TemplateClusterSnapshot;
    	return iCluster;
    }

    @Override
    public int getClusterID() {
		return state.getClusterID();
	}
	
	/**
	 * Sets the cluster ID and notifies the snapshot when it changes.
	 * 
	 * @param clusterID
	 */
	public void setClusterID(int clusterID) {
		// Zero is a valid ID; only negatives are rejected.
		if (clusterID < 0) {
			throw new IllegalArgumentException("All Cluster IDs must be >= 0");
		}
        if (state.getClusterID() != clusterID) {
        	state.setClusterID(clusterID);
			// An empty peak list means no template matched the old ID, so a full rebuild is tried
			// under the new ID.
			if (size() == 0) {
		        rebuildPeaks(true);
			}
            // The snapshot is told only after the state holds the new ID.
            getSnapshot().addCluster(this);
        }
	}

    @Override
    public int getProtonNumber() {

    	SpectrumSlice iClust = findTemplate();
    	if (iClust == null) {
    		Log.log("No template for cluster ID " + getClusterID());
    		return 0;
    	} else {
    		return iClust.getProtonNumber();
    	}
	}
    
    /** 
     * Gets center in any unit
     * 
	 * @param unit - Unit description
     * 
     * @return double - center in the given unit
     */
    public double getCenter(Unit unit) {
    	if (unit == null) {
    		throw new IllegalArgumentException("received null parameter");
    	}
    	// The center is stored in ppm and converted through the profile's spectral axis on each
    	// read.
    	double out = getConverter().convertAxisUnit(Unit.PPM, unit, this.state.getCenterPPM());
    	return out;
    }
    
	/** 
	 * Sets center in any unit
	 * 
     * @param unit - Unit description
     * 
     */
    public void setCenter(double center, Unit unit) {
        if (Double.isInfinite(center)) {
            throw new IllegalArgumentException("invalid double value");
        } else if (Double.isNaN(center)) {
            throw new IllegalArgumentException("invalid double value");
        }
        if (unit == null) {
    		throw new IllegalArgumentException("received null parameter");
    	}
        // The value is converted to ppm before comparing, so setting the same position in another
        // unit causes no rebuild or notification.
        double ppm = getConverter().convertAxisUnit(unit, Unit.PPM, center);
		if (Double.compare(this.state.getCenterPPM(), ppm) != 0) {
    		this.state.setCenterPPM(ppm);
			// false keeps the existing peaks with their offsets and only moves their centers.
			rebuildPeaks(false);
            getSnapshot().replaceCluster(this);
	    }
    }
    
   /**
    * 
    * @return the cluster height
    */
   	@Override
   	public double getHeight() {
   		return state.getHeightSi();
   	}

   public void setHeight(double height) {

    	// Safety checks before rebuilding peaks
		if (Double.isInfinite(height)) {
			throw new IllegalArgumentException("invalid double value");
		} else if (Double.isNaN(height)) {
			throw new IllegalArgumentException("invalid double value");
		} else if (height < 0) {
			throw new IllegalArgumentException("invalid double value");
		}

		// Peak offsets here follow the rebuildPeaks convention (offset = target height minus
		// cluster height), so an offset of minus the cluster height targets a height of 0 for any
		// peak that went negative.
		if (Double.compare(this.state.getHeightSi(), height) != 0) {
    		this.state.setHeightSi(height);
    		// Correct the peaks, if necessary
    		for (Object obj : this) {
    			PeakSnapShot peak = (PeakSnapShot) obj;
    			if (peak.getHeightSi() < 0)	{
    				peak.setHeightOffset(0.0-state.getHeightSi());
    			}
    		}
            // Notifies the snapshot only when the height actually changed.
            getSnapshot().heightChanged(this);
	    }
    }
  
   	@Override
   	public double getWidth() {
   		return state.getWidthSw();
   	}
   	
   	/** 
   	 * Sets the cluster width; peaks narrower than 0.003 are adjusted.
     */
    public void setWidth(double width) {

    	// Enforce the allowable limits
		if (Double.isInfinite(width)) {
			throw new IllegalArgumentException("invalid double value: " + width);
		} else if (Double.isNaN(width)) {
			throw new IllegalArgumentException("invalid double value: " + width);
		} else if (width <= 0) {
			throw new IllegalArgumentException("invalid width.");
		}
		
		// Example: cluster width 0.002 and a peak with offset 0 has width below 0.003, so its
		// offset becomes 0.001, targeting exactly 0.003.
		if (Double.compare(this.state.getWidthSw(), width) != 0) {
    		this.state.setWidthSw(width);
    		// Correct the peaks, if necessary
    		for (Object obj : this) {
    			PeakSnapShot peak = (PeakSnapShot) obj;
    			if (peak.getWidth() < 0.003) {
    				peak.setWidthOffset(0.003-state.getWidthSw());
    			}
    		}
            // Only reached when the width changed, so the snapshot is not reset for a repeated
            // value.
            getSnapshot().resetCluster(this);
	    }
    }
   
    public Range getTransformWindow() {
		return this.state.getTransformWindowPPM();
	}
    
    
    public void setTransformWindow(Range window) {
    	if (window == null) {
    		throw new IllegalArgumentException("received null argument");
    	}
    	// Compared with Range.equals; an equal window leaves the snapshot's couplings alone.
    	if (!getTransformWindow().equals(window)) {
    		this.state.setTransformWindowPPM(window);
            system.clearCoupling(this);
    	}
    }
    
    public void setExchangeFactor(double value) {
    	// Unlike the center, height and width setters, this one has no equality check, so the
    	// snapshot is notified even when the value is unchanged.
    	this.state.setExchangeFactor(value);
    	getSnapshot().addClusterLinks(this);
    }
    
    public void setAFactor(double value) {
    	this.state.setAFactor(value);
    	// Same pattern as setExchangeFactor, but the snapshot removes this cluster's links instead
    	// of adding them.
    	getSnapshot().removeClusterLinks(this);
    }
    
    public void setT2(double value) {
    	this.state.setT2(value);
    	// Stores the value without validation and always notifies the snapshot.
    	getSnapshot().clusterChanged(this);
    }
    
    @Override
    public void normalize() {
    	// Recomputes only the centers; peak count, IDs, heights and offsets stay as they are.
    	rebuildPeaks(false);
    }
    
	
	public double getTotalIntensity() {
		// Sums peak areas in the set's sorted order; an empty peak list gives 0.
		double totalIntensity = 0;
    	Iterator peaks = iterator();
    	while (peaks.hasNext()) {
    		PeakSnapShot peak = (PeakSnapShot) peaks.next();
    		totalIntensity += peak.getArea();
    	}
    	return totalIntensity;
	}
	
	@Override
	public String toString() {
		String desc;
		desc = "[ClusterSnapShot: ID = %d, Proton Number = %d]";
		// getProtonNumber goes through findTemplate and logs when no template cluster matches the
		// ID.
		return StringUtils2.format(desc, getClusterID(), getProtonNumber());
	}

    /** Inserts a level, taking the splitting factor from the template if there is one. */
    public void addLevel(int count, int factor, double jCoupling, 
    		Unit scale) {
    	// Carefully get the splitting factor!
        int splittingFactor = factor;
        // The template's level at the same index overrides the factor argument; factor is kept
        // only when there is no template or no such level.
        SpectrumSlice temp = findTemplate();
        if (temp != null) {
        	TemplateLevel templateLevel;
        	templateLevel = (TemplateLevel) temp.getEntry(count);
        	if (templateLevel != null) {
            	splittingFactor = templateLevel.getSplittingFactor();
        	}
        }
    	// Passing null means no link to another cluster's level is made.
    	insertLevel(count, splittingFactor, jCoupling, scale, null);
    }
	
    public void insertLevel(int count, int factor, double jCoupling, 
    		Unit scale, Coupling oldLevel) {
    	// check values
    	if (levels.size() > 0 && count == 0) {
    		// Index 0 is the root level and can only be filled while the list is empty.
    		throw new IllegalArgumentException("cannot insert a JLevel at level 0");
    	}
    	if (scale == null) {
    		throw new IllegalArgumentException("null scale");
    	}
    	// The coupling is stored in Hz; convertAxisDelta converts a width rather than a position.
    	double hz = getConverter().convertAxisDelta(scale, Unit.HZ, jCoupling);
        CouplingLink level = new CouplingLink(this, hz);
        // ArrayList.add shifts every later level up by one and throws IndexOutOfBoundsException
        // when count exceeds the size.
        levels.add(count, level);
        // Since you've inserted values, you have to change ALL later indices!
        Iterator levels = entryIterator();
    	// Every level is re-indexed, since all positions after count moved and getJLevelIndex
    	// asserts the cached index matches.
    	while (levels.hasNext()) {
    		Coupling entry = (Coupling) levels.next();
        	entry.updateJLevelIndex();
    	}
    	// A new level changes the number of peaks, so the full rebuild is required, not a center
    	// update.
    	rebuildPeaks(true);
        getSnapshot().updateCoupling(level);
        // With an oldLevel, the snapshot's link is moved from oldLevel to pair it with the new
        // level. When the couplings differ, the old level's cluster gets this Hz value with the
        // new level as its partner.
        if (oldLevel != null) {
        	// Link the new level in place of the old one.
            system.removeCoupling(oldLevel);
            system.addCoupling(level, oldLevel);
            // Update the old level's cluster when the coupling differs.
        	if (Double.compare(hz, oldLevel.getJCouplingHz()) != 0) {
        		SpectrumSlice cluster = oldLevel.getCluster();
        		cluster.addEntry(
        				oldLevel.getJLevelIndex(), 
        				oldLevel.getSplittingFactor(),
        				hz, Unit.HZ, level);
        	}
        }
    }
    
   	
   @Override
    public void addEntry(int count, int factor, double jCoupling, 
    		Unit scale, Coupling oldLevel) {
    	// check values
    	if (count == 0) {
    		throw new IllegalArgumentException(
    				"cannot modify the JCoupling at level 0");
    	}
    	if (scale == null) {
    		throw new IllegalArgumentException("null scale");
    	}
		// levels.get throws IndexOutOfBoundsException for a count beyond the last level.
		Coupling level = (Coupling) levels.get(count);
    	boolean countChanged = false;
    	boolean distChanged = false;
    	double hz = getConverter().convertAxisDelta(scale, Unit.HZ, jCoupling);
    	SpectrumSlice iCluster = findTemplate();
    	// A peak count differing from the template's means the template's structure changed, which
    	// forces a full rebuild below.
    	if (iCluster != null && iCluster.size() != size()) {
    		countChanged = true;
    	}
    	// Double.compare is used, so 0.0 and -0.0 count as different.
    	if (Double.compare(level.getJCouplingHz(), hz) != 0) {
    		distChanged = true;
    		level.setJCouplingHz(hz);
    	}
    	// If anything at all has changed ...
    	if (countChanged || distChanged) {
    		// Call rebuild
    		rebuildPeaks(countChanged);
    		// Propagate the changes
    		getSnapshot().updateLink(this, level, countChanged);
    	}
        // Reconciles the snapshot's link for this level: with no oldLevel an existing link is
        // dropped. A link to a different coupling is replaced by one to oldLevel, and with no link
        // at all one to oldLevel is created. A link already pointing at oldLevel is left as is.
        Coupling inMap = system.getCoupling(level);
        if (inMap != null) {
        	if (oldLevel == null) {
                system.removeCoupling(level);
        	} else {
        		if (inMap != oldLevel) {
        			system.removeCoupling(oldLevel);
        			system.removeCoupling(level);
        			system.addCoupling(level, oldLevel);
        			if (hz != oldLevel.getJCouplingHz()) {
        				distChanged = true;
        			}
        		}
        	}
        } else {
        	if (oldLevel != null) {
        		system.removeCoupling(oldLevel);
        		system.addCoupling(level, oldLevel);
        		if (hz != oldLevel.getJCouplingHz()) {
        			distChanged = true;
        		}
        	}
        }
        // Pushes the new value to the linked level's cluster, naming this level as the partner.
        // When that cluster calls back with the same hz and its own level as oldLevel, distChanged
        // stays false here and the exchange ends.
        if (distChanged) {
            Coupling inFile = system.getCoupling(level);
            if (inFile != null) {
            	SpectrumSlice cluster = inFile.getCluster();
            	cluster.addEntry(
            			inFile.getJLevelIndex(), 
            			inFile.getSplittingFactor(),
            			hz, Unit.HZ, level);
            }
        }
    }

   	public int getLevelCount() {
		// The count includes the root level.
		return levels.size();   		
   	}


	@Override
	public Iterator entryIterator() {
		return levels.iterator();
	}
	
	@Override
	public Coupling getEntry(int index) {
		Coupling entry;
		entry = (Coupling) levels.get(index);
		return entry;
	}
   
	/**
	 * Returns a new map on each call; levels without a linked coupling in the snapshot are left
	 * out.
	 */
	@Override
    public Map getLookup() {
		// Maps each level to the coupling linked to it in the snapshot.
		Map lookup = Maps.newHashMap();
		Sample snap = getSnapshot();
    	Iterator levels = entryIterator();
    	while (levels.hasNext()) {
    		Coupling spinCoupling = (Coupling) levels.next();
    		Coupling internalCoupling = 
    				snap.getCoupling(spinCoupling);
    		if (internalCoupling != null) {
    			lookup.put(spinCoupling, internalCoupling);
    		}
    	}
    	return lookup;
    }
   	
	/*
	 *     Peak Counts, implemented in terms of the Peaklist
	 */
	/** Returns a free ID value. Requires peak list to be set. */
	private int nextFreeId() {
		// Returns the smallest non-negative unused ID; e.g. IDs {0, 1, 3} give 2. Right after
		// clearPeaks this yields 0, 1, 2, … in insertion order.
		SortedSet ids = collectPeakIds();
		int out = 0;
		while (ids.contains(out)) {
			++out;
		}
		return out;
	}	
	
	// Collects a (sorted) list of Peak IDs. Also checks validity of DataList.
	private SortedSet collectPeakIds() {
		// Also checks that no two peaks share an ID, throwing IllegalStateException otherwise.
		SortedSet ids = Sets.newTreeSet();
		Iterator iter = peaks.iterator();
		while (iter.hasNext()) {
			int id = ((PeakSnapShot) iter.next()).getId();
			if (ids.contains(id)) {
				throw new IllegalStateException(
						"Cluster has two peaks with same id #" + id);
			} else {
				ids.add(id);
			}
		}
		return ids;
	}

	/* 
	 * Start of PeakList Implementation
	 */
	private PeakSnapShot newPeak() {
		// The new peak is bound to this cluster but is not in the peak list until addPeak.
		return new PeakSnapShotImpl(this);
	}
	
	private boolean addPeak(PeakSnapShot peak) {
		if (peak == null) {
    		throw new IllegalArgumentException("received null argument");
    	}
    	// TreeSet.add returns false and keeps the set unchanged when an equal-comparing peak is
    	// already present.
    	return peaks.add(peak);
	}
	
	private void clearPeaks() {
		this.peaks.clear();
	}
	
	@Override
	public Iterator iterator() {
		return this.peaks.iterator();
	}
	
	@Override
	public int size() {
		return this.peaks.size();
	}
	
	@Override
	public SortedSet getSortedEntries() {
		// A read-only view of the live set, so later rebuilds show through it.
		return Collections.unmodifiableSortedSet(this.peaks);
    }	

	public PeakSnapShot getPeak(int id) {
		// Linear scan in sorted order; null when no peak has the ID.
		PeakSnapShot out = null;
		boolean found = false;
		Iterator it = peaks.iterator();
		while (!found && it.hasNext()) {
			out = (PeakSnapShot) it.next();
			if (out.getId() == id) {
				found = true;
			}
		}
		if (found) {
			return out;
		} else {
			return null;
		}
	}
	
	/** Allows ordering by cluster ID number. */
	public int compareByClusterId(SpinCluster obj) {
		// Returns -1, 0 or 1 from the two cluster IDs.
		int out = 0;
		if (this.state.getClusterID() < obj.state.getClusterID()) {
			out = -1;
		} else if (this.state.getClusterID() > obj.state.getClusterID()) {
			out = 1;
		}
		return out;	    	
	}
	
	/**
	 * Creates the root level with a coupling of 0 Hz and, when a template
	 * exists, builds the peaks.
	 */
	private void initialize() {

		// The root level starts at 0 Hz; its splitting factor, like every level's, is read from
		// the template.
		CouplingLink rootLevel = new CouplingLink(this, 0);
    	this.levels = Lists.newArrayList();
		this.levels.add(0, rootLevel);
    	rootLevel.updateJLevelIndex();
        // Without a template the peak list stays empty until a later full rebuild finds one.
        if (findTemplate() != null) {
        	rebuildPeaks(true);
        }
    }

	private SpectralAxis getConverter() {
		// Unit conversion always goes through the snapshot's current profile.
		return getSnapshot().getProfile().getFrequency();
	}

    /**
     * Uses the levels and height state to build the PeakList.
     * 
     * @param countChanged - true to regenerate the peaks. Otherwise the old
     * 		  peaks are kept and only their center frequencies are updated.
     */
    private void rebuildPeaks(boolean countChanged) {
    	
    	// Step (1): Collect a list of centers.
    	ArrayList centers = computeCenters();
    	// true discards all peaks, IDs and offsets; false keeps them and moves centers only.
    	if (countChanged) {
    		
    		// Step (2). Compute heights, based on levels.
    		ArrayList heights = computeHeights();
    		assert centers.size() == heights.size() : 
    				"don't have a height for every peak center";
    		
    		// Step (3): Clear the peak list, then insert the new peaks.
    		clearPeaks();
    		Iterator hts = heights.iterator();
    		Iterator shifts = centers.iterator();
    		while (shifts.hasNext()) {
    			double hz = ((Double) shifts.next()).doubleValue();
    			PeakSnapShot peak = newPeak();
    			// IDs come out equal to each peak's position in centers, which the false branch
    			// relies on.
    			peak.setId(nextFreeId());
    			peak.setCenter(hz, Unit.HZ);
    			// Stored as an offset from the cluster height, so later height changes shift every
    			// peak together.
    			double min = 
    					((Double) hts.next()).doubleValue() - getHeight();
    			peak.setHeightOffset(min);
    			addPeak(peak);
    		}
    	} else {
    		// Only the center frequencies of the existing peaks are updated.
    		Iterator iter = iterator();
    		while (iter.hasNext()) {
    			PeakSnapShot peak = (PeakSnapShot) iter.next();
    			int id = peak.getId();
    			// The peak ID is used as an index into centers; this holds while the levels keep
    			// the structure they had at the last full rebuild.
    			double centerHz = ((Double) centers.get(id)).doubleValue();
    			peak.setCenter(centerHz, Unit.HZ);
    		}
    	}
    }
    
    // Get a list of centers in Hertz
    private ArrayList computeCenters() {
    	// Example: center 100 Hz and a first level with factor 1 give [100]. A factor 2, 7 Hz
    	// level then gives [103.5, 96.5], and a factor 3, 2 Hz level gives [105.5, 103.5, 101.5,
    	// 98.5, 96.5, 94.5]. Each parent's lines stay contiguous and descending.
    	ArrayList out = Lists.newArrayList();
    	ArrayList temp = null;
    	Iterator levels = this.levels.iterator();
    	while (levels.hasNext()) {
    		Coupling level = (Coupling) levels.next();
    		if (temp == null) {
    			// The first level splits around the cluster center
    			temp = spreadCenters(getCenter(Unit.HZ), level, 0);
    			out = new ArrayList(temp);
    		} else {
    			temp = Lists.newArrayList();
    			Iterator prevIter = out.iterator();
    			while (prevIter.hasNext()) {
    				double prevShift = ((Double) prevIter.next()).doubleValue();
    				temp.addAll(spreadCenters(prevShift, level, 0));
    			}
    			out = new ArrayList(temp);
    		}
    	}
    	return out;
    }
        
    private ArrayList spreadCenters(double prevCenter, Coupling level, 
    		int direction) {
    	// Produces splitFactor lines J apart, centered on prevCenter; a factor of 0 or less gives
    	// an empty list.
    	ArrayList out = Lists.newArrayList();
		int splitFactor = level.getSplittingFactor();
		double hz = level.getJCouplingHz();
		int sec = 0;
		// Direction 0 lists lines from highest to lowest; any other value lists them lowest first.
		if (direction == 0) {
			sec = 1;	// value of 1 indicates I'm increasing
		} else {
			sec = -1;
		}
		// Both branches shift by (factor - 1) / 2 steps, e.g. 2.5 for factor 6 and 1 for factor 3,
		// so the first line lies that many J above the center.
		if (splitFactor % 2 == 0) {
			// Case 1: even number of splits. Example: for factor 6, center is
			// at 2.5 decrements counting from the 6 remaining
			double decrement = ((float) splitFactor - 1) / 2;
			prevCenter += sec * (hz * decrement);
		} else {
			// Case 2: odd number of splits.
			double decrement = Math.floor((float) splitFactor / 2);
			prevCenter += sec * (hz * decrement);
		}
		// Build the list
		for (int i = 0; i < splitFactor; i++) {
			double newCenter = prevCenter - sec * (i * hz);
			out.add(Double.valueOf(newCenter));
		}
		return out;
    }
    
    
    private ArrayList computeHeights() {

    	// Walks the levels in the same nested order as computeCenters, so heights line up
    	// one-to-one with centers.
    	ArrayList out = Lists.newArrayList();
    	ArrayList temp = null;
    	double totalFreqIntensity = getTotalIntensity();
    	// Example: peaks with total area 20 and cluster width 0.5 give 40 to distribute.
    	double newTotal = totalFreqIntensity / getWidth();
        
    	double valueSoFar = getHeight();
    	Iterator levels = this.levels.iterator();
    	while (levels.hasNext()) {
    		Coupling level = (Coupling) levels.next();
    		if (temp == null) {
    			// A single empty level keeps the cluster height; otherwise
    			// the total intensity over the width is used.
        		if (getLevelCount() != 1 || totalFreqIntensity != 0) {
        			valueSoFar = newTotal;
        		}
        		temp = 
        				computeHeightsFor(level, valueSoFar);
    			out = new ArrayList(temp);
    		} else {
    			temp = Lists.newArrayList();
    			Iterator prevIter = out.iterator();
    			while (prevIter.hasNext()) {
    				double prevHeight = ((Double) prevIter.next()).doubleValue();
    				temp.addAll(computeHeightsFor(level, prevHeight));
    			}
    			out = new ArrayList(temp);
    		}
    	}
    	return out;
    }
    
    private ArrayList computeHeightsFor(Coupling level, double inHeight) {
    	ArrayList out = Lists.newArrayList();
		// The row for factor minus one supplies the relative weights; a -1 factor from a missing
		// template asks for row -2.
		int[] pascalRow = TemplateClusterSnapshot.
				pascalRow(level.getSplittingFactor() - 1);
		assert pascalRow != null;
		int denom = 0;
		for (int element : pascalRow) {
			denom += element;
		}
		// Each line gets its row element over the row sum, so the parent height is kept in total.
		// If the row for factor 3 is {1, 2, 1}, a height of 8 becomes 2, 4, 2.
		double heightEach = inHeight / ((double) denom);
		for (int element : pascalRow) {
			double currentHeight = element * heightEach;
			// and store for the next level
			out.add(Double.valueOf(currentHeight));
		}
		return out;
    }

	@Override
	public int compareTo(Object o) {
		// Casts without a check, so a non-SpinCluster argument throws ClassCastException.
		return compareByClusterId((SpinCluster) o);
	}

	@Override
	public ClusterData getClusterData() {
		// Returns a new ClusterData2 built from the state, not the state itself.
		return new ClusterData2(state);
	}
    
	
	
	/** 
	 * One J-coupling level of a cluster. Its splitting factor comes from the
	 * matching level of the template.
	 */
	public static final class CouplingLink implements Coupling {

		/**
		 * The owning cluster; the level's index is its position in this cluster's level list.
		 */
		private SpinCluster cluster;
		
		private final CouplingValues coupling;

		/**
		 * The coupling must be finite and not negative; the level index starts at -1 until
		 * updateJLevelIndex runs.
		 */
		public CouplingLink(SpinCluster cluster, double hz) {
	        if (cluster == null) {
	            throw new IllegalArgumentException("received null parameter");
	        }
	        if (Double.isInfinite(hz)) {
	            throw new IllegalArgumentException("invalid jCoupling value");
	        } else if (Double.isNaN(hz)) {
	            throw new IllegalArgumentException("invalid jCoupling value");
	        } else if (hz < 0) {
	            throw new IllegalArgumentException("invalid jCoupling value");
	        }
			this.cluster = cluster;
	        this.coupling = new CouplingValues(hz);
		}

		public CouplingLink(SpinCluster cluster, Coupling coupling) {
	        if (cluster == null || coupling == null) {
	            throw new IllegalArgumentException("received null parameter");
	        }
			this.cluster = cluster;
	        // Copies the other coupling's index and Hz value; only the caller's updateJLevelIndex
	        // makes the index match this cluster.
	        this.coupling = new CouplingValues(coupling.getCouplingParams());
		}
		
		@Override
		public SpectrumSlice getCluster() {
			return this.cluster;
		}
		
	    public TemplateLevel getTemplate() {
	    	// Follows profile, then template, then template cluster by ID, then the level at this
	    	// index, logging and returning null at the first missing step.
	    	Profile compound = getCluster().getProfile();
	    	int clusterID = getCluster().getClusterID();
	    	int levelID = getJLevelIndex();
	    	// Find the corresponding template cluster.
	    	TemplatePHSnapShot iProfile = compound.getTemplate();
	    	if (iProfile == null) {
	    		Log.log("Can't find template");
	    		return null;
	    	}
	    	SpectrumSlice cluster = iProfile.findSpin(clusterID);
	    	if (cluster == null) {
	    		Log.log("No cluster " + clusterID + " in template");
	    		return null;
	    	}
	    	Coupling entry = cluster.getEntry(levelID);
	    	if (entry == null) {
	    		Log.log("No C" + clusterID + "J" + levelID + " found");
	    		return null;
	    	} else {
	    		return (TemplateLevel) entry;
	    	}
	    }

	    @Override
	    public int getJLevelIndex() {
	    	// The list position is the real index, -1 when the link is not in the list; the assert
	    	// checks that the cached copy was kept current.
	    	int value = cluster.levels.indexOf(this);
	    	assert value == this.coupling.getJLevelIndex();
	    	return value;
	    }
		
	    @Override
	    public void updateJLevelIndex() {
	    	int value = cluster.levels.indexOf(this);
	    	this.coupling.setJLevelIndex(value);
	    }
		
	    @Override
	    public int getSplittingFactor() {
	    	// -1 when no template level is found; spreadCenters then produces no centers for this
	    	// level.
	    	TemplateLevel entry = getTemplate();
	    	if (entry == null) {
	    		Log.log("WARNING! Null template found!!");
	    		return -1;
	    	} else {
	    		return entry.getSplittingFactor();
	    	}
	    }

	    @Override
	    public void setSplittingFactor(int factor) {
	    	// Logs and ignores the value, since factors come only from the template.
	    	Log.log("Can't set splitting factor. Set template instead.");
	    }

	    @Override
	    public double getJCouplingHz() {
	    	return this.coupling.getJCouplingHz();
	    }

	    @Override
	    public void setJCouplingHz(double jCoupling) {
	        if (Double.isInfinite(jCoupling)) {
	            throw new IllegalArgumentException(
	            		"invalid jCoupling value " + jCoupling);
	        } else if (Double.isNaN(jCoupling)) {
	            throw new IllegalArgumentException(
	            		"invalid jCoupling value " + jCoupling);
	        } else if (jCoupling < 0) {
	            throw new IllegalArgumentException(
	            		"invalid jCoupling value " + jCoupling);
	        }
	    	this.coupling.setJCouplingHz(jCoupling);
	    }

	    @Override
	    public CouplingParams getCouplingParams() {
	    	// A fresh copy, so callers cannot change this level through it.
	    	return new CouplingValues(coupling);
	    }
		
	} // End of inner class
	
	
	/**
	 * Holds the level index and coupling constant of a single coupling.
	 */
	public static final class CouplingValues
	implements CouplingParams {

		private int levelIndex;
		private double couplingHz;

		public CouplingValues() {
			// -1 in either field marks it as unset, which isValid checks.
			levelIndex = -1;
			couplingHz = -1;
		}
		
		public CouplingValues(double hz) {
			levelIndex = -1;
			couplingHz = hz;
		}
		
		public CouplingValues(CouplingParams coupling) {
			levelIndex = coupling.getJLevelIndex();
			couplingHz = coupling.getJCouplingHz();
		}

		@Override
		public int getJLevelIndex() {
			return this.levelIndex;
		}
		
	    @Override
		public void setJLevelIndex(int level) {
			this.levelIndex = level;
		}

	    public void setJLevelIndex(String level) {
	    	if (level == null) {
	    		throw new IllegalArgumentException();
	    	}
	    	try {
	    		// A string that is not an integer is logged and leaves the index unchanged.
	    		Integer iLevel = Integer.valueOf(level);
	    		setJLevelIndex(iLevel.intValue());
	    	} catch (NumberFormatException nfe) {
	    		Log.log("Bad index: " + level);
	    	}
	    }
	    
	    
	    @Override
		public int getSplittingFactor() {
			// Always returns 0 after logging; factors are not held here.
			Log.log("WARNING! Should get splitting factor from template!");
			return 0;
		}

	    // A value is required, but it's not used
	    public void setSplittingFactor(int factor) {
	    	Log.log("WARNING! Setting splitting factor "
	       +"should be in the template!");
	    }

	    public void setSplittingFactor(String factor) {
	    	if (factor == null) {
	    		throw new IllegalArgumentException();
	    	}
	    	try {
	    		Integer iFactor = Integer.valueOf(factor);
	    		// Parses and then calls the logging no-op, so no factor is stored.
	    		setSplittingFactor(iFactor.intValue());
	    	} catch (NumberFormatException nfe) {
	    		Log.log("Bad factor string: " + factor);
	    	}
	    }
		
		@Override
		public double getJCouplingHz() {
			return this.couplingHz;
		}

		public void setJCouplingHz(double hz) {
			this.couplingHz = hz;
		}
	    
	    public void setJCouplingHz(String hz) {
	    	if (hz == null) {
	    		throw new IllegalArgumentException();
	    	}
	    	try {
	    		// Double.valueOf also accepts strings such as "NaN" and "Infinity"; only strings
	    		// it rejects are logged and leave the value unchanged.
	    		Double iHz = Double.valueOf(hz);
	    		setJCouplingHz(iHz.doubleValue());
	    	} catch (NumberFormatException nfe) {
	    		Log.log("Bad Hz string: " + hz);
	    	}
	    }

	    public boolean isValid() {
	    	// Only the -1 markers count as invalid; other negative values pass.
	    	if (this.couplingHz == -1) {
	    		return false;
	    	}
	    	if (this.levelIndex == -1) {
	    		return false;
	    	}
	    	return true;
	    }

	} // End of inner class
}
