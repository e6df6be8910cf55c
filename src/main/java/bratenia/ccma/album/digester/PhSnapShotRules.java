/*
 * Registers Digester rules that turn a pHData element and its cluster, split, peak and clusterLink
 * children into plain data objects collected on the digester root, and rebuilds a PHSnapShot from
 * that flat list. Each created object is handed to the root when its element ends. Nested splits
 * and peaks therefore reach the list before the cluster that holds them, and the enclosing pHData,
 * added with addFirst, ends up in front. buildSnapShot walks the list in that order, buffering
 * splits and peaks until their cluster arrives, and then checks the slice's links against the
 * profile's template.
 */
package bratenia.ccma.album.digester;

import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.album.compound.Coupling;
import bratenia.ccma.album.compound.PHSnapShot;
import bratenia.ccma.album.compound.PeakSnapShot;
import bratenia.ccma.album.compound.Profile;
import bratenia.ccma.album.compound.SpectrumSlice;
import bratenia.ccma.album.compound.SpinCluster;
import bratenia.ccma.album.compound.TemplatePHSnapShot;
import bratenia.ccma.album.legacy.ClusterData2;
import bratenia.ccma.album.legacy.ClusterLink;
import bratenia.ccma.album.legacy.PHSnapShotData;
import bratenia.ccma.album.legacy.PeakData2;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Objects and rules for digester to use with PH Snapshots
 */
public class PhSnapShotRules extends RuleSetBase {
  /**
   * {@inheritDoc} 
   */
  @Override
  public String getNamespaceURI() {
    // TemplateRules returns the same namespace URI, so the pHData and templateData rules share it.
    return "bratenia:oddjob:album:2";
  }

