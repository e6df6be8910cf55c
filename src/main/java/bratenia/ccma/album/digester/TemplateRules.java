/*
 * Registers Digester rules that read a templateData element with its clusters, splits, peaks and
 * cluster links into flat parameter objects on the digester root, and converts between such flat
 * lists and a TemplatePHSnapShot. buildTemplate reads the list in the order the rules produce it:
 * the SnapShotParams first, then each cluster's splits and peaks before the cluster itself, with
 * links resolved against clusters already added. flatten emits the same order from an existing
 * template, so its output has the shape buildTemplate expects. Unlike a pH snapshot, a template is
 * built under a fresh Profile and is not checked against anything.
 */
package bratenia.ccma.album.digester;

import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.album.compound.Coupling;
import bratenia.ccma.album.compound.PeakSnapShot;
import bratenia.ccma.album.compound.SpectrumSlice;
import bratenia.ccma.album.compound.TemplateClusterSnapshot;
import bratenia.ccma.album.compound.TemplatePHSnapShot;
import bratenia.ccma.album.compound.Profile;
import bratenia.ccma.album.legacy.ClusterDataImpl;
import bratenia.ccma.album.legacy.ClusterLink;
import bratenia.ccma.album.legacy.CouplingParams;
import bratenia.ccma.album.legacy.CouplingTemplate;
import bratenia.ccma.album.legacy.PeakParamsImpl;
import bratenia.ccma.album.legacy.SnapShotParams;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Rules and objects for reading {@link TemplatePHSnapShot}s from xml via digester
 */
public class TemplateRules extends RuleSetBase {
  /**
   * {@inheritDoc} 
   */
  @Override
  public String getNamespaceURI() {
    // The same URI as PhSnapShotRules, so the templateData and pHData rules are registered under
    // one namespace.
    return "bratenia:oddjob:album:2";
  }

