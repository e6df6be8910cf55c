package bratenia.ccma.album.compound;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.event.EventListenerList;

import bratenia.ccma.album.legacy.ClusterIndex;
import bratenia.ccma.album.legacy.SnapShotParams;
import bratenia.ccma.album.digester.TemplateRules;
import bratenia.ccma.core.units.PH;
import bratenia.utils.StringUtils2;

/**
 * Class to represent a requested pH artificial template profile.
 * 
 */
public class TemplatePHSnapShot implements Sample, Comparable
{

  /**  the profile that created that template */
  private Profile            template;

  /** the params that specify the specific features of our template. */
  private SnapShotParams     params;

  /** the sorted set of SpectrumSlices associated with this template. */
  private SortedSet          spins = new TreeSet();

  /** map of one-to-one Coupling connections */
  private Map                links = Maps.newHashMap();

  /** listener list for this template profile. */
  private EventListenerList listeners = new EventListenerList();

  /**
   * Basic constructor.
   * 
   * @param profile
   *            the profile that creates the origin layer.
   */
  public TemplatePHSnapShot(Profile profile)
  {
    this.template = profile;
    this.params = new SnapShotParams();
  }

  /**
   * Creates a TemplatePHSnapShot holding copies of the given snapshot's parameters,
   * spins and links.
   * 
   * @param profile
   *            the profile that creates the origin layer.
   * @param snapshot
   *            the snapshot to copy
   */
  public TemplatePHSnapShot(Profile profile, Sample snapshot)
  {
    this.template = profile;
    this.params = new SnapShotParams();

    // Parameters are copied through the setters, so each one fires its change event; at this point
    // no listener can be registered yet.
    setPH(snapshot.getPH());
    setConcentration(snapshot.getConcentration());
    setCalciumConcentration(snapshot.getCalciumConcentration());
    setAcquisitionTime(snapshot.getAcquisitionTime());

    // Each source slice is wrapped in a new TemplateClusterSnapshot owned by this snapshot, so the
    // copies must exist before any link can be rebuilt.
    for (Iterator it = snapshot.iterator(); it.hasNext();)
    {
      SpectrumSlice spin = (SpectrumSlice) it.next();
      addSpin(new TemplateClusterSnapshot(this, spin));
    }

    // re-create the links between the entries of the copied spins
    Map linkMap = snapshot.getLinkMap();
    // Links are matched to the copied slices by slice time and entry index rather than by object
    // identity, because the source couplings belong to the source slices and addCoupling rejects
    // couplings whose slice is not held here.
    for (Iterator it = linkMap.keySet().iterator(); it.hasNext();)
    {
      Coupling left = (Coupling) it.next();
      Coupling right = (Coupling) linkMap.get(left);
      int leftIndex = left.getIndex();
      int leftTime = left.getSlice().getClusterID();
      int rightIndex = right.getIndex();
      int rightTime = right.getSlice().getClusterID();
      // findSpin returns null when no copied slice has the time, which makes the next line throw a
      // NullPointerException; the copy relies on every linked slice time being present and unique.
      SpectrumSlice leftSpin = findSpin(leftTime);
      SpectrumSlice rightSpin = findSpin(rightTime);
      // getLinkMap yields each pair once, so addCoupling is not asked to link an already linked
      // coupling, which it would reject.
      addCoupling(leftSpin.getEntry(leftIndex), rightSpin.getEntry(rightIndex));
    }
  }

  /**
   * General Methods
   */

  /**
   * Returns the creation Profile for this TemplatePHSnapShot.
   * 
   * @return the creation Profile for this TemplatePHSnapShot
   */
  @Override
  public Profile getProfile()
  {
    return this.template;
  }

  /**
   * @return the acquisition time for this TemplatePHSnapShot.
   */
  @Override
  public double getAcquisitionTime()
  {
    return this.params.getAcquisitionTime();
  }

  /**
   * @return the calcium concentration for this TemplatePHSnapShot.
   */
  @Override
  public double getCalciumConcentration()
  {
    return this.params.getCalciumConcentration();
  }

  /**
   * @return the concentration for this TemplatePHSnapShot.
   */
  @Override
  public double getConcentration()
  {
    return this.params.getConcentration();
  }

  /**
   * Returns the identifier for this TemplatePHSnapShot.
   * 
   * @return -1 always
   */
  public int getId()
  {
    return -1;
  }

