/*
 * Keeps a sorted map from compound id to concentration and reports every change to listeners.
 * setConcentration is the single write path. It normalizes the input to either a cleared state or
 * a number from 0 to 5000, stores or removes the entry, and notifies only when the stored value
 * differs from the previous one. replaceWith, setAll and clear all go through it, so listeners see
 * each removal and update one compound at a time. A compound with no entry reads as negative
 * infinity.
 */
package bratenia.ccma.analysis.io;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import bratenia.utils.StringUtils2;

// --------------------------------------------------------------------------------------------
final class Concentrations
{
   // -----------------------------------------------------------------------------------------

   /*

        Class Members

    */

   private final Map concentrations = Maps.newTreeMap();

   /**
    * Receivers of onChange calls; they play no part in equals, hashCode or the copy constructor.
    */
   private final Set listeners = Sets.newHashSet();


   /*

        Constructors

    */
   // -----------------------------------------------------------------------------------------

   /**
    * Default constructor
    */
   public Concentrations()
   {
      // do nothing
   }


   /**
    * Copy Constructor
    * @param other
    */
   public Concentrations(final Concentrations other)
   {
      // Copies the entries directly, bypassing setConcentration, so no listener is notified and
      // the other object's listeners are not carried over.
      if (other != null)
         this.concentrations.putAll((Map<Long, Double>) other.concentrations);
   }


   /*

        Public Methods

    */
   // -----------------------------------------------------------------------------------------

   /**
    * Replace member collection with content of 'other'
    * @param other
    */
   public void replaceWith(Concentrations other)
   {
      if (other == null)
         other = new Concentrations();

      // asMap returns a fresh TreeMap, so removing keys from thisMap's key set below leaves the
      // stored map untouched and leaves only the ids that other lacks.
      Map otherMap = other.asMap();
      Map thisMap = this.asMap();
      Set compoundIds = thisMap.keySet();
      compoundIds.removeAll((Set<Long>) otherMap.keySet());

      // remove old values before overwriting
      Iterator<Long> compound_iter = compoundIds.iterator();
      while (compound_iter.hasNext())
      {
         long compound = compound_iter.next();
         setConcentration(compound, Double.NEGATIVE_INFINITY);
      }

      setAll(otherMap);
   }

   // -----------------------------------------------------------------------------------------

   private void notifyListeners(final long compoundID, double oldValue, double newValue)
   {
      // Listeners are called synchronously in the set's iteration order, after the map already
      // holds the new value.
      Iterator<ConceptrationListener> iter = listeners.iterator();

      while (iter.hasNext())
      {
         ConceptrationListener listener = iter.next();
         listener.onChange(compoundID, oldValue, newValue);
      }
   }


   //------------------------------------------------------------------------------------------

   /**
    * Set concentration for single compound
    * @param compound
    * @param conc invalid values clear the concentration, values above the maximum are clamped
    */
   public void setConcentration(final long compound, double conc)
   {
      // Negative, infinite and NaN inputs all mean clear; conc < 0 already covers negative
      // infinity.
      if (conc == Double.NEGATIVE_INFINITY //
            || conc < 0 //
            || Double.isInfinite(conc) //
            || Double.isNaN(conc))
      {
         // Examples: -5, NaN and positive infinity all end as negative infinity, which the clamp
         // below leaves alone since it is not above 5000.
         conc = Double.NEGATIVE_INFINITY; // clear any current value
      }
      else if (conc < 0.000001)
      {
         // zero out extremely low numbers
         conc = 0;
      }

      // clamp to the maximum
      if (conc > 5000.0)
      {
         // Example: 7000 is stored as 5000, while 0.0000005 was already turned into 0 above.
         conc = 5000.0;
      }

      assert (conc == Double.NEGATIVE_INFINITY //
            || (conc >= 0 && conc <= 5000.0));

      double prev = getConcentration(compound);

      // Negative infinity equals itself, so clearing a compound that has no entry changes nothing
      // and fires no event.
      if (prev != conc)
      {
         // Cleared compounds are removed rather than stored, so every stored value stays within 0
         // to 5000.
         if (conc == Double.NEGATIVE_INFINITY)
            concentrations.remove(Long.valueOf(compound));
         else
            concentrations.put(compound, conc);

         notifyListeners(compound, prev, conc);
      }
   }


   //------------------------------------------------------------------------------------------

   /**
    * Set all concentrations from a map.<br>
    * Will throw IllegalArgumentException if any item in parameter contains null values
    * @param compMap
    */
   public void setAll(final Map compMap)
   {
      if (compMap != null)
      {
         // Entries are applied in the given map's iteration order. A null key or value throws at
         // that point, and the entries already applied stay in place.
         Iterator<Long> iter = compMap.keySet().iterator();
         while (iter.hasNext())
         {
            Long compound = iter.next();
            Double conc = (Double) compMap.get(compound);

            if (compound != null && conc != null)
               setConcentration(compound.longValue(), conc.doubleValue());
            else
               throw new IllegalArgumentException("map contains null values");
         }
      }
   }


   //------------------------------------------------------------------------------------------

   /**
    * Return map of compound ids to concentrations
    * @return new Map (will not be modified by us)
    */
   public Map asMap()
   {
      // A new TreeMap on each call, so the caller may modify it freely.
      return new TreeMap(concentrations);
   }


   //------------------------------------------------------------------------------------------

   /**
    * Return concentration for compound
    * @param compound
    * @return value > Double.NEGATIVE_INFINITY if a non-negative concentration has been set,
    * Double.NEGATIVE_INFINITY if an invalid or no concentration has been set
    */
   public double getConcentration(final long compound)
   {
      double val = Double.NEGATIVE_INFINITY;
      // The long is boxed to Long for the lookup, matching the keys that setConcentration stores.
      Double boxed = (Double) concentrations.get(compound);

      if (boxed != null)
      {
         val = boxed.doubleValue();

         assert (val >= 0);
      }

      return val;
   }


   //------------------------------------------------------------------------------------------

   public void clear()
   {
      // Keys are copied first because setConcentration removes entries, and removing from the map
      // being iterated would break its iterator.
      HashMap clone = new HashMap(concentrations);
      Iterator concIter = clone.keySet().iterator();

      while (concIter.hasNext())
      {
         Long key = ((Long) concIter.next());

         setConcentration(key.longValue(), Double.NEGATIVE_INFINITY);
      }

      assert (isEmpty());
   }


   //------------------------------------------------------------------------------------------

   @Override
   public boolean equals(Object obj)
   {
      boolean equal = false;

      if (obj instanceof Concentrations)
      {
         Concentrations that = (Concentrations) obj;
         // Only the stored values are compared, so two objects with different listeners can be
         // equal.
         equal = this.concentrations.equals(that.concentrations);
      }

      return equal;
   }


   //------------------------------------------------------------------------------------------

   @Override
   public int hashCode()
   {
      return concentrations.hashCode();
   }


   //------------------------------------------------------------------------------------------

   public boolean isEmpty()
   {
      return concentrations.size() == 0;
   }


   //------------------------------------------------------------------------------------------

   @Override
   public String toString()
   {
      return StringUtils2.format("[Concentrations: %d compounds]", concentrations.size());
   }


   /*

        Interfaces & Enums

    */
   //------------------------------------------------------------------------------------------

   public interface ConceptrationListener
   {
      void onChange(final long compoundID, double oldValue, double newValue);
   }

}
