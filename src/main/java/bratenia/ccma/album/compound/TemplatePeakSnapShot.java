package bratenia.ccma.album.compound;

import bratenia.ccma.album.legacy.PeakData;
import bratenia.ccma.album.legacy.PeakParamsImpl;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.StringUtils2;

/**
 * Class implements the PeakSnapShot interface in a Peak Library context.
 * 
 */
public class TemplatePeakSnapShot implements PeakSnapShot, Comparable
{

  /** our managing SpectrumSlice of peaks */
  private TemplateClusterSnapshot spin;

  /** the parameters representing this PeakSnapShot instance. */
  private final PeakData peakParams;

  /**
   * Basic constructor.
   * 
   * @param spin
   *          the SpectrumSlice that creates this PeakParams instance.
   */
  public TemplatePeakSnapShot(TemplateClusterSnapshot spin)
  {
    if (spin == null)
      throw new IllegalArgumentException("received null argument");
    this.spin = spin;
    this.peakParams = new PeakParamsImpl();
  }

  /**
   * Creates a TemplatePeakSnapShot identical to the given spectrum peak.
   * 
   * @param spin
   *          the SpectrumSlice that creates this PeakParams instance
   * @param spectrumPeak
   *          the SpectrumPeak to copy
   */
  public TemplatePeakSnapShot(TemplateClusterSnapshot spin, PeakSnapShot spectrumPeak)
  {
    if (spin == null || spectrumPeak == null)
      throw new IllegalArgumentException("received null argument");

    this.spin = spin;

    // The peak parameters are copied, so later changes to the source peak do not affect this one.
    this.peakParams = new PeakParamsImpl(spectrumPeak.copyPeakParams());
  }

  /**
   * Get methods
   */

  /**
   * Returns the parent SpectrumSlice.
   * 
   * @return the parent SpectrumSlice
   */
  @Override
  public SpectrumSlice getPeak()
  {
    return spin;
  }

  /**
   * Returns the snapshot that holds the parent SpectrumSlice.
   * 
   * @return the snapshot that holds the parent SpectrumSlice
   */
  public Sample getSnapShot()
  {
    return spin.getSnapshot();
  }

  /**
   * Returns the J-index ID of peak being parameterized.
   * 
   * @return the J-Coupling index of this peak in its native spin
   */
  @Override
  public int getIndexId()
  {
    return peakParams.getJIndexID();
  }

  /**
   * Sets the new J-coupling index of this peak.
   * 
   * @param ID
   *          the new J-coupling index
   */
  @Override
  public void setIndexId(int ID)
  {
    // A negative index is rejected; an equal index is left untouched.
    if (ID < 0)
    {
      throw new IllegalArgumentException("All peak id's must be >= 0");
    }
    else if (peakParams.getJIndexID() != ID)
    {
      peakParams.setJIndexID(ID);
    }
  }

  /**
   * Returns the center offset of this peak in the given units.
   * 
   * @param unit
   *          the specified units
   * @return the center offset of this peak, converted into the specified units
   */
  @Override
  public double getCenterOffset(Unit unit)
  {
    if (unit == null)
      throw new IllegalArgumentException("received null parameter");

    // The offset is stored in Hz and converted as an axis delta, since it is a difference rather
    // than a position on the axis.
    return getUnitConverter().convertAxisDelta(Unit.HZ, unit, peakParams.getCenterOffsetHz());
  }

  /**
   * Sets the center offset for this peak in the given units.
   * 
   * @param offset
   *          the offset value for this peak
   * @param unit
   *          the Unit it is specified in
   */
  @Override
  public void setCenterOffset(double offset, Unit unit)
  {
    if (Double.isInfinite(offset) || Double.isNaN(offset))
      throw new IllegalArgumentException("invalid double value");

    if (unit == null)
      throw new IllegalArgumentException("received null argument");

    double convertedJCouple = getUnitConverter().convertAxisDelta(unit, Unit.HZ, offset);
    // The value is stored only when it differs after conversion to Hz, so converting back and
    // forth does not trigger a spurious event.
    if (Double.compare(peakParams.getCenterOffsetHz(), convertedJCouple) != 0)
    {
      peakParams.setCenterOffsetHz(convertedJCouple);
      getSnapShot().updateMarker(this);
    }
  }

  /**
   * Returns the J-coupling level of this peak in the given units; this is effectively
   * the x-axis value.
   * 
   * @param unit
   *          the specified units
   * @return the J-coupling level of this peak
   */
  @Override
  public double getCouplingCenter(Unit unit)
  {
    if (unit == null)
      throw new IllegalArgumentException("received null argument");

    // The position is the center plus the offset, both in Hz, converted as an absolute axis value.
    // For example, center 100 Hz and offset 2 Hz give 102 Hz before conversion.
    return getUnitConverter().convertAxisUnit(Unit.HZ, unit,
        (peakParams.getJCouplingCenterHz() + peakParams.getCenterOffsetHz()));
  }

  /**
   * Returns the height offset for the peak in this PeakParams instance.
   * 
   * @return the height offset for the peak in this PeakParams instance
   */
  @Override
  public double getHeightOffset()
  {
    return peakParams.getHeightOffsetSi();
  }

