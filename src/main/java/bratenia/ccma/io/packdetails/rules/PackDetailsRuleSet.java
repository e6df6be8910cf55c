/*
 * Maps pack-details XML onto the collecting object's setName, setSeal and addEntry methods, and
 * writes a PackHeader back in the same layout. Because there is no object-create rule, each call
 * goes to the object at the top of the digester stack. The write side emits the seal only when one
 * is set and the contents element only when there are entries.
 */
package bratenia.ccma.io.packdetails.rules;

import bratenia.ccma.core.compound.model.ref.CompoundReference;
import bratenia.ccma.pack.PackHeader;
import bratenia.utils.export.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public class PackDetailsRuleSet extends RuleSetBase
{
   private static final String NAMESPACE_URI = "bratenia:oddjob:packdetails:1";

   @Override
   public void addRuleInstances(final Digester digester)
   {
      digester.addCallMethod ("packDetails/name", "setName", 0);
      digester.addCallMethod ("packDetails/seal", "setSeal", 0);
      // addEntry fires at </compound> with four arguments gathered from the children and an
      // attribute. Argument order follows the indexes below, not element order: a compound written
      // as packEntry, uuid, lastSaveDateMs still calls addEntry(uuid, lastSaveDateMs, backupName,
      // packEntry).
      digester.addCallMethod ("packDetails/contents/compound", "addEntry", 4);
      digester.addCallParam ("packDetails/contents/compound/uuid", 0);
      digester.addCallParam ("packDetails/contents/compound/lastSaveDateMs", 1);
      // Index 2 reads the backupName attribute of <compound> instead of element text.
      digester.addCallParam ("packDetails/contents/compound", 2, "backupName");
      digester.addCallParam ("packDetails/contents/compound/packEntry", 3);
   }

   public static final void write(final XmlWriter writer, final PackHeader packHeader_)
   {
      if (writer == null || packHeader_ == null)
      {
         throw new IllegalArgumentException("recieved null params!");
      }

      final Map<String, String> attr = Maps.newHashMap();

      attr.put("xmlns", NAMESPACE_URI);
      writer.startElement("packDetails", attr);
      writer.writeElement("name", null, packHeader_.getName());

      // A null seal produces no <seal> element, so the setSeal rule is simply not triggered on
      // read.
      if (packHeader_.getSeal() != null)
      {
         writer.writeElement("seal", null, packHeader_.getSeal().toString());
      }

      final Map<CompoundReference, String> contents = packHeader_.getContents();

      // A null or empty map writes no <contents> element at all, so no addEntry call follows on
      // read.
      if (contents != null && !contents.isEmpty())
      {
         writer.startElement("contents");
         for (final CompoundReference m : contents.keySet())
         {
            // The same map is reused for each entry; clearing it drops the namespace and the
            // previous entry's backupName.
            attr.clear();
            final String pe = contents.get(m);
            // The reference's name is stored as an attribute, which is why the reading rule takes
            // parameter 2 from an attribute.
            attr.put("backupName", m.getName());
            writer.startElement("compound", attr);
            writer.writeElement("packEntry", null, pe);
            writer.writeElement("uuid", null,  m.getUuid().toString());
            writer.writeElement("lastSaveDateMs", null,  m.getLastSaveDateMs() +"");
            writer.endElement("compound");
         }
         writer.endElement("contents");
      }
      writer.endElement("packDetails");
   }

   @Override
   public String getNamespaceURI()
   {
      return NAMESPACE_URI;
   }
}
