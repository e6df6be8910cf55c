/*
 * Reads a list of updates into a set of UpdateInfo objects; writing is not supported. The rule set
 * collects UpdateListEntry objects, then each is converted to its UpdateInfo and de-duplicated by
 * id. A single entry without an update, or a repeated id, discards the whole list and returns
 * null. A failed parse instead returns an empty set.
 */
package bratenia.ccma.io.updates;

import bratenia.ccma.application.updater.UpdateInfo;
import bratenia.ccma.core.io.updates.xml.rules.UpdateListRuleSet;
import bratenia.utils.export.ParsingAgent;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

public final class UpdateListFormat extends ParsingAgent
{
   public Set parse(final Object src_)
   {
      Preconditions.checkNotNull(src_);

      // Returned empty when the underlying parse reports failure, so callers get an empty set for
      // that case and null only for bad entries.
      final Set updates = Sets.newHashSet();
      final Set ules = Sets.newHashSet();
      final UpdateListRuleSet rules = new UpdateListRuleSet();
      if (parse(src_, ules, rules))
      {
         // Tracks ids seen so far; a HashSet of UpdateInfo alone would not reject two updates that
         // share an id but differ otherwise.
         final Set ids = Sets.newHashSet();
         for (final Object o : ules)
         {
            final UpdateListEntry ule = (UpdateListEntry) o;

            final UpdateInfo ui = ule.getUpdate();
            if (ui != null)
            {
               final Object id = ui.getId();
               if (!ids.contains(id))
               {
                  ids.add(id);
                  updates.add(ui);
               }
               else
               {
                  Log.log("encountered duplicate update id while parsing!");
                  // Any duplicate rejects the whole list, so the unspecified HashSet iteration
                  // order cannot change the outcome.
                  return null;
               }
            }
            else
            {
               // One entry with no UpdateInfo also rejects the whole list, without logging.
               return null;
            }
         }
      }
      return updates;
   }

   public void write(final XmlWriter out, final Set updates)
   {
      // Every call throws, including through the Object overload below.
      throw new UnsupportedOperationException("this file format is read only!");
   }

   @Override
   public void write(final XmlWriter out, final Object obj_) 
   {
      write(out, (Set)obj_);
   }

   @Override
   public Object convert(final Object src_) 
   { 
      return parse(src_);
   }
}