  /**
   * Sets the height offset for this peak in SI units as specified. Height will always
   * be non-negative.
   * 
   * @param offset
   *          the offset value for this peak, in SI units
   */
  @Override
  public void setHeightOffset(double offset)
  {
    if (Double.isInfinite(offset) || Double.isNaN(offset))
      throw new IllegalArgumentException("invalid double value");

    // The resulting height is the slice minimum plus this offset, which must not be negative. For
    // example, with minimum 5 an offset of -5 is allowed and -6 is rejected.
    if (this.spin.getHeight() + offset < 0.0)
      throw new IllegalArgumentException("given value produces bad peak height");

    if (Double.compare(peakParams.getHeightOffsetSi(), offset) != 0)
    {
      peakParams.setHeightOffsetSi(offset);
      // A height change fires a marker-updated event through the snapshot.
      getSnapShot().updateMarker(this);
    }
  }

  /**
   * Returns the width offset for the peak in this PeakParams instance.
   * 
   * @return the width offset for the peak in this PeakParams instance
   */
  @Override
  public double getWidthOffset()
  {
    return peakParams.getWidthOffsetSw();
  }

  /**
   * Sets the width offset for this peak as specified. Width will always be positive.
   * 
   * @param offset
   *          the offset value for this peak
   */
  @Override
  public void setWidthOffset(double offset)
  {
    if (Double.isInfinite(offset) || Double.isNaN(offset))
      throw new IllegalArgumentException("invalid double value");

    // The resulting width is the slice maximum plus this offset, which must stay strictly
    // positive.
    if (this.spin.getWidth() + offset <= 0.0)
      throw new IllegalArgumentException("invalid width.");

    if (Double.compare(peakParams.getWidthOffsetSw(), offset) != 0)
    {
      peakParams.setWidthOffsetSw(offset);
      getSnapShot().updateMarker(this);
    }
  }

  /**
   * Sets the J-coupling level for this peak, in the given units.
   * 
   * @param jCoupling
   *          the new J-coupling level
   * @param unit
   *          the Unit they're being specified in
   * 
   */
  @Override
  public void setCouplingCenter(double jCoupling, Unit unit)
  {
    if (Double.isInfinite(jCoupling) || Double.isNaN(jCoupling))
      throw new IllegalArgumentException("invalid double value");

    if (unit == null)
      throw new IllegalArgumentException("received null argument");

    double convertedJCouple = getUnitConverter().convertAxisUnit(unit, Unit.HZ, jCoupling);
    // A change of center fires no snapshot event, unlike the offset setters.
    if (Double.compare(peakParams.getJCouplingCenterHz(), convertedJCouple) != 0)
    {
      peakParams.setJCouplingCenterHz(convertedJCouple);
    }
  }

  /**
   * Return the unit converter of the profile behind this peak.
   * 
   * @return the unit converter of the profile behind this peak
   */
  private SpectralAxis getUnitConverter()
  {
    return getSpin().getSnapshot().getProfile().getFrequency();
  }

  /**
   * Returns the height of the peak as measured from the TemplateClusterSnapshot that
   * spawned it.
   * 
   * @return the peak height, relative to the root SpectrumSlice
   */
  @Override
  public double getHeight()
  {
    return this.spin.getHeight() + peakParams.getHeightOffsetSi();
  }

  /**
   * Returns the width of the peak as measured from the TemplateClusterSnapshot that
   * spawned it.
   * 
   * @return the peak width, relative to the root SpectrumSlice
   */
  @Override
  public double getWidth()
  {
    return this.spin.getWidth() + peakParams.getWidthOffsetSw();
  }

  /**
   * Return the area of the peak.
   * 
   * @return the area of the peak
   */
  @Override
  public double getArea()
  {
    // The area is width times height, both measured relative to the parent slice. For example,
    // width 2 and height 3 give area 6.
    return this.getWidth() * this.getHeight();
  }

  /**
   * General methods
   */

  /**
   * Returns a copy of the parameters describing this peak.
   * 
   * @return a copy of the parameters describing this peak
   */
  @Override
  public PeakData getData()
  {
    return new PeakParamsImpl(peakParams);
  }

  /**
   * Convert this TemplatePeakSnapShot into something displayable.
   * 
   * @return this TemplatePeakSnapShot turned into a lovely String
   */
  @Override
  public String toString()
  {
    String result = StringUtils2.format("[TemplatePeakSnapShot: ID = %d]", getJIndex());
    return result;
  }

  /**
   * Compare this peak with another peak, using the J-index to sort.
   * 
   * @param obj
   *          the TemplatePeakSnapShot being compared to this peak
   * @return the results of the comparison
   */
  public int compareByIndex(TemplatePeakSnapShot obj)
  {
    // Only the J-index is compared, so two different peaks with equal indexes compare as 0.
    int result = 0;

    // Compare the J-indexes.
    if (this.peakParams.getJIndexID() < obj.peakParams.getJIndexID())
    {
      result = -1;
    }
    else if (this.peakParams.getJIndexID() > obj.peakParams.getJIndexID())
    {
      result = 1;
    }

    return result;
  }

  @Override
  public int compareTo(Object o)
  {
    return compareByIndex((TemplatePeakSnapShot) o);
  }
}
