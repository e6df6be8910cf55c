/*
 * Reads and writes the pack-details XML document through PackDetailsRuleSet. parse fills a fresh
 * AxisConfig and returns its PackHeader only when both the parse and the config's own isValid
 * check succeed; otherwise it returns null. The Object overloads adapt parse and write to the
 * generic ParsingAgent interface.
 */
package bratenia.ccma.io.packdetails;

import bratenia.ccma.pack.PackHeader;
import bratenia.ccma.io.packdetails.rules.PackDetailsRuleSet;
import bratenia.utils.export.ParsingAgent;
import bratenia.utils.export.XmlWriter;

import com.google.common.base.Preconditions;

public final class PackDetailsFormat extends ParsingAgent
{
   public PackHeader parse(final Object src_)
   {
      Preconditions.checkNotNull(src_);
      final PackDetailsRuleSet rules = new PackDetailsRuleSet();
      // The rule set creates no objects of its own, so this AxisConfig is what collects the name,
      // seal and entries.
      final AxisConfig axis = new AxisConfig();

      PackHeader ph = null;

      final boolean success = parse(src_, axis, rules);
      // A successful parse is not enough; the collected data must also pass AxisConfig.isValid.
      if (success && axis.isValid())
      {
         ph = axis.getDetails();
      }

      return ph;
   }

   public void write(final XmlWriter out, final PackHeader ph)
   {
      if (out == null || ph == null)
      {
         throw new IllegalArgumentException("received null params");
      }

      PackDetailsRuleSet.write(out, ph);
   }

   @Override
   public void write(final XmlWriter out, final Object obj_) 
   {
      // A non-PackHeader argument fails here with ClassCastException.
      write(out, (PackHeader) obj_);
   }

   @Override
   public Object convert(final Object src_) 
   { 
      return parse(src_);
   }
}
