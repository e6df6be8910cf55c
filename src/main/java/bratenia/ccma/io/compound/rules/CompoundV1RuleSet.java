/*
 * Declares the digester rules for the V1 compound XML format and writes compounds back in the same
 * layout. A <compound> element creates a CompoundV1Builder, each child element's text goes to the
 * matching setter, and nested <cluster> and <peak> elements create their own builders. Each nested
 * builder is attached to its parent when its element closes. write emits the same element names
 * the rules read, so a written file can be read back by addRuleInstances.
 */
package bratenia.ccma.io.compound.rules;

import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.io.compound.ClusterBuilder;
import bratenia.ccma.io.compound.CompoundV1Builder;
import bratenia.ccma.io.compound.PeakBuilder;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

//------------------------------------------------------------
// V1 rules for reading and writing compound data 
//------------------------------------------------------------

public final class CompoundV1RuleSet extends RuleSetBase
{
   private static final String NAMESPACE_URI = "bratenia:oddjob:compound:1";

   @Override
   public void addRuleInstances(final Digester digester_)
   {
      // A builder is pushed at each <compound> start tag; the call-method rules below act on
      // whichever object sits on top of the stack at that point.
      digester_.addObjectCreate(
            "compound"
            , CompoundV1Builder.class.getName());

      // A parameter count of 0 passes the element's body text as the single String argument, which
      // is why every builder setter takes a String.
      digester_.addCallMethod(
            "compound/name"
            , "setDisplayName"
            , 0);

      digester_.addCallMethod(
            "compound/author"
            , "setAuthor"
            , 0);

      digester_.addCallMethod(
            "compound/uuid"
            , "setUUID"
            , 0);

      digester_.addCallMethod(
            "compound/fitStyle"
            , "setFitStyle"
            , 0);

      digester_.addCallMethod(
            "compound/lastSaveDateMs"
            , "setLastSaveDateMs"
            , 0);

      digester_.addCallMethod(
            "compound/magnetFreqMHz"
            , "setMagnetFrequencyMHz"
            , 0);

      digester_.addCallMethod(
            "compound/pulseSequence"
            , "setPulseSequence"
            , 0);

      digester_.addCallMethod(
            "compound/optimalPHLow"
            , "setValidPHLow"
            , 0);

      digester_.addCallMethod(
            "compound/optimalPHHigh"
            , "setValidPHHigh"
            , 0);

      digester_.addCallMethod(
            "compound/comment"
            , "setComment"
            , 0);

      digester_.addCallMethod(
            "compound/compoundID"
            , "setCCID"
            , 0);

      digester_.addCallMethod(
            "compound/calibrationConcMM"
            , "setCalibrationConcMM"
            , 0);

      digester_.addObjectCreate(
            "compound/cluster"
            , ClusterBuilder.class.getName());

      digester_.addCallMethod(
            "compound/cluster/lowerTransformBoundPpm"
            , "setLowerTransformBoundPpm"
            , 0);

      digester_.addCallMethod(
            "compound/cluster/upperTransformBoundPpm"
            , "setUpperTransformBoundPpm"
            , 0);

      digester_.addObjectCreate(
            "compound/cluster/peak"
            , PeakBuilder.class.getName());

      digester_.addCallMethod(
            "compound/cluster/peak/centerPpm"
            , "setCenterPpm"
            , 0);

      digester_.addCallMethod(
            "compound/cluster/peak/amplitudeSi"
            , "setAmplitudeSi"
            , 0);

      digester_.addCallMethod(
            "compound/cluster/peak/widthSw"
            , "setWidthSw"
            , 0);

      // Set-next rules fire at element end, so a peak joins its cluster at </peak>, a cluster
      // joins the compound at </cluster>, and the compound is added to the object beneath it at
      // </compound>.
      digester_.addSetNext(
            "compound/cluster/peak"
            , "addPeak"
            , PeakBuilder.class.getName());
      
      digester_.addSetNext(
            "compound/cluster"
            , "addCluster"
            , ClusterBuilder.class.getName());
      
      digester_.addSetNext(
            "compound"
            , "add"
            , CompoundV1Builder.class.getName());
   }

   public static void write(
         final XmlWriter xout_
         , final Compound compound_)
   {
      Preconditions.checkNotNull(xout_);
      Preconditions.checkNotNull(compound_);

      final Map<String, String> attr = Maps.newLinkedHashMap();

      // Only the root carries the namespace; the map is cleared afterwards so child elements are
      // written with no attributes.
      attr.put("xmlns", NAMESPACE_URI);
      xout_.startElement("compound", attr);

      attr.clear();

      xout_.writeElement("name", null, compound_.getName());
      xout_.writeElement("author", null, compound_.getAuthor());
      xout_.writeElement("uuid", attr, compound_.getUuid().toString());
      // String concatenation writes "null" for a null fit style; reading it back goes through
      // AnalysisMethod.fromString.
      xout_.writeElement("fitStyle", attr, "" + compound_.getFitStyle());
      xout_.writeElement("lastSaveDateMs", attr, Long.toString(compound_.getLastSaveDateMs()));
      xout_.writeElement("magnetFreqMHz", attr, Double.toString(compound_.getMagnetFrequencyMHz()));
      xout_.writeElement("pulseSequence", attr, compound_.getPulseSequence());

      // extract the pH range from the pH property
      final Range phRange = compound_.getPhRange();

      // The pH range is split into the optimalPHLow and optimalPHHigh elements that the V1 rules
      // map to setValidPHLow and setValidPHHigh.
      xout_.writeElement("optimalPHLow", attr, Double.toString(phRange.getLow().doubleValue()));
      xout_.writeElement("optimalPHHigh", attr, Double.toString(phRange.getHigh().doubleValue()));
      xout_.writeElement("comment", attr, compound_.getComment());
      xout_.writeElement("compoundID", attr, Long.toString(compound_.getCcid()));
      xout_.writeElement("calibrationConcMM", attr, compound_.getCalibrationConcMM().getValueString());

      final int numClusters = compound_.getClusterCount();
      // Clusters are written in index order from 0, each with its bounds followed by its peaks.
      for (int cluster = 0; cluster < numClusters; ++cluster)
      {
         xout_.startElement("cluster", attr);

         xout_.writeElement("lowerTransformBoundPpm", attr, compound_.getLowerBound(cluster).getValueString());
         xout_.writeElement("upperTransformBoundPpm", attr, compound_.getUpperBound(cluster).getValueString());

         // The cast assumes every V1 Compound is also a ClusteredCompound; other objects fail here
         // with ClassCastException.
         final int numPeaks = ((ClusteredCompound) compound_).getPeakCount(cluster);
         for (int peak = 0; peak < numPeaks; ++peak)
         {
            xout_.startElement("peak", attr);

            // centerPpm is written from getValueExpression and widthSw from getWeightExpression,
            // matching setCenterPpm and setWidthSw on the read side.
            xout_.writeElement("centerPpm", attr, ((ClusteredCompound) compound_).getValueExpression(cluster, peak).getValueString());
            xout_.writeElement("amplitudeSi", attr, compound_.getAmplitude(cluster, peak).getValueString());
            xout_.writeElement("widthSw", attr, ((ClusteredCompound) compound_).getWeightExpression(cluster, peak).getValueString());

            xout_.endElement("peak");
         }

         xout_.endElement("cluster");
      }

      xout_.endElement("compound");
   }

   @Override
   public String getNamespaceURI()
   {
      return NAMESPACE_URI;
   }
}
