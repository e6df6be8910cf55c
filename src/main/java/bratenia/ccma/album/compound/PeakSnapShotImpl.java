package bratenia.ccma.album.compound;

import bratenia.ccma.album.legacy.PeakData;
import bratenia.ccma.album.legacy.PeakData2;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.StringUtils2;

/**
 * Complete representation of a peak snap shot.
 */
public class PeakSnapShotImpl implements PeakSnapShot, Comparable {

	//========
	// fields
	//========
	
	/**
	 * SpectrumSlice object to which this peak data object belongs.
	 */
	private SpectrumSlice peak;
	
	/**
	 * Peak data object of this snapshot.
	 */
	private final PeakData data;
	
	//==============
	// constructors
	//==============
	
	/**
	 * Constructor to create a new peak snapshot from an existing peak.
	 * @param argPeak (SpectrumSlice) The peak that is used to create this snap shot.
	 */
	public PeakSnapShotImpl(SpectrumSlice argPeak) {
		
		//validate arguments
		if(argPeak == null)
			throw new IllegalArgumentException("received null argument");
		
		//initialize
		peak = argPeak;
		// Each snapshot starts with new, empty peak data; getData returns copies of it.
		data = new PeakData2();
	}
	
	//========
	// Sample snapshot
	//========
	
	/**
	 * Determine and return the Sample object that this peak belongs to.
	 * @return Returns the Sample object that this peak belongs to.
	 */
	public Sample getSnapshot() {
		return getPeak().getSnapshot();
	}
	
	//========
	// Getters and Setters
	//========
	
	/**
	 * Determine and return the SpectrumSlice object to which this peak data object belongs.
	 * @return Returns the SpectrumSlice object to which this peak data object belongs.
	 */
	@Override
	public SpectrumSlice getPeak() {
		return peak;
	}
	
	/**
	 * Get the integer id associated with this peak within a pH snap shot.
	 * @return Returns integer id associated with this peak within a pH snap shot.
	 */
	@Override
	public int getIndexId() {
		return data.getJIndexID();
	}
	
	/**
	 * Set the integer id associated with this peak within a pH snap shot.
	 * @param argId (int) integer id to associate with this peak within a pH snap shot.
	 */
	@Override
	public void setIndexId(int argId) {
		//validate the id parameter
		if (argId < 0)
			throw new IllegalArgumentException("All peak id's must be >= 0");
		
		//set jIndexId
		if (data.getJIndexID() != argId) {
			data.setJIndexID(argId);
		}
	}

	
	/**
	 * Set the frequency coupling center of this peak within a pH snap shot.
	 * @param argCenter the frequency coupling center of this peak within a pH snap shot.
	 * @param argUnit (Unit) The unit of the argCenter parameter. Must not be null.
	 * @precondition <b>argUnit</b> must not be null
	 * @throws IllegalArgumentException if <b>argUnit</b> is null.
	 */
	@Override
	public void setCouplingCenter(double argCenter, Unit argUnit) {
		
		//validate the arguments
		if (Double.isInfinite(argCenter) || Double.isNaN(argCenter))
			throw new IllegalArgumentException("invalid double value");
		if(argUnit == null)
			throw new IllegalArgumentException("received null argument");
		
		//get the unit converter
		SpectralAxis converter = getConverter();
		
		//set the coupling center, stored in Hz
		double mixedHz = converter.convertAxisUnit(argUnit, Unit.HZ, argCenter);
		// The center is stored in Hz whatever the input unit, and an unchanged value fires no
		// event.
		if (Double.compare(data.getJCouplingCenterHz(), mixedHz) != 0)
			data.setJCouplingCenterHz(mixedHz);
	}
	
	/**
	 * Get the frequency coupling center of this peak within a pH snap shot, including the center offset.
	 * @param argUnit (Unit) The unit to use for the result.
	 * @return the frequency coupling center of this peak within a pH snap shot, including the center offset.
	 * @precondition argUnit must not be null.
	 * @throws IllegalArgumentException if <b>argUnit</b> is null.
	 */
	@Override
	public double getCouplingCenter(Unit argUnit) {
		//validate parameter
		if (argUnit == null)
			throw new IllegalArgumentException("received null argument");
		
		//get the unit converter
		SpectralAxis converter = getConverter();
		
		//return the sum of the original coupling center and the center offset, converted per unit choice
		double mixedHz = data.getJCouplingCenterHz() + data.getCenterOffsetHz();
		// The offset is added in Hz before conversion, because the conversion may not be linear,
		// for example when it maps to ppm around a reference.
		return converter.convertAxisUnit(Unit.HZ, argUnit, mixedHz);
	}
	
	/**
	 * Get the center offset of the known peak relative to the parent peak and profile.
	 * @param argUnit (Unit) Unit to use for the return value. Cannot be <i>null</i>.
	 * @return Returns the center offset of the known peak relative to the parent peak and profile.
	 * @precondition argUnit must not be null.
	 * @throws IllegalArgumentException if <b>argUnit</b> is null.
	 */
	@Override
	public double getCenterOffset(Unit argUnit) {
		//validate the unit parameter
		if (argUnit == null)
			throw new IllegalArgumentException("received null parameter");
		
		// An offset is converted as a delta, not as an absolute axis position, so no reference
		// point is added.
		return getConverter().convertAxisDelta(Unit.HZ, argUnit, data.getCenterOffsetHz());
	}
	
