package bratenia.ccma.album.compound;

import bratenia.ccma.album.legacy.ClusterIndex;
import bratenia.ccma.album.legacy.PHSnapShotData;
import bratenia.ccma.album.digester.PhSnapShotRules;
import bratenia.ccma.core.units.PH;
import bratenia.utils.StringUtils2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.event.EventListenerList;

/**
 * Complete representation of a pH snap shot.
 */
public final class PHSnapShot implements Sample, Comparable {
	
	//========
	// fields
	//========
	
	/**
	 * Instance of spectrum profile to which this pH snap shot belongs.
	 */
	private Profile profile = null;
	
	/**
	 * pH snap shot data.
	 */
	private final PHSnapShotData phData;
	
	/**
	 * The peaks of this pH snap shot
	 */
	private SortedSet peaks = new TreeSet();
	
	/**
	 * Map of the links between JLevels
	 */
	private Map links = Maps.newHashMap();
	
	/**
	 * Listeners that are hooked up to this object.
	 */
	private EventListenerList listeners = new EventListenerList();
	
	//==============
	// constructors
	//==============
	
	/**
	 * Constructor to create a pH snap shot from a profile and a Sample.
	 * @param argProfile (Profile) The Profile to which this PHSnapShot belongs.
	 * @param argSample (Sample) The Sample that is used to create this snap shot.
	 */
	public PHSnapShot(Profile argProfile, Sample argSample) {
		//validate arguments
		if (argProfile == null || argSample == null)
			throw new IllegalArgumentException("received null argument");
		
		//initialize
		profile = argProfile;
		// The ClusterIndex from the sample is passed on here; getClusterIndex hands out a new
		// PHSnapShotData built from phData rather than phData itself.
		phData = new PHSnapShotData(argSample.getClusterIndex());
		
		//create a set of spectrum slice peaks from the sample data
		for (SpectrumSlice slicePeak : (Iterable<SpectrumSlice>) argSample) {
			//create and normalize a peak from the sample data
			SpectrumSlice peak = wrapPeak(slicePeak);
			// Each copied peak is normalized before it goes into the sorted set, so the set only
			// ever holds peaks that were normalized when added.
			peak.normalize();
			
			//add the peak to the set
			peaks.add(peak);
		}
		
		//create a set of links from the sample data
		for(Coupling key : (Set<Coupling>) argSample.getLinkMap().keySet()){
			//get the associated second JLevel
			Coupling entry = (Coupling)argSample.getLinkMap().get(key);
			
			//find the parent peak for both links
			SpectrumSlice peak1 = findPeak(key.getSlice().getClusterID());
			// findPeak returns null when no peak has that time, so a link whose slice time matches
			// no copied peak fails here with a NullPointerException.
			SpectrumSlice peak2 = findPeak(entry.getSlice().getClusterID());
			
			//find the JLevel in the peak entries
			Coupling level1 = peak1.getEntry(key.getIndex());
			// The link is rebuilt on the copied peaks' own entries, found by index, so the new map
			// never points at entries of the source sample.
			Coupling level2 = peak2.getEntry(entry.getIndex());
			
			//put the JLevels in the links map in both directions
			links.put(level1, level2);
			// Every link is stored under both ends; getCoupling, removeCoupling and getLinkMap all
			// rely on this symmetry.
			links.put(level2, level1);
		}
	}
	
	//========
	// Sample
	//========
	
	/**
	 * Determine and return the Profile to which this Sample object belongs.
	 * @return Returns the Profile to which this Sample object belongs.
	 */
	@Override
	public Profile getProfile() {
		return profile;
	}
	
	/**
	 * Duplicate the data of this pH snap shot as a ClusterIndex object.
	 * @return ClusterIndex object that is a copy of the data of this pH snap shot.
	 */
	@Override
	public ClusterIndex getClusterIndex() {
		//instantiate new data object based on this data
		PHSnapShotData data = new PHSnapShotData(phData);
		
		//return the new data object
		return data;
	}
	
	//========
	// Getters and Setters
	//========
	
	/**
	 * Get the integer id associated with this pH snap shot.
	 * @return Returns integer id associated with this pH snap shot.
	 */
	public int getSnapShotId() {
		return phData.getPHSnapShotID();
	}
	
