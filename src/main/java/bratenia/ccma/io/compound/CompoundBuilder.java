/*
 * Turns the text of compound XML elements into a validated compound description. Each field starts
 * at either an accepted default or a sentinel that marks it as unset. The digester rule sets call
 * the string setters once per element found. Setters that cannot parse their input store the
 * sentinel instead of throwing. getCompoundDetails then runs validate, which logs every field
 * still holding its sentinel, and builds a BaseCompound only when nothing is flagged. The name,
 * UUID, last-save date and magnet frequency have no passing default, so input must supply them;
 * the remaining fields pass validation when absent.
 */
package bratenia.ccma.io.compound;

import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.compound.Compound2;
import bratenia.ccma.core.compound.model.ref.CompoundReference;
import bratenia.ccma.core.units.PH;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;

import java.util.UUID;

abstract class CompoundBuilder
{
   private static final UUID NULL_UUID = null;
   private static final AnalysisMethod NULL_FIT_STYLE = null;
   private static final String NULL_PULSE_SEQUENCE = null;
   private static final Double NULL_PH_LOW = null;
   private static final Double NULL_PH_HIGH = null;
   private static final String NULL_COMMENT = null;
   private static final AnalysisMethod DEFAULT_FIT_STYLE = AnalysisMethod.PEAK_BASED;
   private static final Double DEFAULT_PH_LOW = PH.DEFAULT_RANGE.getLow().doubleValue();
   private static final Double DEFAULT_PH_HIGH = PH.DEFAULT_RANGE.getHigh().doubleValue();
   // sentinel instance, compared by reference, marks a name that was never set
   private String displayName = "adflh2039sdlkcxcfvdfkh";
   /**
    * Defaults such as "", -1 for ccid, PEAK_BASED and the PH.DEFAULT_RANGE bounds all pass
    * validate, so their elements may be left out of the input.
    */
   private String author = "";
   private UUID uuid = NULL_UUID;
   private AnalysisMethod fitStyle = DEFAULT_FIT_STYLE;
   private long lastSaveDateMs = -1;
   private double magnetFrequencyMHz = -1;
   private String pulseSequence = "";
   private Double validPHLow = DEFAULT_PH_LOW;
   private Double validPHHigh = DEFAULT_PH_HIGH;
   private String comment = "";
   private long ccid = -1;

   public CompoundBuilder()
   {
   }

   protected boolean validate()
   {
      // Every check runs even after a failure, so one call logs all problems at once rather than
      // only the first.
      boolean valid = true;

      // setDisplayName rejects null and blank input, so this is the only way the check can fail.
      if (displayName == "adflh2039sdlkcxcfvdfkh")
      {
         Log.log(" * missing compound name");
         valid = false;
      }

      if (uuid == NULL_UUID)
      {
         Log.log(" * missing UUID");
         valid = false;
      }

      if (fitStyle == NULL_FIT_STYLE)
      {
         Log.log(" * bad fitstyle value");
         valid = false;
      }

      // setLastSaveDateMs clamps negatives to -1, so any negative stored date lands here as well.
      if (lastSaveDateMs == -1)
      {
         Log.log(" * missing last saved date");
         valid = false;
      }

      // An explicit "-1" in the input cannot be told apart from a missing or unparseable value.
      if (magnetFrequencyMHz == -1.0)
      {
         Log.log(" * missing magnet frequency");
         valid = false;
      }

      if (pulseSequence == NULL_PULSE_SEQUENCE)
      {
         Log.log(" * bad pulse sequence");
         valid = false;
      }

      if (validPHLow == NULL_PH_LOW)
      {
         Log.log(" * bad optimal low pH range");
         valid = false;
      }

      if (validPHHigh == NULL_PH_HIGH)
      {
         Log.log(" * bad optimal high pH range");
         valid = false;
      }

      if (comment == NULL_COMMENT)
      {
         Log.log(" * missing comment");
         valid = false;
      }

      // The default -1 passes; only a failed parse in setCCID stores Long.MIN_VALUE. An explicit
      // "-9223372036854775808" would be flagged too.
      if (ccid == Long.MIN_VALUE)
      {
         Log.log(" * bad CCID");
         valid = false;
      }

      return valid;
   }

