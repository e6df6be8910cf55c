/*
 * Collects the effect parameters read from a file and turns them into an EffectHistory. Setter
 * methods store pending values in one small builder per effect kind. The matching add method
 * builds the effect, appends it to the effects list and resets that builder, so parameters must be
 * set before their add call. Baseline points come from pairs of x and y values, and disabled dc or
 * rd effects are dropped rather than added. buildHistory then either keeps the parsed order or, by
 * default, rebuilds a fixed legacy order with at most one effect of each kind.
 */
package bratenia.ccma.analysis.io;

import com.google.common.collect.Lists;

import java.util.List;

import javafx.geometry.Point2D;

import org.xml.sax.SAXParseException;

import bratenia.ccma.conversion.ConversionSettings.BaselineSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.effect.BaselineCorrection;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.effect.LineBroadening;
import bratenia.ccma.effect.Phasing;
import bratenia.ccma.effect.RegionDeletion;
import bratenia.ccma.effect.ReverseSpectrum;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;

// --------------------------------------------------------------------------------------------
final class EffectHistoryBuilder
{
  /*
        Member Classes
    */
   // -----------------------------------------------------------------------------------------
   private static class BcEffectBuilder
   {
      /**
       * Pending coordinate; non-null only while it waits for its partner value.
       */
      private Double x = null;

      private Double y = null;

      private List points = Lists.newLinkedList();


      /**
       * Example: x=1 then y=2 adds point (1, 2). y may also come first, but two x values without a
       * y between them throw.
       */
      void setX(final double val) throws SAXParseException
      {
         if (this.x != null)
         {
            throw new SAXParseException("bc x and y out of order", null);
         }

         this.x = val;
         addPoint();
      }


      void setY(final double val) throws SAXParseException
      {
         if (this.y != null)
         {
            throw new SAXParseException("bc x and y out of order", null);
         }

         this.y = val;
         addPoint();
      }


      private void addPoint()
      {
         if (this.x != null && this.y != null)
         {
            // Both halves are cleared after each point so the next pair starts fresh.
            points.add(new Point2D(x.doubleValue(), y.doubleValue()));
            x = null;
            y = null;
         }
      }


      BaselineCorrection build() throws SAXParseException
      {
         int points_size = points.size();
         if (points_size == 0)
         {
            throw new SAXParseException("empty bc effect", null);
         }

         // Example: two points give a LINEAR baseline and three or more a CMX_SPLINE one; zero
         // points already threw above.
         BaselineType type = (points_size > 2) ? BaselineType.CMX_SPLINE : //
               BaselineType.LINEAR;

         BaselineSettings params = new BaselineSettings(type);
         return new BaselineCorrection(params, (Point2D[]) points //
               .toArray(new Point2D[0]));
      }


      void reset()
      {
         x = null;
         y = null;
         points.clear();
      }
   }


   // -----------------------------------------------------------------------------------------
   private static class DcEffectBuilder
   {
      private Double paramA = null;

      private Double paramB = null;

      private Double paramC = null;

      private Double paramD = null;

      /**
       * Defaults to true and returns to true on reset, so a disabled flag affects only the next dc
       * effect.
       */
      private boolean enabled = true;


      BaselineCorrection build() throws SAXParseException
      {
         // All four parameters are required even when the effect is disabled; a disabled effect
         // builds to null, which addDcEffect skips.
         if (paramA != null && paramC != null && paramB != null && paramD != null)
         {
            return (enabled) ? new BaselineCorrection(paramA.doubleValue(), paramB.doubleValue(),
                  paramC.doubleValue(), paramD.doubleValue()) : null;
         }
         else
         {
            throw new SAXParseException("missing dc params", null);
         }
      }


      void reset()
      {
         paramA = null;
         paramB = null;
         paramC = null;
         paramD = null;
         enabled = true;
      }

   }


   // -----------------------------------------------------------------------------------------
   private static class PhasingEffectBuilder
   {
      private Double paramA = null;

      private Double paramB = null;


      Phasing build() throws SAXParseException
      {
         if (paramB != null && paramA != null)
         {
            return new Phasing(paramA.doubleValue(), paramB.doubleValue());
         }
         else
         {
            throw new SAXParseException("empty phasing effect", null);
         }
      }


      void reset()
      {
         paramA = null;
         paramB = null;
      }
   }


   // -----------------------------------------------------------------------------------------
   private static class RdEffectBuilder
   {
      private Double paramA = null;

      private Double paramB = null;

      private Double paramC = null;

      private Double paramD = null;

      private Double paramE = null;

      private Boolean flag = null;

      private boolean enabled = true;