	/**
	 * Set the integer id associated with this pH snap shot.
	 * @param argId (int) integer id to associate with this pH snap shot.
	 */
	public void setSnapShotId(int argId) {
		// Negative IDs are rejected; an unchanged ID fires no event.
		if (argId < 0)
			throw new IllegalArgumentException("All PH IDs must be >= 0");
		if(phData.getPHSnapShotID() != argId)
		{
			phData.setPHSnapShotID(argId);
			fireIdChanged();
		}
		
	}
	
	/**
	 * Set the pH value that this pH snap shot represents.
	 * @param argPh (PH) The pH associated with this SnapShot.
	 */
	public void setPh(PH argPh) {
		//validate arguments
		if (argPh == null)
			throw new IllegalArgumentException("received null argument");
		
		//set pH value
		if (!new PH(phData.getPH()).equals(argPh)) {
			// The value is compared as a PH object, so only a change that PH.equals sees stores
			// the raw value and notifies listeners.
			phData.setPH(argPh.getValue());
			firePhChanged();
		}
	}
	
	/**
	 * Get the pH that this pH snap shot represents.
	 * @return Returns the pH that this pH snap shot represents.
	 */
	@Override
	public PH getPH() {
		// A new PH is built on every call, so changing the returned object does not change this
		// snap shot.
		return new PH(phData.getPH());
	}
	
	/**
	 * Get the concentration for this pH snap shot.
	 * @return the concentration for this pH snap shot.
	 */
	@Override
	public double getConcentration() {
		return phData.getConcentration();
	}
	
	/**
	 * Set the concentration for this pH snap shot.
	 * @param argConcentration the concentration for this pH snap shot. Must be finite and greater than zero.
	 */
	public void setConcentration(double argConcentration) {
		//validate argument
		if (Double.isInfinite(argConcentration) || Double.isNaN(argConcentration) || argConcentration <= 0)
			throw new IllegalArgumentException("invalid double value");
		
		//set concentration
		if (Double.compare(phData.getConcentration(), argConcentration) != 0) {
			// Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself; since
			// NaN and values at or below zero are rejected, this only skips exact repeats.
			phData.setConcentration(argConcentration);
			fireConcentrationChanged();
		}
	}
	
	/**
	 * Get the calcium concentration for this pH snap shot.
	 * @return the calcium concentration for this pH snap shot.
	 */
	@Override
	public double getCalciumConcentration() {
		return phData.getCalciumConcentration();
	}
	
	/**
	 * Set the calcium concentration for this pH snap shot.
	 * @param argConcentration the calcium concentration for this pH snap shot. Must be finite and not negative.
	 */
	public void setCalciumConcentration(double argConcentration) {
		//validate argument
		if (Double.isInfinite(argConcentration) || Double.isNaN(argConcentration) || argConcentration < 0)
			throw new IllegalArgumentException("invalid double value");
		
		//set concentration
		if (Double.compare(phData.getCalciumConcentration(), argConcentration) != 0) {
			// Zero is allowed here, unlike the concentration setter, which needs a value above
			// zero.
			phData.setCalciumConcentration(argConcentration);
			fireCalciumChanged();
		}
	}
	
	/**
	 * Get the acquisition time of this pH snap shot.
	 * @return the acquisition time of this pH snap shot.
	 */
	@Override
	public double getAcquisitionTime() {
		return phData.getAcquisitionTime();
	}
	
	/**
	 * Set the acquisition time of this pH snap shot.
	 * @param argAcquardoTime the acquisition time of this pH snap shot.
	 */
	public void setAcquisitionTime(double argAcquardoTime) {
		// There is no validation or change check here, so every call fires an acquisition changed
		// event, even when the value is the same.
		phData.setAcquisitionTime(argAcquardoTime);
		fireAcquisitionChanged();
	}
	
	/**
	 * Textual representation of this pH snap shot.
     * @return textual representation of this pH snap shot.
	 */
	@Override
	public String toString() {
		return StringUtils2.format("[PHSnapShot: ID = %d, pH = %f]", new Object[]{getSnapShotId(), getPH().getValue()});
	}

	//=======
	// peaks
	//=======
	
	/**
	 * create a new peak object from scratch in this snapShot
	 */
	public SpectrumSlice createPeak() {
		// The new peak is not added to the peak set; callers must pass it to addPeak.
		return new SpinCluster(this);
	}
	