  /**
   * Returns the pH of this template layer.
   * 
   * @return the pH of this template layer
   */
  @Override
  public PH getPH()
  {
    // A new PH object is built on each call, so callers get a fresh value rather than a live view
    // of the parameters.
    return new PH( this.params.getPH() );
  }

  /** Sets the acquisition time of this TemplatePHSnapShot.
   * 
   * @param acquisitionTime
   *          the acquisition time of this TemplatePHSnapShot
   */
  public void setAcquisitionTime(double acquisitionTime)
  {
    // This setter always fires, even when the value is unchanged; only setPH skips the event for
    // an equal value.
    this.params.setAcquisitionTime(acquisitionTime);
    
    fireAcquisitionTimeChanged();
  }

  /**
   * Sets the Calcium concentration of this TemplatePHSnapShot.
   * 
   * @param calciumConcentration
   *          the Calcium concentration value
   */
  public void setCalciumConcentration(double calciumConcentration)
  {
    this.params.setCalciumConcentration(calciumConcentration);

    fireCalciumChanged();
  }

  /**
   * Sets the concentration of this TemplatePHSnapShot.
   * 
   * @param concentration
   *          the concentration value
   */
  public void setConcentration(double concentration)
  {
    this.params.setConcentration(concentration);

    fireConcentrationChanged();
  }

  /**
   * Sets the pH of this SnapShot.
   * 
   * @param ph
   *          the pH of this SnapShot
   */
  public void setPH(PH ph)
  {
    if (ph == null)
      throw new IllegalArgumentException("received null argument");

    // The stored pH is compared as a PH object, so equal values neither update nor notify
    // listeners.
    if (!( new PH( this.params.getPH() ) ).equals(ph))
    {
      this.params.setPH(ph.getValue());

      firePhChanged();
    }
  }

  /**
   * Add the given listener to this snapshot.
   * 
   * @param l
   *          the listener to add
   */
  public void addListener(PHSnapShotListener l)
  {
    // A null listener is ignored rather than rejected, and the same holds for removal.
    if (l != null)
    {
      listeners.add(PHSnapShotListener.class, l);
    }
  }

  /**
   * Remove the given listener from this snapshot.
   * 
   * @param l
   *          the listener to remove
   */
  public void removeListener(PHSnapShotListener l)
  {
    if (l != null)
    {
      listeners.remove(PHSnapShotListener.class, l);
    }
  }

  /**
   * Spin methods
   */

  /**
   * Returns an Iterator for the SpectrumSlices in this TemplatePHSnapShot.
   * 
   * @return the Iterator for the SpectrumSlices in this TemplatePHSnapShot
   */
  @Override
  public Iterator iterator()
  {
    return spins.iterator();
  }

  /**
   * Finds the SpectrumSlice with the specified SortByTime value. assumes the
   * SpectrumSlice for each time slice is unique.
   * 
   * @param time
   *          the SortByTime value specified
   * @return the matching SpectrumSlice, or null if there is none
   */
  public SpectrumSlice findSpin(int time)
  {
    // Check each SpectrumSlice and return it if a match is found.
    SpectrumSlice result = null;
    // This is a linear scan in set order; with duplicate times only the first match in iteration
    // order is returned.
    for (Iterator it = iterator(); it.hasNext();)
    {
      SpectrumSlice site = (SpectrumSlice) it.next();
      if (site.getClusterID() == time)
      {
        result = site;
        break;
      }
    }
    return result;
  }

  /**
   * Method adds a SpectrumSlice to this TemplatePHSnapShot.
   * 
   * @param spin
   *          the SpectrumSlice that is added
   * @return true if the SpectrumSlice was added; false otherwise
   */
  public boolean addSpin(SpectrumSlice spin)
  {
    if (spin == null)
      throw new IllegalArgumentException("received null argument");

    // Only template cluster snapshots are expected here; the assert is checked only when
    // assertions are enabled.
    assert(spin instanceof TemplateClusterSnapshot);

    // The TreeSet decides duplicates by the slices' ordering, so a slice comparing equal to one
    // already held is not added and no event fires.
    boolean result = this.spins.add(spin);
    if (result)
    {
      fireSpinAdded(spin);
    }

    return result;
  }

  /**
   * Coupling Methods
   */