  /**
   * {@inheritDoc} 
   */
  @Override
  public void addRuleInstances(Digester d) {
    //<templateData>
    d.addObjectCreate("*/templateData", SnapShotParams.class.getName());
    // addFirst puts the template parameters in front even though templateData ends after all its
    // children; buildTemplate returns null for a list that starts with anything else.
    d.addSetRoot("*/templateData", "addFirst", Object.class.getName()); // Add at beginning.
    // Unlike pHData, templateData carries no ID attribute; each setter here receives the child
    // element's body text.
    d.addCallMethod("*/templateData/concentration", "setConcentration", 0);
    d.addCallMethod("*/templateData/calciumConcentration", "setCalciumConcentration", 0);
    d.addCallMethod("*/templateData/pH", "setPH", 0);
    d.addCallMethod("*/templateData/acquisitionTime", "setAcquisitionTime", 0);
    
      //<cluster> -- inside templateData
      d.addObjectCreate("*/templateData/cluster", ClusterDataImpl.class.getName());
      // Clusters reach the root when their element ends, after their splits and peaks, which is
      // the order buildTemplate needs.
      d.addSetRoot("*/templateData/cluster", "add", Object.class.getName());
      d.addCallMethod("*/templateData/cluster", "setClusterID", 1);
        d.addCallParam("*/templateData/cluster", 0, "clusterID");
      // Template clusters also read a proton number, which the pH snapshot rules do not.
      d.addCallMethod("*/templateData/cluster/protonNumber", "setProtonNumber", 0);
      d.addCallMethod("*/templateData/cluster/clusterCenterPPM", "setCenterPPM", 0);
      d.addCallMethod("*/templateData/cluster/heightAsPercentageOfDSS", "setHeightSi", 0);
      d.addCallMethod("*/templateData/cluster/widthAsPercentageOfDSS", "setWidthSw", 0);
      // As in the pH snapshot rules, the first argument is maxValuePpm and the second is
      // minValuePpm.
      d.addCallMethod("*/templateData/cluster/transformWindow", "setTransformWindowPPM", 2); 
        d.addCallParam("*/templateData/cluster/transformWindow", 1, "minValuePpm");
        d.addCallParam("*/templateData/cluster/transformWindow", 0, "maxValuePpm");
      d.addCallMethod("*/templateData/cluster/exchange", "setExchangeFactor", 0);
      d.addCallMethod("*/templateData/cluster/afactor", "setAFactor", 0);
      d.addCallMethod("*/templateData/cluster/t2", "setT2", 0);
      
        //<split> -- should be inside cluster.
        d.addObjectCreate("*/templateData/cluster/clusterSplitting/split", CouplingTemplate.class.getName());
        // Template splits carry a splitting factor in addition to the J coupling and level.
        d.addSetRoot("*/templateData/cluster/clusterSplitting/split", "add", Object.class.getName()); 
        d.addCallMethod("*/templateData/cluster/clusterSplitting/split/splittingFactor", "setSplittingFactor", 0);
        d.addCallMethod("*/templateData/cluster/clusterSplitting/split/jcoupling", "setJCouplingHz", 0);
        d.addCallMethod("*/templateData/cluster/clusterSplitting/split", "setJLevelIndex", 1);
          d.addCallParam("*/templateData/cluster/clusterSplitting/split", 0, "level");
      
        //<peak>
        d.addObjectCreate("*/templateData/cluster/peak", PeakParamsImpl.class.getName());
        // Peaks are keyed only by jindexID and are matched to the next cluster's peaks by that ID.
        d.addSetRoot("*/templateData/cluster/peak", "add", Object.class.getName());
        d.addCallMethod("*/templateData/cluster/peak", "setJIndexID", 1);
          d.addCallParam("*/templateData/cluster/peak", 0, "jindexID");
        d.addCallMethod("*/templateData/cluster/peak/centerOffsetHz", "setCenterOffsetHz", 0);
        d.addCallMethod("*/templateData/cluster/peak/heightOffsetAsPercentageOfDSS", "setHeightOffsetSi", 0);
        d.addCallMethod("*/templateData/cluster/peak/widthOffsetAsPercentageOfDSS", "setWidthOffsetSw", 0);
      
      //<clusterLink>
      d.addObjectCreate("*/templateData/clusterLink", ClusterLink.class.getName());
      // Links refer to clusters by ID, so they must follow both clusters in the list to be
      // resolved.
      d.addSetRoot("*/templateData/clusterLink", "add", Object.class.getName());
      d.addCallMethod("*/templateData/clusterLink", "setCluster1ID", 1);
        d.addCallParam("*/templateData/clusterLink", 0, "cluster1ID");
      d.addCallMethod("*/templateData/clusterLink", "setCluster2ID", 1);
        d.addCallParam("*/templateData/clusterLink", 0, "cluster2ID");
      d.addCallMethod("*/templateData/clusterLink", "setJLevel1Index", 1);
        d.addCallParam("*/templateData/clusterLink", 0, "level1");
      d.addCallMethod("*/templateData/clusterLink", "setJLevel2Index", 1);
        d.addCallParam("*/templateData/clusterLink", 0, "level2");
  }

  
  /**
   * Disassembles a template.
   * 
   * @return <code>List<Object></code> of {@link SnapShotParams} and other elements
   */
  public static List flatten(final TemplatePHSnapShot t) {
    // Raw list of mixed element types, in the order buildTemplate consumes.
    List elements = Lists.newArrayList();
    // The template's cluster index is cast to SnapShotParams and placed first, as buildTemplate
    // requires.
    final SnapShotParams data = (SnapShotParams) t.getClusterIndex();
    
    elements.add(data);
    
    Iterator i = t.iterator();
    SpectrumSlice s;
    Iterator i2;
    Coupling c1;
    CouplingParams cp;
    // For each cluster the list gets its couplings, then its peak params, then its cluster data,
    // mirroring the end-of-element order that the digester rules produce.
    while (i.hasNext()) {
      s = (SpectrumSlice) i.next();
      i2 = s.entryIterator();
      while (i2.hasNext()) {
        c1 = (Coupling) i2.next();
        //<split>
        cp = (CouplingParams) c1.getParams();
        // Writes the coupling's level index into its params before adding them, so the level
        // travels with the list; buildTemplate skips any entry whose level is 0.
        cp.setJLevelIndex(c1.getLevelIndex());
        elements.add(cp);
      }
      PeakSnapShot p;
      for (i2 = s.iterator(); i2.hasNext(); ) {
        p = (PeakSnapShot) i2.next();
        elements.add(p.getParams());
      }
      // Cluster data comes after its couplings and peaks, since buildTemplate attaches buffered
      // items to the next cluster it meets.
      elements.add(s.getClusterData()); // The cluster
    }
    
    Coupling from,to;
    Map<Coupling, Coupling> links = t.getLinkMap();
    // Links are emitted only after all clusters, so buildTemplate can resolve both ends; each map
    // entry becomes one ClusterLink holding the cluster IDs and level indices of its two
    // couplings.
    for (Iterator<Coupling> it = links.keySet().iterator(); it.hasNext(); ) {
      from = it.next();
      to = (Coupling) links.get(from);
      ClusterLink cl = new ClusterLink();
      cl.setCluster1ID(from.getCluster().getClusterID());
      cl.setJLevel1Index(from.getLevelIndex());
      cl.setCluster2ID(to.getCluster().getClusterID());
      cl.setJLevel2Index(to.getLevelIndex());
      elements.add(cl);
    }
    
    return elements;
  }
  
  
  /**
   * Builds a new {@link TemplatePHSnapShot} from the digester elements. 
   * @param elements <code>List<Object></code>. The {@link SnapShotParams} MUST be the first element in the list to provide context for the others.
   * @return result
   */
  public static TemplatePHSnapShot buildTemplate(final List<Object> elements) {
    // Missing input throws, while a malformed list yields null.
    if ((elements == null) || elements.isEmpty()) {
      throw new IllegalArgumentException();
    }
    
    List<CouplingTemplate> latestCouplings = Lists.newArrayList();
    List<PeakParamsImpl> latestPeakData = Lists.newArrayList();
    
    Object o = elements.get(0);
    SnapShotParams data = null;
    TemplatePHSnapShot slice = null;
    
    if (o instanceof SnapShotParams) {
      data = (SnapShotParams) o;
      
      // A fresh Profile is created to own the new template; no caller-supplied profile is
      // involved.
      Profile p = new Profile();
      
      slice = new TemplatePHSnapShot(p);
      
      PH pHMarker = new PH(data.getPH());
      slice.setPH(pHMarker);
      
      slice.setConcentration(data.getConcentration());
      slice.setCalciumConcentration(data.getCalciumConcentration());
      slice.setAcquisitionTime(data.getAcquisitionTime());
      
      TemplateClusterSnapshot sc;
      for (int i=1; i < elements.size(); i++) {
        o = elements.get(i);
        // A second SnapShotParams makes the result null and ends the loop, so the method returns
        // null just as PhSnapShotRules does in the same case.
        if (o instanceof SnapShotParams) {
          Log.log("Two pHSnapShots?");
          slice = null;
          break;
        }
        if (o instanceof ClusterDataImpl) {
          // IMPORTANT: Create peak before adding couplings, so they can be found.
          sc = new TemplateClusterSnapshot(slice);
          ClusterDataImpl cd = (ClusterDataImpl) o;
          sc.setClusterID(cd.getClusterID());
          sc.setProtonNumber(cd.getProtonNumber());
          sc.setCenterInUnit(cd.getCenterPPM(), Unit.PPM);
          sc.setHeightSi(cd.getHeightSi());
          sc.setWidthSw(cd.getWidthSw());
          sc.setTransformWindow(cd.getTransformWindowPPM());
          sc.setExchangeFactor(cd.getExchangeFactor());
          sc.setAFactor(cd.getAFactor());
          sc.setT2(cd.getT2());
          
          CouplingTemplate s;
          // Buffered splits other than level 0 become levels inserted with their splitting factor
          // and their J coupling in Hz, with null as the last argument.
          for (Iterator<CouplingTemplate> it = latestCouplings.iterator(); it.hasNext(); ) {
            s = it.next();
            if (s.getJLevelIndex() != 0) { // level 0 is automatic
              sc.insertLevel(s.getJLevelIndex(), s.getSplittingFactor(), s.getJCouplingHz(), Unit.HZ, null);
            }
          }
          // Clearing here keeps one cluster's splits from being applied to the next cluster.
          latestCouplings.clear();
          
          // Load the peak deviation data.
          for (Iterator<PeakParamsImpl> it = latestPeakData.iterator(); it.hasNext(); ) {
            PeakParamsImpl pd = it.next();
            PeakSnapShot p2 = sc.findPeakById(pd.getJIndexID());
            if (p2 == null) {
              Log.log("Could not find template peak for "+pd.getJIndexID());
              continue;
            }
            (p2).setCenterOffset(pd.getCenterOffsetHz(), Unit.HZ);
            (p2).setHeightOffset(pd.getHeightOffsetSi());
            (p2).setWidthOffset(pd.getWidthOffsetSw());
          }
          latestPeakData.clear();
          
          
          // The cluster is added only once it is fully set up; later links then find it through
          // findSpin.
          slice.addSpin(sc);
        } else if (o instanceof CouplingTemplate) {
          latestCouplings.add((CouplingTemplate) o);
        } else if (o instanceof PeakParamsImpl) {
          latestPeakData.add((PeakParamsImpl) o);
        } else if (o instanceof ClusterLink) {
          ClusterLink cl = (ClusterLink) o;
          SpectrumSlice cl_cluster1 = slice.findSpin(cl.getCluster1ID());
          SpectrumSlice cl_cluster2 = slice.findSpin(cl.getCluster2ID());
          // If either cluster ID was never added, the link is logged and skipped.
          if ((cl_cluster1 == null) || (cl_cluster2 == null)) {
            Log.log("No cluster found for link C" + cl.getCluster1ID() + "->C" + cl.getCluster2ID());
            continue;
          }
          // The link joins the coupling entries found at the two stated level indices of the two
          // clusters.
          Coupling cl_c1 = cl_cluster1.getEntry(cl.getJLevel1Index());
          Coupling cl_c2 = cl_cluster2.getEntry(cl.getJLevel2Index());
          slice.addCoupling(cl_c1, cl_c2);
        } else {
          Log.log("Unrecognized type "+o.getClass().getName());
        }
      }
    } else {
      // Without leading SnapShotParams nothing is built and null is returned.
      Log.log("(Template) Data was not first?");
      slice = null;
    }
    return slice;
  }
}