	/**
	 * Duplicate the given peak object.
	 * @param argPeak (SpectrumSlice) peak object to duplicate. Cannot be null.
	 * @return the wrapped peak object.
	 */
	public SpectrumSlice wrapPeak(SpectrumSlice argPeak) {
		
		//validate arguments
		if(argPeak == null)
			throw new IllegalArgumentException("received null argument");
		
		//create a duplicate of the given peak
		return new SpinCluster(this, argPeak);
	}
	
	/**
	 * add the given peak object to this PH snap shot.
	 * @param argPeak (SpectrumSlice) The peak object to add. Must not be null.
	 * @return true if the given peak was added to this PH snap shot, otherwise false.
	 * <b>postconditions:</b> Fires a peak added event if the peak was added.
	 */
	public boolean addPeak(SpectrumSlice argPeak) {
		//validate argument
		if (argPeak == null)
			throw new IllegalArgumentException("received null argument");
		
		//add the given peak to the set of peaks
		boolean success = peaks.add(argPeak);
		
		//fire a peak added event if the argument was successfully added
		if (success)
			firePeakAdded(argPeak);
		
		//return success/failure
		return success;
	}
	
	/**
	 * remove the given peak object from this PH snap shot.
	 * @param argPeak (SpectrumSlice) the peak to remove. Must not be null.
	 * @return true if the given peak was removed from this PH snap shot, otherwise false.
	 * <b>postconditions:</b> Unlinks the peak and fires a peak removed event if the peak was removed.
	 */
	public boolean removePeak(SpectrumSlice argPeak) {
		//validate argument
		if (argPeak == null)
			throw new IllegalArgumentException("received null argument");
		
		//remove the given argument from the set of peaks
		boolean success = peaks.remove(argPeak);
		
		//fire a remove event and unlink the given peak if the removal was successful
		if (success) {
			// Links are removed before the removed event, so listeners see the peak with no
			// couplings left.
			unlinkPeak(argPeak);
			firePeakRemoved(argPeak);
		}
		
		//return true/false
		return success;
	}
	
	/**
	 * clear all the peaks associated with this PH snap shot.
	 * <b>postconditions:</b> Peaks are removed, all links are cleared, and a peaks cleared event is fired.
	 */
	public void clearPeaks() {
		//only clear the peaks if the number of peaks is greater than zero
		if (getPeakCount() > 0) {
			// Links are cleared first so that no link refers to a peak that is gone; with no
			// peaks, nothing happens and no event fires.
			clearLinks();
			peaks.clear();
			firePeaksCleared();
		}
	}
	
	/**
	 * Get the number of peaks associated with this pH snap shot.
	 * @return the number of peaks associated with this pH snap shot.
	 */
	public int getPeakCount() {
		return peaks.size();
	}
	
	/**
	 * Get an iterator over the peaks of this pH snap shot.
	 * @return Returns an iterator that may be used to iterate over the peaks in this pH snap shot.
	 */
	@Override
	public Iterator iterator() {
		return peaks.iterator();
	}
	
	/**
	 * Search for and return the peak that has the given parent spectrum profile id contained in its peak data.
	 * @param argId (int) parent spectrum profile id that should be found in the peak data.
	 * @return Returns the peak that has the given parent spectrum profile id in its peak data.
	 *         If not found, null is returned.
	 */
	public SpectrumSlice findPeak(int argId) {
		SpectrumSlice peak = null;
		
		// This walks the sorted peak set in order, so if several peaks share the time, the first
		// one in sort order is returned.
		for (SpectrumSlice slicePeak : (Iterable<SpectrumSlice>) this) {
			if (slicePeak.getClusterID() == argId) {
				peak = slicePeak;
				break;
			}
		}
		
		return peak;
	}
	
	//========
	// levels
	//========
	