      /**
       * Follows the same rules as the dc builder: every parameter plus the flag must be present,
       * and a disabled effect yields null.
       */
      ShimCorrection build() throws SAXParseException
      {
         if (paramA != null && paramB != null && //
               paramC != null && paramD != null && //
               paramE != null && flag != null)
         {
            // Parameters are passed to ShimCorrection in the order A, D, C, B, then the flag and
            // E, followed by two fixed trailing arguments.
            return (enabled) ? new ShimCorrection(paramA.doubleValue(), paramD.doubleValue(), //
                  paramC.doubleValue(), paramB.doubleValue(), //
                  flag.booleanValue(), paramE.doubleValue(), //
                  0.024493863421798, 1) : null;
         }
         else
         {
            throw new SAXParseException("missing rd params", null);
         }
      }

      void reset()
      {
         paramA = null;
         paramB = null;
         paramC = null;
         paramD = null;
         paramE = null;
         flag = null;
         enabled = true;
      }
   }


   // -----------------------------------------------------------------------------------------
   private static class ExpFidwEffectBuilder
   {
      private Double value = null;


      LineBroadening build(final double rate) throws SAXParseException
      {
         // A rate of 2.0 or less is rejected with IllegalArgumentException, which is unchecked,
         // unlike the SAXParseException used for the other failures.
         if (rate <= 2.0)
         {
            throw new IllegalArgumentException();
         }

         if (value == null)
         {
            throw new SAXParseException("empty exp fidw effect", null);
         }

         return new LineBroadening(value, rate);
      }


      void reset()
      {
         value = null;
      }
   }


   // -----------------------------------------------------------------------------------------
   private static class WaterDeletionEffectBuilder
   {
      private Double rangeStart = null;

      private Double rangeEnd = null;


      RegionDeletion build() throws SAXParseException
      {
         if (rangeStart != null && rangeEnd != null)
         {
            // setWaterDeletionA supplies the start of this range and setWaterDeletionB the end.
            return new RegionDeletion(new Range(rangeStart, rangeEnd));
         }
         else
         {
            throw new SAXParseException("empty water deletion effect", null);
         }
      }


      void reset()
      {
         rangeStart = null;
         rangeEnd = null;
      }

   }


   // *******************************************************************************************
   /*
        Member Variables
    */
   // -----------------------------------------------------------------------------------------
   private List effects = Lists.newLinkedList();

   private final BcEffectBuilder bcBuilder = new BcEffectBuilder();

   private final DcEffectBuilder dcBuilder = new DcEffectBuilder();

   private final PhasingEffectBuilder phasingBuilder = new PhasingEffectBuilder();

   private final RdEffectBuilder rdBuilder = new RdEffectBuilder();

   private final ExpFidwEffectBuilder expBuilder = new ExpFidwEffectBuilder();

   private final WaterDeletionEffectBuilder waterBuilder = new WaterDeletionEffectBuilder();

   /**
    * False selects the legacy order in buildHistory; reset leaves this flag unchanged.
    */
   private boolean fixedOrder = false;


   /*
        Member Methods
    */
   // -----------------------------------------------------------------------------------------

   void reset()
   {
      // Clears the collected effects and every builder's pending parameters, but not fixedOrder.
      effects.clear();

      bcBuilder.reset();
      dcBuilder.reset();
      phasingBuilder.reset();
      rdBuilder.reset();
      expBuilder.reset();
      waterBuilder.reset();
   }


   void setFixedOrder(final boolean flag)
   {
      this.fixedOrder = flag;
   }


   void setExpFidw(final double value)
   {
      this.expBuilder.value = value;
   }


   void addExpFidwEffect(final double rate) throws SAXParseException
   {
      // If build throws, the reset below is skipped and the pending value stays for a later call;
      // the other add methods behave the same way.
      effects.add(this.expBuilder.build(rate));
      this.expBuilder.reset();
   }


   void setDcEnabled(final boolean flag)
   {
      this.dcBuilder.enabled = flag;
   }


   void addWaterDeletionEffect() throws SAXParseException
   {
      effects.add(waterBuilder.build());
      waterBuilder.reset();
   }


   void setRdFlag(final boolean flag)
   {
      this.rdBuilder.flag = flag;
   }


   void setPhasingA(final double value)
   {
      this.phasingBuilder.paramA = value;
   }


   void addDcEffect() throws SAXParseException
   {
      BaselineCorrection dc = this.dcBuilder.build();
      // A disabled dc effect builds to null and is left out of the list.
      if (dc != null)
      {
         effects.add(dc);
      }
      dcBuilder.reset();
   }


   void setRdEnabled(final boolean flag)
   {
      this.rdBuilder.enabled = flag;
   }


   void setPhasingB(final double value)
   {
      this.phasingBuilder.paramB = value;
   }


   void addPhasingEffect() throws SAXParseException
   {
      effects.add(phasingBuilder.build());
      phasingBuilder.reset();
   }


   void setWaterDeletionA(final double value)
   {
      this.waterBuilder.rangeStart = value;
   }


   void addBcEffect() throws SAXParseException
   {
      BaselineCorrection bc = this.bcBuilder.build();
      effects.add(bc);
      bcBuilder.reset();
   }


