/*
 * Declares the digester rules for the V2 compound XML format and writes BaseCompound objects in
 * it. Unlike V1, this format has no cluster or peak elements: only a numClusters count and the
 * scalar fields. One CompoundV2Builder is created per <compound> element and added to the object
 * beneath it when the element closes.
 */
package bratenia.ccma.io.compound.rules;

import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.core.compound.model.ref.CompoundReference;
import bratenia.ccma.io.compound.CompoundV2Builder;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.range.Range;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public final class CompoundV2RuleSet extends RuleSetBase
{
   private static final String NAMESPACE_URI = "bratenia:oddjob:compoundlet:2";

   @Override
   public void addRuleInstances(final Digester digester_)
   {
      digester_.addObjectCreate(
            "compound"
            , CompoundV2Builder.class.getName());

      digester_.addCallMethod(
            "compound/name"
            , "setDisplayName"
            , 0);

      digester_.addCallMethod(
            "compound/fitStyle"
            , "setFitStyle"
            , 0);

      // Only the cluster count is read; V2 carries no per-cluster data.
      digester_.addCallMethod(
            "compound/numClusters"
            , "setNumClusters"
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

      // Fires at </compound>, after all the setters above have run on the builder.
      digester_.addSetNext(
            "compound"
            , "add"
            , CompoundV2Builder.class.getName());
   }

   public static void write(
         final XmlWriter xout_
         , final BaseCompound compound_)
   {
      // Null arguments are rejected with IllegalArgumentException here, where the V1 writer uses
      // Preconditions and so throws NullPointerException.
      if (xout_ == null || compound_ == null)
      {
         throw new IllegalArgumentException("received null params!");
      }

      // Only one attribute is stored before the map is cleared, so the lack of ordering in this
      // HashMap has no effect on the output.
      final Map<String, String> attr = Maps.newHashMap();

      attr.put("xmlns", NAMESPACE_URI);

      xout_.startElement("compound", attr);

      attr.clear();

      // The UUID and last-save date are taken from the compound's reference rather than from the
      // compound itself.
      final CompoundReference reference = compound_.getCompound();

      // extract the pH range from the pH property
      final Range phRange = compound_.getPhRange();

      xout_.writeElement("name", attr, compound_.getName());
      // numClusters is written second, after name, but reading does not depend on element order
      // since each element maps to its own setter.
      xout_.writeElement("numClusters", attr, "" + compound_.getNumClusters());
      xout_.writeElement("author", attr, compound_.getAuthor());
      xout_.writeElement("uuid", attr, reference.getUuid().toString());
      xout_.writeElement("fitStyle", attr, "" + compound_.getFitStyle());
      xout_.writeElement("lastSaveDateMs", attr, Long.toString(reference.getLastSaveDateMs()));
      xout_.writeElement("magnetFreqMHz", attr, Double.toString(compound_.getMagnetFrequencyMHz()));
      xout_.writeElement("pulseSequence", attr, compound_.getPulseSequence());
      xout_.writeElement("optimalPHLow", attr, Double.toString(phRange.getLow().doubleValue()));
      xout_.writeElement("optimalPHHigh", attr, Double.toString(phRange.getHigh().doubleValue()));
      xout_.writeElement("comment", attr, compound_.getComment());
      xout_.writeElement("compoundID", attr, Long.toString(compound_.getCcid()));

      xout_.endElement("compound");
   }

   @Override
   public String getNamespaceURI()
   {
      return NAMESPACE_URI;
   }
}