	/**
	 * Create a new coupling between the two JLevel objects.
	 * <b>postconditions:</b> Writes into the link map in both directions and fires a linked event for the new coupling.
	 * @param argJ1 (JLevel) First JLevel.
	 * @param argJ2 (JLevel) Second JLevel.
	 */
	@Override
	public void addCoupling(Coupling argJ1, Coupling argJ2) {
		//validate arguments
		if (argJ1 == null || argJ2 == null)
			throw new IllegalArgumentException("received null parameter");
		
		//validate that the peaks associated with this coupling exist in this PHSnapShot
		if (!peaks.contains(argJ1.getSlice()) || !peaks.contains(argJ2.getSlice()))
			throw new IllegalArgumentException("one or more of the given JLevels was not found in this PHSnapShot");
		
		//get the parent peak and index values.
		SpectrumSlice parentPeak1 = argJ1.getSlice();
		SpectrumSlice parentPeak2 = argJ2.getSlice();
		
		// The entry must be the very object stored at its index, checked by identity and not
		// equals, so an equal copy of an entry is rejected.
		if (parentPeak1.getEntry(argJ1.getIndex()) != argJ1 || parentPeak2.getEntry(argJ2.getIndex()) != argJ2)
			throw new IllegalArgumentException("one or more of the given JLevels was not found in this PHSnapShot");
		
		//validate that the given JLevels are not already linked
		if (getCoupling(argJ1) != null || getCoupling(argJ2) != null)
			throw new IllegalArgumentException("cannot assign more than one link for a particular JLevel");
		
		//set the links
		links.put(argJ1, argJ2);
		// Both directions are written; the check above ensures that neither end already had a
		// partner, which keeps every link one-to-one.
		links.put(argJ2, argJ1);
		
		//fire the coupling added event for the new couplings created
		fireLinked(argJ1, argJ2);
	}
	
	/**
	 * Remove the coupling associated with the given JLevel.
	 * <b>postconditions:</b> Removes both directions of the link from the link map and fires an unlinked event.
	 * @param argLevel (JLevel) The JLevel whose coupling is to be removed.
	 */
	@Override
	public void removeCoupling(Coupling argLevel) {
		//validate the JLevel parameter
		if (argLevel == null)
			throw new IllegalArgumentException("received null parameter");
		
		//get the associated JLevel
		Coupling outputLevel = getCoupling(argLevel);
		
		//remove the link only if a associated JLevel was found
		if (outputLevel != null) {
			//remove both JLevels of the link
			links.remove(outputLevel);
			// If argLevel has no partner, nothing is removed and no unlinked event fires.
			links.remove(argLevel);

			//fire a coupling removed event for the coupling removed
			fireUnlinked(argLevel, outputLevel);
		}
	}
	
	/**
	 * Remove all linked cross-couplings for the entries of the given peak.
	 * <b>postconditions:</b> Fires an unlinked event for each removed coupling.
	 * @param argPeak (SpectrumSlice) The peak for which to remove all linked cross-couplings.
	 */
	public void unlinkPeak(SpectrumSlice argPeak) {
		//validate the peak argument
		if (argPeak == null)
			throw new IllegalArgumentException("received null parameter");
		
		//remove the couplings for all entries of this peak
		Iterator iter = argPeak.entryIterator();
		while (iter.hasNext()) {
			Coupling entry = (Coupling) iter.next();
			// Each removal fires its own unlinked event.
			removeCoupling(entry);
		}
	}
	
	/**
	 * Remove all linked cross-couplings for all peaks in this snapshot.
	 * <b>postconditions:</b> Clears the link map and fires a links cleared event.
	 */
	public void clearLinks() {
		// This fires a links cleared event even when the map was already empty.
		links.clear();
		fireLinksCleared();
	}
	
	/**
	 * Get the linked JLevel object associated with the given JLevel object.
	 * <b>postcondtions:</b> Does not perform any updates or notifications.
	 * @param argLevel (JLevel) The JLevel whose coupling is to be returned.
	 * @return the linked JLevel object of the given JLevel object, or null if none found.
	 */
	@Override
	public Coupling getCoupling(Coupling argLevel) {
		//validate the JLevel parameter
		if (argLevel == null)
			throw new IllegalArgumentException("received null parameter");
		
		//return the JLevel coupled to the given JLevel, or null
		Coupling level = (Coupling)links.get(argLevel);
		// Returns null for an unlinked level; no event is fired.
		return level;
	}
	
	/**
	 * get all unique links currently stored in PH
	 */
	@Override
	public Map getLinkMap()
	{
		//instantiate the map to hold the values
		Map hash = Maps.newHashMap();
		// This holds the partner of each pair already written, so the reverse entry of that pair
		// is skipped. For example, with links {a→b, b→a}, only one of a→b or b→a is returned,
		// depending on the hash order.
		ArrayList keysFound = Lists.newArrayList();
		Coupling match;
		
		//gather links to add to the hash
		Iterator keysIterator = links.keySet().iterator();
		
		//iterate and add to the return list
		while(keysIterator.hasNext())
		{
			Coupling tempKey = (Coupling) keysIterator.next();
			match = (Coupling)links.get(tempKey);
			if(!keysFound.contains(tempKey))
			{
				hash.put(tempKey, match);				
				// keysFound is a list, so each contains check is linear and the whole method is
				// quadratic in the number of links.
				keysFound.add(match);
			}
		}
		
		//return the hashMap
		return hash;
	}