  /**
   * {@inheritDoc} 
   */
  @SuppressWarnings("deprecation")
  @Override
  public void addRuleInstances(Digester d) {
    //<pHData>
    d.addObjectCreate("*/pHData", PHSnapShotData.class.getName());
    // The pHData object goes on the front of the root rather than the end: its element ends after
    // all its children, so appending would put it last, while buildSnapShot requires it as the
    // first element.
    d.addSetRoot("*/pHData", "addFirst", Object.class.getName()); // Leads any list.
    // The snapshot ID comes from the pHID attribute of the pHData element itself.
    d.addCallMethod("*/pHData", "setPHSnapShotID", 1);
      d.addCallParam("*/pHData", 0, "pHID");
    // Call rules with zero parameters pass the element's body text, so these setters receive the
    // text of the pH, concentration, calciumConcentration and acquisitionTime children.
    d.addCallMethod("*/pHData/pH", "setPH", 0);
    d.addCallMethod("*/pHData/concentration", "setConcentration", 0);
    d.addCallMethod("*/pHData/calciumConcentration", "setCalciumConcentration", 0);
    d.addCallMethod("*/pHData/acquisitionTime", "setAcquisitionTime", 0);
    
      //<cluster> -- inside pHData
      d.addObjectCreate("*/pHData/cluster", ClusterData2.class.getName());
      // Each cluster is appended when its element ends, which is after its own split and peak
      // children were appended; buildSnapShot relies on this to attach buffered splits and peaks
      // to the cluster that follows them.
      d.addSetRoot("*/pHData/cluster", "add", Object.class.getName());
      d.addCallMethod("*/pHData/cluster", "setClusterID", 1);
        d.addCallParam("*/pHData/cluster", 0, "clusterID");
      d.addCallMethod("*/pHData/cluster/clusterCenterPPM", "setCenterPPM", 0);
      d.addCallMethod("*/pHData/cluster/heightAsPercentageOfDSS", "setHeightSi", 0);
      d.addCallMethod("*/pHData/cluster/widthAsPercentageOfDSS", "setWidthSw", 0);
      // setTransformWindowPPM gets two attribute values: maxValuePpm as the first argument (index
      // 0) and minValuePpm as the second (index 1).
      d.addCallMethod("*/pHData/cluster/transformWindow", "setTransformWindowPPM", 2); 
        d.addCallParam("*/pHData/cluster/transformWindow", 1, "minValuePpm");
        d.addCallParam("*/pHData/cluster/transformWindow", 0, "maxValuePpm");
      d.addCallMethod("*/pHData/cluster/exchange", "setExchangeFactor", 0);
      d.addCallMethod("*/pHData/cluster/afactor", "setAFactor", 0);
      d.addCallMethod("*/pHData/cluster/t2", "setT2", 0);
      
        //<split> -- should be inside cluster;
        d.addObjectCreate("*/pHData/cluster/clusterSplitting/split", SpinCluster.CouplingValues.class.getName());
        // Splits go to the root as separate CouplingValues objects, not into their cluster; their
        // link to a cluster is recovered only from list order.
        d.addSetRoot("*/pHData/cluster/clusterSplitting/split", "add", Object.class.getName()); 
        d.addCallMethod("*/pHData/cluster/clusterSplitting/split/jcoupling", "setJCouplingHz", 0);
        // The level attribute becomes the split's level index; buildSnapShot ignores any split
        // whose index is 0.
        d.addCallMethod("*/pHData/cluster/clusterSplitting/split", "setJLevelIndex", 1);
          d.addCallParam("*/pHData/cluster/clusterSplitting/split", 0, "level");
      
        //<peak>
        d.addObjectCreate("*/pHData/cluster/peak", PeakData2.class.getName());
        // Peaks also go to the root list, keyed only by their jindexID attribute, which
        // buildSnapShot matches against the peaks of the next cluster.
        d.addSetRoot("*/pHData/cluster/peak", "add", Object.class.getName());
        d.addCallMethod("*/pHData/cluster/peak", "setJIndexID", 1);
          d.addCallParam("*/pHData/cluster/peak", 0, "jindexID");
        d.addCallMethod("*/pHData/cluster/peak/centerOffsetHz", "setCenterOffsetHz", 0);
        d.addCallMethod("*/pHData/cluster/peak/heightOffsetAsPercentageOfDSS", "setHeightOffsetSi", 0);
        d.addCallMethod("*/pHData/cluster/peak/widthOffsetAsPercentageOfDSS", "setWidthOffsetSw", 0);
      
      //<clusterLink>
      d.addObjectCreate("*/pHData/clusterLink", ClusterLink.class.getName());
      // Links name clusters by ID, so in the list they must come after both clusters they refer
      // to; otherwise buildSnapShot drops the link.
      d.addSetRoot("*/pHData/clusterLink", "add", Object.class.getName());
      d.addCallMethod("*/pHData/clusterLink", "setCluster1ID", 1);
        d.addCallParam("*/pHData/clusterLink", 0, "cluster1ID");
      d.addCallMethod("*/pHData/clusterLink", "setCluster2ID", 1);
        d.addCallParam("*/pHData/clusterLink", 0, "cluster2ID");
      d.addCallMethod("*/pHData/clusterLink", "setJLevel1Index", 1);
        d.addCallParam("*/pHData/clusterLink", 0, "level1");
      d.addCallMethod("*/pHData/clusterLink", "setJLevel2Index", 1);
        d.addCallParam("*/pHData/clusterLink", 0, "level2");
  }

  
  