   public final void setDisplayName(final String displayName_)
   {
      // Trimming makes "   " count as empty, so whitespace-only names are refused by exception
      // rather than logged by validate.
      if (displayName_ == null || "".equals(displayName_.trim()))
      {
         throw new IllegalArgumentException("compound display name cannot be empty!");
      }
      displayName = displayName_;
   }

   public final void setAuthor(final String author_)
   {
      if (author_ == null)
      {
         throw new IllegalArgumentException();
      }
      author = author_;
   }

   public final void setUUID(final String uuidStr_)
   {
      try
      {
         // An unparseable string falls back to null, which validate later reports as a missing
         // UUID instead of aborting the parse.
         uuid = UUID.fromString(uuidStr_);
      }
      catch (final IllegalArgumentException e)
      {
         uuid = NULL_UUID;
      }
   }

   public final void setFitStyle(final String fitStyle_)
   {
      // Whatever AnalysisMethod.fromString returns replaces the PEAK_BASED default; a null result
      // is reported by validate as a bad fit style.
      fitStyle = AnalysisMethod.fromString(fitStyle_);
   }

   public final void setLastSaveDateMs(final String lastSaveDateMs_)
   {
      try
      {
         lastSaveDateMs = Long.parseLong(lastSaveDateMs_);
         // Negative values collapse to -1, e.g. "-500" becomes -1 and is treated as a missing
         // date.
         lastSaveDateMs = Math.max(-1, lastSaveDateMs);
      }
      catch (final NumberFormatException e)
      {
         lastSaveDateMs = -1;
      }
   }

   public final void setMagnetFrequencyMHz(final String magnetFrequencyMHz_)
   {
      try
      {
         magnetFrequencyMHz = Double.parseDouble(magnetFrequencyMHz_);
      }
      catch (final NumberFormatException e)
      {
         magnetFrequencyMHz = -1;
      }
   }

   public final void setPulseSequence(final String pulseSequence_)
   {
      // Stored without checks; a null here is what validate reports as a bad pulse sequence.
      pulseSequence = pulseSequence_;
   }

   public final void setValidPHLow(final String validPHLow_)
   {
      try
      {
         // A parse failure resets the bound to null, replacing the default, so a malformed
         // optimalPHLow element fails validation where an absent one would not.
         validPHLow = Double.parseDouble(validPHLow_);
      }
      catch (final NumberFormatException e)
      {
         validPHLow = NULL_PH_LOW;
      }
   }

   public final void setValidPHHigh(final String validPHHigh_)
   {
      try
      {
         validPHHigh = Double.parseDouble(validPHHigh_);
      }
      catch (final NumberFormatException e)
      {
         validPHHigh = NULL_PH_HIGH;
      }
   }

   public final void setComment(final String comment_)
   {
      comment = comment_;
   }

   public final void setCCID(final String ccid_)
   {
      try
      {
         ccid = Long.parseLong(ccid_);
      }
      catch (final NumberFormatException e)
      {
         ccid = Long.MIN_VALUE;
      }
   }

   /**
    * Returns null when validation fails. The CompoundReference pairs the UUID and save date with
    * the display name, and the pH bounds go into a Range as given, with no check here that low <=
    * high.
    */
   public Compound2 getCompoundDetails()
   {
      Compound2 compound = null;

      if (!validate()) 
      {
         Log.log("WARNING: invalid compound data");
      }
      else
      {
         final CompoundReference compound2 = new CompoundReference(uuid, lastSaveDateMs, displayName);

         compound = new BaseCompound(displayName, compound2, fitStyle,
               magnetFrequencyMHz, pulseSequence,
               new Range(validPHLow, validPHHigh), comment,
               ccid, author, 0);
      }

      return compound;
   }
}