	/**
	 * Regenerate all of the spectrum slices in this snapshot.
	 */
	@Override
	public void regenerate() {
		//regenerate each peak in this snapshot
		for (SpectrumSlice peak : (Iterable<SpectrumSlice>) this) {
			// This only normalizes each peak again; the set is not re-sorted, even if normalizing
			// changes the sort key.
			peak.normalize();
		}
	}

	//========
	// Comparable
	//========
	
	/**
	 * Compare this object with the specified object for order.
	 * @param argOther (PHSnapShot) The PHSnapShot to compare with this object.
	 * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
	 */
	public int compareWith(PHSnapShot argOther)
	{
		//declare and initialize
		int compared;
		
		//snap shots with the same id are equal
		if(phData.getPHSnapShotID() == argOther.phData.getPHSnapShotID())
			compared = 0;
		else
		{
			//compare by pH first
			compared = Double.compare(phData.getPH(), argOther.phData.getPH());
			
			//if the comparison result is 0 then use other criteria to compare
			if (compared == 0) {
				//compare concentrations
				compared = Double.compare(phData.getConcentration(), argOther.phData.getConcentration());
				// Ties are broken by concentration, then calcium concentration, then ID, so two
				// snap shots with different IDs never compare as equal.
				if (compared == 0) {
					compared = Double.compare(phData.getCalciumConcentration(), argOther.phData.getCalciumConcentration());
					
					//if this is still zero then compare ID's
					if (compared == 0) {
						//determine whether this id is less than or greater than the given ph snap shot
						if (phData.getPHSnapShotID() < argOther.phData.getPHSnapShotID())
							compared = -1;
						else if (phData.getPHSnapShotID() > argOther.phData.getPHSnapShotID())
							compared = 1;
					}
				}
			}
		}
		
		//return the value
		return compared;
	}
	
	//==============
	// eventListener
	//==============
	
