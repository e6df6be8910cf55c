/*
 * Reads and writes single compound XML documents. parse offers three rule sets (V1, legacy and V2)
 * to the inherited parse and accepts the result only when exactly one builder was collected. write
 * picks the V1 or V2 writer from the runtime type of the compound. convert and the Object overload
 * of write adapt these to the generic ParsingAgent interface.
 */
package bratenia.ccma.io.compound;

import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.Compound2;
import bratenia.ccma.core.io.compound.xml.rules.CompoundLegacyRuleSet;
import bratenia.ccma.io.compound.rules.CompoundV1RuleSet;
import bratenia.ccma.io.compound.rules.CompoundV2RuleSet;
import bratenia.utils.export.ParsingAgent;
import bratenia.utils.export.XmlWriter;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.digester3.RuleSet;

public final class CompoundDetailsFormat extends ParsingAgent
{
   public Compound2 parse(final Object src_)
   {
      if (src_ == null)
      {
         throw new IllegalArgumentException();
      }

      // rule sets for every supported compound file format
      final RuleSet[] rules = { 
            new CompoundV1RuleSet(),
            new CompoundLegacyRuleSet(),
            new CompoundV2RuleSet()};

      final List cs = new LinkedList();

      // Stays null unless parsing succeeds with exactly one collected object, so zero or several
      // compounds in one source both yield null, as does a builder that fails validation.
      Compound2 cb = null;

      final boolean result = parse(src_, cs, rules);

      if (result && cs.size() == 1)
      {
         cb = ((CompoundBuilder)cs.get(0)).getCompoundDetails();
      }

      return cb;
   }

   @SneakyThrows
   public void write(final XmlWriter xout_, final Compound2 compound_)
   {
      Preconditions.checkNotNull(compound_);
      Preconditions.checkNotNull(xout_);

      // Compound is tested before BaseCompound, so an object of both types is written in the V1
      // format.
      if (compound_ instanceof Compound)
      {
         // V1 writer
         CompoundV1RuleSet.write(xout_, (Compound) compound_);
      }
      else if (compound_ instanceof BaseCompound)
      {
         // V2 writer
         CompoundV2RuleSet.write(xout_, (BaseCompound) compound_);
      }
      else
      {
         throw new IOException("Unrecognized subclass of " + Compound2.class.getSimpleName());
      }
   }

   @Override
   public void write(final XmlWriter out, final Object obj_) 
   {
      // A non-Compound2 argument fails here with ClassCastException before any writing starts.
      write(out, (Compound2) obj_);
   }

   @Override
   public Object convert(final Object src_)
   {
      return parse(src_);
   }
}
