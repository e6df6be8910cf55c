package bratenia.ccma.album.compound;

import bratenia.ccma.album.legacy.PeakData;
import bratenia.ccma.core.units.Unit;

/**
 * An offset peak within a pH snap shot. Center values are stored in Hz and converted to the
 * caller's unit with the profile's frequency axis.
 */
public interface PeakSnapShot {
	/**
	 * Determine and return the SpectrumSlice object to which this peak data object belongs.
	 * @return Returns the SpectrumSlice object to which this peak data object belongs.
	 */
	public SpectrumSlice getPeak();
	
	/**
	 * Get the integer id associated with this peak within a pH snap shot.
	 * @return Returns integer id associated with this peak within a pH snap shot.
	 */
	public int getIndexId();

	/**
	 * Set the integer id associated with this peak within a pH snap shot.
	 * @param argId (int) integer id to associate with this peak within a pH snap shot.
	 */
	public void setIndexId(int argId);

	/**
	 * Set the frequency coupling center of this peak within a pH snap shot.
	 * @param argCenter the frequency coupling center of this peak within a pH snap shot.
	 * @param argUnit (Unit) The unit of the argCenter parameter. Must not be null.
	 * @precondition <b>argUnit</b> must not be null
	 * @throws IllegalArgumentException if <b>argUnit</b> is null.
	 */
	public void setCouplingCenter(double argCenter, Unit argUnit);
	
	/**
	 * Get the frequency coupling center of this peak within a pH snap shot, including the center offset.
	 * @param argUnit (Unit) The unit to use for the result.
	 * @return the frequency coupling center of this peak within a pH snap shot, including the center offset.
	 * @precondition argUnit must not be null.
	 * @throws IllegalArgumentException if <b>argUnit</b> is null.
	 */
	public double getCouplingCenter(Unit argUnit);
	
	/**
	 * Get the center offset of the known peak relative to the parent peak and profile.
	 * @param argUnit (Unit) Unit to use for the return value. Cannot be <i>null</i>.
	 * @return Returns the center offset of the known peak relative to the parent peak and profile.
	 * @precondition argUnit must not be null.
	 * @throws IllegalArgumentException if <b>argUnit</b> is null.
	 */
	public double getCenterOffset(Unit argUnit);

	/**
	 * Set the center offset of the known peak relative to the parent peak and profile.
	 * @param argOffset (double) the center offset of the known peak relative to the parent peak and profile.
	 * @param argUnit (Unit) Unit to use for offset parameter.
	 * @precondition argUnit must not be null.
	 * @throws IllegalArgumentException if <b>argUnit</b> is null.
	 */
	public void setCenterOffset(double argOffset, Unit argUnit);
	
	/**
	 * Get the intensity (vertical) offset of the known peak, from the parent peak and profile base intensity.
	 * @return Returns the intensity (vertical) offset of the known peak, from the parent peak and profile base intensity.
	 */
	public double getHeightOffset();
	
	/**
	 * Set the intensity (vertical) offset of the known peak, from the parent peak and profile base.
	 * @param argOffset (double) the intensity (vertical) offset of the known peak, from the parent peak and profile base intensity.
	 */
	public void setHeightOffset(double argOffset);
	
	/**
	 * Get the height of this PeakSnapShot.
	 * @return the height of this PeakSnapShot.
	 */
	public double getHeight();
	
	/**
	 * Get the width offset of the known peak, from the parent peak width.
	 * @return Returns the width offset of the known peak, from the parent peak width.
	 */
	public double getWidthOffset();
	
	/**
	 * Set the peak width offset of the known peak.
	 * @param argOffset (double) the peak width offset of the known peak.
	 */
	public void setWidthOffset(double argOffset);
	
	/**
	 * Get the width of this PeakSnapShot.
	 * @return the width of this PeakSnapShot.
	 */
	public double getWidth();

	/**
	 * Determine the area for this known peak.
	 * @return the width times the height of this peak object.
	 */
	public double getArea();

	/**
	 * Duplicate the PeakData associated with this peak snap shot.
	 * @return A new PeakData based on a duplicate of the PeakData associated with this peak snap shot.
	 */
	public PeakData getData();
	

	// The same values under the names other classes use.

	default SpectrumSlice getSpin() {
		return getPeak();
	}

	default int getId() {
		return getIndexId();
	}

	default int getJIndex() {
		return getIndexId();
	}

	default void setId(int id) {
		setIndexId(id);
	}

	default void setJIndex(int id) {
		setIndexId(id);
	}

	default PeakData getParams() {
		return getData();
	}

	default PeakData copyPeakParams() {
		return getData();
	}

	default double getHeightSi() {
		return getHeight();
	}

	default double getWidthSw() {
		return getWidth();
	}

	/** @return the position the couplings give, without the center offset */
	default double getCenter(Unit unit) {
		return getCouplingCenter(unit) - getCenterOffset(unit);
	}

	default void setCenter(double center, Unit unit) {
		setCouplingCenter(center, unit);
	}

	/** @return the peak position, center offset included */
	default double getValue(Unit unit) {
		return getCouplingCenter(unit);
	}
}