  /**
   * Method creates a bi-directional Coupling connection between Couplings.
   * 
   * @param left
   *          the left-hand side of the new connection
   * 
   * @param right
   *          the right-hand side of the new connection
   */
  @Override
  public void addCoupling(Coupling left, Coupling right)
  {
    if (left == null || right == null)
      throw new IllegalArgumentException("received null parameter");

    SpectrumSlice leftSpin = left.getSlice();
    SpectrumSlice rightSpin = right.getSlice();
    // Both couplings must belong to slices of this snapshot, and each must be the very entry
    // (identity check) its slice returns at its index.
    if (this.spins.contains(leftSpin) && this.spins.contains(rightSpin))
    {
      int leftIndex = left.getIndex();
      int rightIndex = right.getIndex();
      if ((leftSpin.getEntry(leftIndex) == left) && (rightSpin.getEntry(rightIndex) == right))
      {
        // Each coupling may have at most one partner; linking an already linked coupling throws
        // instead of replacing the old link.
        if (getCoupling(left) == null && getCoupling(right) == null)
        {
          // Both directions are stored so getCoupling works from either side; removeCoupling
          // relies on this and deletes both entries.
          links.put(left, right);
          links.put(right, left);

          fireLinkAdded(left, right);
        }
        else
          throw new IllegalArgumentException(
              "cannot assign more than one link for a particular J-coupling level");
      }
      else
        throw new IllegalArgumentException(
            "one or more of the given J-coupling levels was not found in this snapshot");
    }
    else
      throw new IllegalArgumentException(
          "one or more of the given J-coupling levels was not found in this snapshot");
  }

  /**
   * Clears all couplings attached to the specified argument, if it exists in this
   * TemplatePHSnapShot.
   * 
   * @param link
   *          the coupling we're unlinking
   */
  @Override
  public void removeCoupling(Coupling link)
  {
    if (link == null)
      throw new IllegalArgumentException("received null parameter");

    // An unlinked coupling is a no-op and fires no event.
    Coupling other = getCoupling(link);
    if (other != null)
    {
      links.remove(other);
      links.remove(link);

      fireLinkRemoved(link, other);
    }
  }

  /**
   * Returns the Coupling linked to the given one.
   * 
   * @param link
   *          the coupling to look up
   * @return the linked Coupling, or null if there is none
   */
  @Override
  public Coupling getCoupling(Coupling link)
  {
    if (link == null)
      throw new IllegalArgumentException();

    return (Coupling) links.get(link);
  }

  /**
   * Returns a map holding each link of this snapshot once.
   * 
   * @return the map of links
   */
  @Override
  public Map getLinkMap()
  {
    // The links map holds every pair twice; this builds a map with one entry per pair. For A<->B,
    // whichever of A or B is met first becomes the key, and its partner is recorded so the reverse
    // entry is skipped.
    Map result = Maps.newHashMap();

    // A list lookup makes this quadratic in the number of links.
    java.util.List usedLinks = Lists.newArrayList();
    for (Iterator iter = links.keySet().iterator(); iter.hasNext();)
    {
      Coupling left = (Coupling) iter.next();
      Coupling right = (Coupling) links.get(left);

      if (!usedLinks.contains(left))
      {
        result.put(left, right);
        usedLinks.add(right);
      }
    }

    return result;
  }

  /**
   * Signals each SpectrumSlice in this TemplatePHSnapShot to regenerate.
   */
  @Override
  public void regenerate()
  {
    for (Iterator iter = iterator(); iter.hasNext();)
    {
      SpectrumSlice spin = (SpectrumSlice) iter.next();
      spin.normalize();
    }
  }

  /**
   * Gets a copy of the ClusterIndex in this snapshot.
   * 
   * @return a copy of the ClusterIndex in this snapshot
   */
  @Override
  public ClusterIndex getClusterIndex()
  {
    // A new parameter object is returned, so changes to it do not reach this snapshot.
    return new SnapShotParams(params);
  }

  /**
   * Convert this TemplatePHSnapShot into a displayable String.
   * 
   * @return a formatted String
   */
  @Override
  public String toString()
  {
    String result = StringUtils2.format("[TemplatePHSnapShot: ID = %d, pH = %f ]", getId(),
        getPH().getValue());
    return result;
  }

  /**
   * ListenerMethods
   */