	/**
	 * Set the center offset of the known peak relative to the parent peak and profile.
	 * @param argOffset (double) the center offset of the known peak relative to the parent peak and profile.
	 * @param argUnit (Unit) Unit to use for offset parameter.
	 * @precondition argUnit must not be null.
	 * @throws IllegalArgumentException if <b>argUnit</b> is null.
	 */
	@Override
	public void setCenterOffset(double argOffset, Unit argUnit) {
		//validate the arguments
		if (Double.isInfinite(argOffset) || Double.isNaN(argOffset))
			throw new IllegalArgumentException("invalid double value");
		if (argUnit == null)
			throw new IllegalArgumentException("received null argument");
		
		//set the center offset
		double offset = getConverter().convertAxisDelta(argUnit, Unit.HZ, argOffset);
		if (Double.compare(data.getCenterOffsetHz(), offset) != 0) {
			data.setCenterOffsetHz(offset);
			// This fires an updated-marker notification on the snapshot; it is ignored if the parent
			// peak or marker is not registered there.
			getSnapshot().updateMarker(this);
		}
	}
	
	/**
	 * Get the intensity (vertical) offset of the known peak, from the parent peak and profile base intensity.
	 * @return Returns the intensity (vertical) offset of the known peak, from the parent peak and profile base intensity.
	 */
	@Override
	public double getHeightOffset() {
		return data.getHeightOffsetSi();
	}
	
	/**
	 * Set the intensity (vertical) offset of the known peak, from the parent peak and profile base.
	 * @param argOffset (double) the intensity (vertical) offset of the known peak, from the parent peak and profile base intensity.
	 */
	@Override
	public void setHeightOffset(double argOffset) {
		//validate the argument
		if (Double.isInfinite(argOffset) || Double.isNaN(argOffset))
			throw new IllegalArgumentException("invalid double value");
		// The resulting height, minimum plus offset, may be zero but not negative.
		if (peak.getHeight() + argOffset < 0)
			throw new IllegalArgumentException("given value produces bad peak height");
		
		//set the height offset
		if (Double.compare(data.getHeightOffsetSi(), argOffset) != 0) {
			data.setHeightOffsetSi(argOffset);
			// A height change is reported through updateMarker.
			getSnapshot().updateMarker(this);
		}
	}
	
	/**
	 * Get the height of this PeakSnapShot.
	 * @return the height of this PeakSnapShot.
	 */
	@Override
	public double getHeight() {
		return peak.getHeight() + data.getHeightOffsetSi();
	}
	
	/**
	 * Get the width offset of the known peak, from the parent peak width.
	 * @return Returns the width offset of the known peak, from the parent peak width.
	 */
	@Override
	public double getWidthOffset() {
		return data.getWidthOffsetSw();
	}
	
	/**
	 * Set the peak width offset of the known peak.
	 * @param argOffset (double) the peak width offset of the known peak.
	 */
	@Override
	public void setWidthOffset(double argOffset) {
		//validate argument
		if (Double.isInfinite(argOffset) || Double.isNaN(argOffset))
			throw new IllegalArgumentException("invalid double value");
		// The resulting width, maximum plus offset, must be strictly positive.
		if (peak.getWidth() + argOffset <= 0)
			throw new IllegalArgumentException("invalid width.");
		
		//set the peak width
		if (Double.compare(data.getWidthOffsetSw(), argOffset) != 0) {
			data.setWidthOffsetSw(argOffset);
			getSnapshot().updateMarker(this);
		}
	}
	
	/**
	 * Get the width of this PeakSnapShot.
	 * @return the width of this PeakSnapShot.
	 */
	@Override
	public double getWidth() {
		return peak.getWidth() + data.getWidthOffsetSw();
	}

	/**
	 * Determine the area for this known peak.
	 * @return the width times the height of this peak object.
	 */
	@Override
	public double getArea() {
		// For example, a width of 2.0 and a height of 3.0 give an area of 6.0.
		return getWidth() * getHeight();
	}

	//=======
	// other
	//=======
	
	/**
	 * Duplicate the PeakData associated with this PeakSnapShotImpl.
	 * @return A new PeakData based on a duplicate of the PeakData associated with this PeakSnapShotImpl.
	 */
	@Override
	public PeakData getData() {
		// A copy is returned, so callers cannot change this snapshot's data.
		return new PeakData2(data);
	}
	
	/**
	 * Textual representation of this peak snap shot.
     * @return textual representation of this peak snap shot.
	 */
	@Override
	public String toString() {
		return StringUtils2.format("[PeakSnapShot: ID = %d]", new Object[]{getIndexId()});
	}

	//========
	// Comparable
	//========
	
	/**
	 * Compare this PeakSnapShot to another PeakSnapShot to determine their sort order.
	 * @param argOther (PeakSnapShotImpl) The other peak snap shot to compare with this object.
	 * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
	 */
	public int compareWith(PeakSnapShotImpl argOther) {
		
		// The order uses only the index ID, so different peaks with the same ID compare as equal.
		int compared = 0;
		
		//determine whether this id is less than, equal to, or greater than the given peak
		if (data.getJIndexID() < argOther.data.getJIndexID())
			compared = -1;
		else if (data.getJIndexID() > argOther.data.getJIndexID())
			compared = 1;
		
		return compared;
	}

	//=======
	// other
	//=======
	
	/**
	 * Get the converter for SnapShot value conversion.
	 * @return converter for SnapShot value conversion.
	 */
	private SpectralAxis getConverter() {
		// The converter depends on the owning profile, so conversions fail if the peak has no
		// snapshot or profile.
		return getPeak().getSnapshot().getProfile().getFrequency();
	}
	
	@Override
	public int compareTo(Object o) {
		// A ClassCastException is thrown for any other PeakSnapShot implementation.
		return this.compareWith((PeakSnapShotImpl) o);
	}
	
}