   void setWaterDeletionB(final double value)
   {
      this.waterBuilder.rangeEnd = value;
   }


   void addRdEffect() throws SAXParseException
   {
      ShimCorrection rd = this.rdBuilder.build();
      // A disabled rd effect builds to null and is left out of the list.
      if (rd != null)
      {
         effects.add(rd);
      }

      rdBuilder.reset();
   }


   void addNoOpEffect()
   {
      // Added without any pending parameters.
      effects.add(new ReverseSpectrum());
   }


   void setDcA(final double value)
   {
      this.dcBuilder.paramA = value;
   }


   void setDcB(final double value)
   {
      this.dcBuilder.paramB = value;
   }


   void setDcC(final double value)
   {
      this.dcBuilder.paramC = value;
   }


   void setDcD(final double value)
   {
      this.dcBuilder.paramD = value;
   }

   // -----------------------------------------------------------------------------------------

   EffectHistory buildHistory()
   {
      EffectHistory history = null;

      if (fixedOrder)
         history = buildOrdered();
      else
      {
         // Logged on every build that uses the legacy order.
         Log.log("CNXFILE: generated old fixed order effect history.");

         history = buildLegacyOrder();
      }

      return history;
   }


   //------------------------------------------------------------------------------------------

   private EffectHistory buildOrdered()
   {
      // Keeps the effects in the order their add methods were called and leaves the list intact.
      return new EffectHistory((Correction[]) effects.toArray(new Correction[0]));
   }


   //------------------------------------------------------------------------------------------

   /**
    * Builds a history holding at most one effect of each kind, appended in the order
    * 'line broadening, phasing, region deletion, baseline, shim correction'
    * @return null if an effect kind occurs more than once or an unknown effect was parsed
    */
   private EffectHistory buildLegacyOrder()
   {
      // Starts from an empty history; each effect found is placed into the slot for its kind.
      EffectHistory output = new EffectHistory();
      LineBroadening lineEffect = null;
      Phasing phasingEffect = null;
      RegionDeletion regionEffect = null;
      BaselineCorrection baselineEffect = null;
      ShimCorrection shimEffect = null;

      boolean illegalHistory = false;

      // Consumes the list from the front, so afterwards the list is empty or holds the effects
      // after the first illegal one, and a second buildHistory call sees only those.
      while (!effects.isEmpty() && !illegalHistory)
      {
         Correction temp = (Correction) effects.remove(0);

         if (temp instanceof LineBroadening)
         {
            // A second effect of the same kind marks the history illegal and stops the loop.
            illegalHistory = (lineEffect != null);
            lineEffect = (LineBroadening) temp;
         }
         else if (temp instanceof Phasing)
         {
            illegalHistory = (phasingEffect != null);
            phasingEffect = (Phasing) temp;
         }
         else if (temp instanceof RegionDeletion)
         {
            illegalHistory = (regionEffect != null);
            regionEffect = (RegionDeletion) temp;
         }
         else if (temp instanceof BaselineCorrection)
         {
            illegalHistory = (baselineEffect != null);
            baselineEffect = (BaselineCorrection) temp;
         }
         else if (temp instanceof ShimCorrection)
         {
            illegalHistory = (shimEffect != null);
            shimEffect = (ShimCorrection) temp;
         }
         else
         {
            // An effect that matches none of the five kinds also makes the history illegal.
            illegalHistory = true;
         }
      }

      if (illegalHistory)
      {
         Log.log("ERROR: we parsed some illegal effects");

         output = null;
      }
      else
      {
         // Example: parsed order phasing, baseline, line broadening comes out as line broadening,
         // phasing, baseline.
         if (lineEffect != null)
            output = EffectHistory.append(output, lineEffect);
         if (phasingEffect != null)
            output = EffectHistory.append(output, phasingEffect);
         if (regionEffect != null)
            output = EffectHistory.append(output, regionEffect);
         if (baselineEffect != null)
            output = EffectHistory.append(output, baselineEffect);
         if (shimEffect != null)
            output = EffectHistory.append(output, shimEffect);
      }

      return output;
   }

   // **********************************************************************************************

   /*
    * Methods required to store method parameters when parsing Effect attributes
    *  (used to build effect objects)
    */

   void addBcX(final double value) throws SAXParseException
   {
      // Forwarded to the bc builder, which pairs it with the next y and throws on a second x.
      this.bcBuilder.setX(value);
   }


   void addBcY(final double value) throws SAXParseException
   {
      this.bcBuilder.setY(value);
   }


   void setRdA(final double value)
   {
      this.rdBuilder.paramA = value;
   }


   void setRdB(final double value)
   {
      this.rdBuilder.paramB = value;
   }


   void setRdC(final double value)
   {
      this.rdBuilder.paramC = value;
   }


   void setRdD(final double value)
   {
      this.rdBuilder.paramD = value;
   }


   void setRdE(final double value)
   {
      this.rdBuilder.paramE = value;
   }
}