  /**
   * Builds a new {@link PHSnapShot} from the digester elements. 
   * 
   * A template is required. 
   * 
   * @param elements <code>List<Object></code> of {@link PHSnapShotData} and other elements
   * @param profile The parent profile
   * @return result
   */
  public static PHSnapShot buildSnapShot(final List<Object> elements, final Profile profile) {
    // Missing input throws, whereas a malformed list (wrong first element, a second pHData, a
    // template mismatch) yields null instead.
    if ((profile == null) || (elements == null) || elements.isEmpty()) {
      throw new IllegalArgumentException();
    }
    // Splits and peaks seen since the last cluster; the next cluster consumes and clears them, and
    // anything left after the final cluster is dropped.
    List<SpinCluster.CouplingValues> latestCouplings = Lists.newArrayList();
    List<PeakData2> latestPeakData = Lists.newArrayList();
    
    Object o = elements.get(0);
    PHSnapShotData data = null;
    PHSnapShot slice = null;
    boolean valid=true;
    
    if (o instanceof PHSnapShotData) {
      data = (PHSnapShotData) o;
      slice = profile.createPhSlice();
      slice.setSnapShotId(data.getPHSnapShotID());
      
      PH pHMarker = new PH(data.getPH());
      slice.setPh(pHMarker);
      
      slice.setConcentration(data.getConcentration());
      slice.setCalciumConcentration(data.getCalciumConcentration());
      slice.setAcquisitionTime(data.getAcquisitionTime());
      
      slice.clearPeaks();
      SpinCluster sc;
      // Index 0 held the pHData; every later element is dispatched by its runtime type.
      for (int i=1; i < elements.size(); i++) {
        o = elements.get(i);
        if (o instanceof PHSnapShotData) {
          Log.log("Two pHSnapShots?");
          // A second pHData ends the build at once with null, skipping the template check.
          return null;
        }
        if (o instanceof ClusterData2) {
          // IMPORTANT: Create peak before adding couplings, so they can be found.
          sc = (SpinCluster) slice.createPeak(); // id: set below.
          ClusterData2 cd = (ClusterData2) o;
          sc.setClusterID(cd.getClusterID());
          sc.setCenter(cd.getCenterPPM(), Unit.PPM);
          sc.setHeight(cd.getHeightSi());
          sc.setWidth(cd.getWidthSw());
          sc.setTransformWindow(cd.getTransformWindowPPM());
          sc.setExchangeFactor(cd.getExchangeFactor());
          sc.setAFactor(cd.getAFactor());
          sc.setT2(cd.getT2());
          
          SpinCluster.CouplingValues s;
          // Each buffered split becomes a level on the new cluster, passed with -1 as the second
          // argument and its J coupling in Hz.
          for (Iterator<SpinCluster.CouplingValues> it = latestCouplings.iterator(); it.hasNext(); ) {
            s = it.next();
            if (s.getJLevelIndex() != 0) { // level 0 is automatic
              sc.addLevel(s.getJLevelIndex(), -1, s.getJCouplingHz(), Unit.HZ);
            }
          }
          // Clearing here keeps one cluster's splits from being applied to the next cluster.
          latestCouplings.clear();
          
          // Offsets are applied only after the levels were added, so the lookup by jindexID sees
          // the cluster with all its levels; an unknown ID is logged and that peak's offsets are
          // skipped.
          for (Iterator<PeakData2> it = latestPeakData.iterator(); it.hasNext(); ) {
            PeakData2 pd = it.next();
            PeakSnapShot p = sc.getPeak(pd.getJIndexID());
            if (p == null) {
              Log.log("Could not find peak for "+pd.getJIndexID());
              continue;
            }
            p.setCenterOffset(pd.getCenterOffsetHz(), Unit.HZ);
            p.setHeightOffset(pd.getHeightOffsetSi());
            p.setWidthOffset(pd.getWidthOffsetSw());
          }
          latestPeakData.clear();
          
          // The cluster joins the slice only after its levels and offsets are set; later links can
          // then find it with findPeak.
          slice.addPeak(sc);
        } else if (o instanceof SpinCluster.CouplingValues) {
          latestCouplings.add((SpinCluster.CouplingValues) o);
        } else if (o instanceof PeakData2) {
          latestPeakData.add((PeakData2) o);
        } else if (o instanceof ClusterLink) {
          ClusterLink cl = (ClusterLink) o;
          
          SpectrumSlice cl_cluster1 = slice.findPeak(cl.getCluster1ID());
          SpectrumSlice cl_cluster2 = slice.findPeak(cl.getCluster2ID());
          // If either cluster ID is unknown, the link is logged and skipped.
          if ((cl_cluster1 == null) || (cl_cluster2 == null)) {
            Log.log("No cluster found for link C" + cl.getCluster1ID() + "->C" + cl.getCluster2ID());
            continue;
          }
          // The link joins the coupling entries found at the two stated level indices of the two
          // clusters.
          Coupling cl_c1 = cl_cluster1.getEntry(cl.getJLevel1Index());
          Coupling cl_c2 = cl_cluster2.getEntry(cl.getJLevel2Index());
          if (slice != null) {
            slice.addCoupling(cl_c1, cl_c2);
          }
        } else {
          Log.log("Unrecognized type");
        }
      }
      
      // Every snapshot is validated against the profile's template; without a template the result
      // is null even when parsing succeeded.
      TemplatePHSnapShot template = profile.getTemplate();
      if (template == null) {
        Log.log("The album does not have a template yet.");
        slice = null;
      }
      else {
        // The slice must have as many links as the template, and for each
        // template link the slice must have the cluster, the coupling and a
        // link to the same cluster and index as the template.
        
        Map<Coupling, Coupling> templateMap = template.getLinkMap();
        Map<Coupling, Coupling> sliceMap = slice.getLinkMap();
        // Link counts must match first; a mismatch clears valid, so the per-link loop below never
        // runs.
        if (templateMap.size() != sliceMap.size()) {
          Log.log("J-coupling links do not match with template at pH "+slice.getPH()); 
          slice = null;
          valid = false;
        }
       
        
        Iterator<Coupling> ti = templateMap.keySet().iterator();
        Coupling c1, c2,tc1;
        SpectrumSlice temp;
        int c1ID, c1Index, c2ID, c2Index;
        // For each template link from C1 at level J1 to C2 at level J2, the loop finds the slice's
        // cluster with the same ID, its entry at the same level and the slice's link from that
        // entry, then compares the target cluster and level. Example: template C1J1->C2J1 against
        // slice C1J1->C2J2 has map sizes 1 and 1 and passes the first three checks, but fails on
        // level 2 != 1, so null is returned. The loop stops at the first failure.
        while (ti.hasNext() && valid) {
          tc1 = ti.next();
          c1 = tc1;
          c1ID = c1.getCluster().getClusterID();
          c1Index = c1.getLevelIndex();
          c2 = template.getCoupling(tc1);
          c2ID = c2.getCluster().getClusterID();
          c2Index = c2.getLevelIndex();
          temp = slice.findPeak(c1ID);
          if (temp == null) {
            Log.log("No cluster " + c1ID + " in template");
            valid = false;
          }
          if (valid) {
            // c1 is swapped from the template's coupling to the slice's own entry, because the
            // lookup that follows is made in the slice.
            c1 = temp.getEntry(c1Index);
            if (c1 == null) {
              Log.log("No C" + c1ID + "J" + c1Index + " in template");
              valid = false;
            }
          }
          if (valid) {
            c2 = slice.getCoupling(c1);
            if (c2 == null) {
              Log.log("No link found for C" + c1ID + "J" + c1Index);
              valid = false;
            }
          }
          if (valid) {
            if ((c2ID != c2.getCluster().getClusterID()) || (c2Index != c2.getLevelIndex())) {
              Log.log("Link C" + c1ID + "J" + c1Index
                  + "->C" + c2.getCluster().getClusterID() + "J" + c2.getLevelIndex()
                  + " does not match template C" + c2ID + "J" + c2Index);
              valid = false;
            }
          }
        }
        // Any failed check discards the whole slice rather than returning a partly matching one.
        if (!valid) {
          slice = null;
        }
      }
    } else {
      // The list must start with the PHSnapShotData; otherwise nothing is built.
      Log.log("(PHSnapShot 2) Data was not first. Got "+o.getClass().getName()+" instead");
      slice = null;
    }
    return slice;
  }
}