  /**
   * Fire an event indicating that our pH has changed and will be repainted.
   */
  public void firePhChanged()
  {
    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    // EventListenerList stores alternating class and listener entries, hence the step of two and
    // the listener at i + 1.
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).phChanged(this);
      }
    }
  }

  /**
   * Fire an event indicating that our concentration has changed and will be repainted.
   */
  public void fireConcentrationChanged()
  {
    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).concentrationChanged(this);
      }
    }
  }

  /**
   * Fire an event indicating that our calcium has changed and will be repainted.
   */
  public void fireCalciumChanged()
  {
    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).calciumChanged(this);
      }
    }
  }

  /**
   * Fire an event indicating that our acquisition time has changed and will be
   * repainted.
   */
  public void fireAcquisitionTimeChanged()
  {
    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).acquisitionTimeChanged(this);
      }
    }
  }

  /**
   * Fire an event indicating that a cluster was added to the given spin.
   * 
   * @param spin
   *          the SpectrumSlice concerned
   */
  @Override
  public void addCluster(SpectrumSlice spin)
  {
    // Events for slices not held by this snapshot are silently dropped; the other cluster
    // notifications below follow the same rule.
    if (!spins.contains(spin))
      return;

    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).clusterAdded(this, spin);
      }
    }
  }

  /**
   * Fire an event indicating that the given spin's peak details have changed.
   * 
   * @param spin
   *          the SpectrumSlice that has changed its peak details
   */
  public void fireSpinDetailChanged(SpectrumSlice spin)
  {
    if (!spins.contains(spin))
      return;

    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).spinDetailChanged(this, spin);
      }
    }
  }

  /**
   * Fire an event indicating that a cluster was removed from the given spin.
   * 
   * @param spin
   *          the SpectrumSlice concerned
   */
  @Override
  public void removeCluster(SpectrumSlice spin)
  {
    if (!spins.contains(spin))
      return;

    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).clusterRemoved(this, spin);
      }
    }
  }

  /**
   * Fire an event indicating that a cluster of the given spin was replaced.
   * 
   * @param spin
   *          the SpectrumSlice concerned
   */
  @Override
  public void replaceCluster(SpectrumSlice spin)
  {
    if (!spins.contains(spin))
      return;

    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).clusterReplaced(this, spin);
      }
    }
  }

  /**
   * Fire an event indicating that the clusters of the given spin were reset.
   * 
   * @param spin
   *          the SpectrumSlice concerned
   */
  @Override
  public void resetCluster(SpectrumSlice spin)
  {
    if (!spins.contains(spin))
      return;

    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).clusterReset(this, spin);
      }
    }
  }

  /**
   * Fire an event indicating that the couplings of the given spin were cleared.
   * 
   * @param spin
   *          the SpectrumSlice concerned
   */
  @Override
  public void clearCoupling(SpectrumSlice spin)
  {
    if (!spins.contains(spin))
      return;

    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).couplingsCleared(this, spin);
      }
    }
  }

  /**
   * Fire an event indicating that cluster links were added to the given spin.
   * 
   * @param spin
   *          the SpectrumSlice concerned
   */
  @Override
  public void addClusterLinks(SpectrumSlice spin)
  {
    if (!spins.contains(spin))
      return;

    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).clusterLinksAdded(this, spin);
      }
    }
  }

  /**
   * Fire an event indicating that cluster links were removed from the given spin.
   * 
   * @param spin
   *          the SpectrumSlice concerned
   */
  @Override
  public void removeClusterLinks(SpectrumSlice spin)
  {
    if (!spins.contains(spin))
      return;

    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).clusterLinksRemoved(this, spin);
      }
    }
  }

  /**
   * Fire an event indicating that a cluster of the given spin has changed.
   * 
   * @param spin
   *          the SpectrumSlice concerned
   */
  @Override
  public void clusterChanged(SpectrumSlice spin)
  {
    if (!spins.contains(spin))
      return;

    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).clusterChanged(this, spin);
      }
    }
  }

  /**
   * Fire an event indicating that a SpectrumSlice has been added and should be
   * displayed.
   * 
   * @param spin
   *          the SpectrumSlice that was added
   */
  public void fireSpinAdded(SpectrumSlice spin)
  {
    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).spinAdded(this, spin);
      }
    }
  }

  /**
   * Fire an event indicating that a connected Coupling has been changed and should
   * be displayed.
   * 
   * @param changed
   *          the Coupling that was changed
   */
  @Override
  public void updateCoupling(Coupling changed)
  {
    // A null coupling throws a NullPointerException here, not an IllegalArgumentException.
    SpectrumSlice spin = changed.getSlice();
    if (!spins.contains(spin))
      return;

    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).couplingUpdated(this, changed);
      }
    }
  }

  /**
   * Fire an event indicating that the link between channels has changed.
   * 
   * @param spin
   *          the SpectrumSlice that changed
   * @param link
   *          the Coupling that changed
   * @param doCluster
   *          flag passed on to the listeners
   */
  @Override
  public void updateLink(SpectrumSlice spin, Coupling link, boolean doCluster)
  {
    if (!spins.contains(spin))
      return;

    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).linkUpdated(this, spin, link, doCluster);
      }
    }
  }

  /**
   * Fire an event indicating that a coupling has been added between Couplings.
   * 
   * @param left
   *          the left-hand side of the new connection
   * @param right
   *          the right-hand side of the new connection
   */
  public void fireLinkAdded(Coupling left, Coupling right)
  {
    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).linkAdded(this, left, right);
      }
    }
  }

  /**
   * Fire an event indicating that a coupling has been severed between Couplings.
   * 
   * @param left
   *          the left-hand side of the old connection
   * @param right
   *          the right-hand side of the old connection
   */
  public void fireLinkRemoved(Coupling left, Coupling right)
  {
    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).linkRemoved(this, left, right);
      }
    }
  }

  /**
   * Marker Methods
   */

  /**
   * Fire a marker-added event for the given peak, if its spin belongs to this snapshot.
   * 
   * @param peak
   *          the peak concerned
   */
  @Override
  public void addMarker(PeakSnapShot peak)
  {
    // A marker event fires only when the peak's slice belongs to this snapshot and the peak is
    // among that slice's sorted entries.
    SpectrumSlice spin = peak.getSpin();
    if (!spins.contains(spin))
      return;
    else if (!spin.getSortedEntries().contains(peak))
      return;

    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).markerAdded(this, peak);
      }
    }
  }

  /**
   * Fire a marker-removed event for the given peak, if its spin belongs to this snapshot.
   * 
   * @param peak
   *          the peak concerned
   */
  @Override
  public void removeMarker(PeakSnapShot peak)
  {
    SpectrumSlice spin = peak.getSpin();
    if (!spins.contains(spin))
      return;
    else if (!spin.getSortedEntries().contains(peak))
      return;

    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).markerRemoved(this, peak);
      }
    }
  }

  /**
   * Fire a marker-updated event for the given peak, if its spin belongs to this snapshot.
   * 
   * @param peak
   *          the peak concerned
   */
  @Override
  public void updateMarker(PeakSnapShot peak)
  {
    SpectrumSlice spin = peak.getSpin();
    if (!spins.contains(spin))
      return;
    else if (!spin.getSortedEntries().contains(peak))
      return;

    // notify every registered PHSnapShotListener
    Object[] listenerList = listeners.getListenerList(); // guaranteed to return a non-null array
    for (int i = 0; i < listenerList.length; i += 2)
    {
      if (listenerList[i] == PHSnapShotListener.class)
      {
        ((PHSnapShotListener) listenerList[i + 1]).markerUpdated(this, peak);
      }
    }
  }

  /**
   * Compares by pH, then concentration, calcium concentration, T2 and acquisition
   * time.
   * 
   * @param that
   *          the TemplatePHSnapShot being compared to this one
   * @return the results of the comparison.
   */
  public int compareByParams(TemplatePHSnapShot that)
  {
    int result = 0;

    // The order of keys is pH, concentration, calcium concentration, T2, then acquisition time;
    // Double.compare puts NaN above every other value and -0.0 below 0.0.
    result = Double.compare(this.params.getPH(), that.params.getPH());

    if (result == 0)
      result = Double.compare(this.params.getConcentration(), that.params.getConcentration());

    if (result == 0)
      result = Double.compare(this.params.getCalciumConcentration(),
          that.params.getCalciumConcentration());

    if (result == 0)
      result = Double.compare(this.params.getT2(), that.params.getT2());

    if (result == 0)
      result = Double.compare(this.params.getAcquisitionTime(), that.params.getAcquisitionTime());

    return result;
  }

  /**
   * Converts this snapshot into a list.
   * 
   * @return this snapshot converted into a list
   */
  public java.util.List toList()
  {
    return TemplateRules.flatten(this);
  }

  /**
   * Creates a snapshot from the given list.
   * 
   * @param list
   * @return the new instance
   */
  public static TemplatePHSnapShot fromList(List list)
  {
    return TemplateRules.buildTemplate(list);
  }

  /**
   * A non-TemplatePHSnapShot argument raises ClassCastException. Two snapshots with equal
   * parameters compare as 0, so a sorted set keeps only one of them.
   */
  @Override
  public int compareTo(Object that)
  {
    return compareByParams((TemplatePHSnapShot) that);
  }

}