	public void fireIdChanged() {
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		// EventListenerList keeps class/listener pairs side by side, so the step is 2 and the
		// listener sits at i + 1.
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).idChanged(this);
			}
		}
	}
	
	public void firePhChanged() {
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).phChanged(this);
			}
		}
	}
	
	public void fireConcentrationChanged() {
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).concentrationChanged(this);
			}
		}
	}
	
	public void fireCalciumChanged() {
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).calciumChanged(this);
			}
		}
	}
	
	public void fireAcquisitionChanged() {
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).acquisitionChanged(this);
			}
		}
	}
	
	public void firePeakAdded(SpectrumSlice argPeak) {
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).peakAdded(this, argPeak);
			}
		}
	}
	
	public void firePeakRemoved(SpectrumSlice argPeak) {
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).peakRemoved(this, argPeak);
			}
		}
	}
	
	public void firePeaksCleared() {
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).peaksCleared(this);
			}
		}
	}
	
	public void fireLinksCleared() {
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).linksCleared(this);
			}
		}
	}
	
	public void fireLinked(Coupling argLevel1, Coupling argLevel2) {
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).linked(this, argLevel1, argLevel2);
			}
		}
	}
	
	public void fireUnlinked(Coupling argLevel1, Coupling argLevel2) {
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).unlinked(this, argLevel1, argLevel2);
			}
		}
	}
	
	
	
	
	/**
	 * All the cluster and link notifications below are silently ignored for peaks that are not in
	 * this snap shot; they change no state here and only forward an event.
	 */
	@Override
	public void addCluster(SpectrumSlice argPeak){
		//make sure the peak exists
		if(!peaks.contains(argPeak))
			return;
		
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).clusterAdded(this, argPeak);
			}
		}
	}
	
	@Override
	public void removeCluster(SpectrumSlice argPeak){
		//make sure the peak exists
		if(!peaks.contains(argPeak))
			return;
		
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).clusterRemoved(this, argPeak);
			}
		}
	}
	
	@Override
	public void replaceCluster(SpectrumSlice argPeak){
		//make sure the peak exists
		if(!peaks.contains(argPeak))
			return;
		
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).clusterReplaced(this, argPeak);
			}
		}
	}
	
	@Override
	public void resetCluster(SpectrumSlice argPeak){
		//make sure the peak exists
		if(!peaks.contains(argPeak))
			return;
		
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).clusterReset(this, argPeak);
			}
		}
	}
	
	@Override
	public void clearCoupling(SpectrumSlice argPeak){
		//make sure the peak exists
		if(!peaks.contains(argPeak))
			return;
		
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).couplingsCleared(this, argPeak);
			}
		}
	}
	
	@Override
	public void addClusterLinks(SpectrumSlice argPeak){
		//make sure the peak exists
		if(!peaks.contains(argPeak))
			return;
		
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).clusterLinksAdded(this, argPeak);
			}
		}
	}
	
	@Override
	public void removeClusterLinks(SpectrumSlice argPeak){
		//make sure the peak exists
		if(!peaks.contains(argPeak))
			return;
		
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).clusterLinksRemoved(this, argPeak);
			}
		}
	}
	
	@Override
	public void clusterChanged(SpectrumSlice argPeak){
		//make sure the peak exists
		if(!peaks.contains(argPeak))
			return;
		
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).clusterChanged(this, argPeak);
			}
		}		
	}
	
	@Override
	public void updateLink(SpectrumSlice argPeak, Coupling argLevel, boolean argAddingLink){
		//make sure the peak exists
		if(!peaks.contains(argPeak))
			return;
		
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).linkUpdated(this, argPeak, argLevel, argAddingLink);
			}
		}
		
	}
	
	@Override
	public void updateCoupling(Coupling argCoupling){
		//make sure the peak exists
		SpectrumSlice peak = argCoupling.getSlice();
		// A null argCoupling fails here with a NullPointerException, because no argument check is
		// made.
		if(!peaks.contains(peak))
			return;
		
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).couplingUpdated(this, argCoupling);
			}
		}				
	}

	/**
	 * The marker notifications check both that the parent peak is in this snap shot and that the
	 * marker is one of that peak's known peaks; if either check fails, they return without any
	 * event.
	 */
	@Override
	public void addMarker(PeakSnapShot argPeakSnapShot) {
		
		//identify the associated peak
		SpectrumSlice parentPeak = argPeakSnapShot.getPeak();
		
		//make sure the peak exists in the set for this PHSnapShot
		if (!peaks.contains(parentPeak))
			return;
		
		//make sure the peak picked for this marker exists in that parent peak
		if (!parentPeak.getKnownPeaks().contains(argPeakSnapShot))
			return;
		
		//fire an event to notify any listeners of the added marker
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).markerAdded(this, argPeakSnapShot);
			}
		}
	}

	@Override
	public void removeMarker(PeakSnapShot argPeakSnapShot) {
		
		//identify the associated peak
		SpectrumSlice parentPeak = argPeakSnapShot.getPeak();
		
		//make sure the peak exists in the set for this PHSnapShot
		if (!peaks.contains(parentPeak))
			return;
		
		//make sure the peak picked for this marker exists in that parent peak
		if (!parentPeak.getKnownPeaks().contains(argPeakSnapShot))
			return;
		
		//fire an event to notify any listeners of the removed marker
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).markerRemoved(this, argPeakSnapShot);
			}
		}
	}

	@Override
	public void updateMarker(PeakSnapShot argPeakSnapShot) {
		
		//identify the associated peak
		SpectrumSlice parentPeak = argPeakSnapShot.getPeak();
		
		//make sure the peak exists in the set for this PHSnapShot
		if (!peaks.contains(parentPeak))
			return;
		
		//make sure the peak picked for this marker exists in that parent peak
		if (!parentPeak.getKnownPeaks().contains(argPeakSnapShot))
			return;
		
		//fire an event to notify any listeners of the updated marker
		//iterate through the listeners and fire as appropriate
		Object[] entries = listeners.getListenerList();
		for (int i = 0; i < entries.length; i += 2) {
			if (entries[i] == PHSnapShotListener.class) {
				((PHSnapShotListener) entries[i + 1]).markerUpdated(this, argPeakSnapShot);
			}
		}
	}
	
	/**
	 * Building from the list is left to PhSnapShotRules.
	 */
	public static PHSnapShot create(List argData, Profile argProfile) {		
		return PhSnapShotRules.buildSnapShot(argData, argProfile);
	}

	@Override
	public int compareTo(Object o) {
		// A ClassCastException is thrown if o is not a PHSnapShot.
		return this.compareWith((PHSnapShot)o);
	}
	
}
