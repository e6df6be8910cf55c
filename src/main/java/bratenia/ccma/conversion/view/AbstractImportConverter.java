package bratenia.ccma.conversion.view;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.preferences.defaults.PreferenceDefaults;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.baseline.BaselineCorrection;

import java.util.Map;

/**
 * <p>
 * Stores default settings used when creating a project from NMR
 * data.
 */
public abstract class AbstractImportConverter
{
   /**
    * Constructor.
    */
   protected AbstractImportConverter()
   {
   }
   
   /**
    * Returns the CSI to be used when creating a new project. 
    * 
    * @param fromPreferences True if CSI should be retrieved
    * from preferences, otherwise returns internal
    * default CSI.
    * @return CSI to be used when creating a new project.
    */
   protected Calibration getCsi(boolean fromPreferences)
   {
      int csiId;
      if (fromPreferences)
      {
         csiId = Preferences.getInt("converter.import.csi");
      }
      else
      {
         csiId = PreferenceDefaults.DEFAULT_CSI;
      }
      
      Calibration csi = CsiReferenceTypes.get(csiId);
      // An unknown or stale CSI id in preferences falls back to the default CSI, so this method
      // returns a valid CSI even when preferences name one that no longer exists.
      if (csi == null)
      {
         csi = CsiReferenceTypes.get(PreferenceDefaults.DEFAULT_CSI);
         // The default id must always resolve; this holds only when assertions are enabled, so a
         // failed lookup would otherwise return null.
         assert (csi != null);
      }
      
      return csi;
   }
   
   /**
    * Returns the CSI concentration to be used when creating a
    * new project. 
    * 
    * @param fromPreferences True if CSI concentration should be
    * retrieved from preferences, otherwise returns
    * default CSI concentration.
    * @return CSI concentration to be used when creating a new
    * project.
    */
   protected Concentration getConcentration(boolean fromPreferences)
   {
      Concentration conc;
      if (fromPreferences)
      {
         conc = Concentration.valueOf(Preferences.getDouble("converter.import.csi.concentration"));
      }
      else
      {
         conc = Concentration.valueOf(0.5);
      }
      
      return conc;
   }
   
   /**
    * Returns the pH to be used when creating a new project. 
    * 
    * @param fromPreferences True if pH should be retrieved from
    * preferences, otherwise uses the internal default
    * pH value.
    * @return pH to be used when creating a new project, or null
    * if the value is not in the valid range.
    */
   protected PH getPh(boolean fromPreferences)
   {
      double phValue;
      if (fromPreferences)
      {
         phValue = Preferences.getDouble("converter.import.ph");
      }
      else
      {
         phValue = -999;
      }
      
      PH ph;
      // Any value outside Ph.VALID_RANGE, whether read from preferences or the internal default,
      // yields null rather than an exception, so callers must handle a missing pH.
      if (PH.VALID_RANGE.contains(phValue))
      {
         ph = new PH(phValue);
      }
      else
      {
         ph = null;
      }
      
      return ph;
   }
   
   /**
    * Returns the uncertainty of the pH used when creating a new
    * project. 
    * 
    * @param fromPreferences True if uncertainty should be
    * retrieved from preferences, otherwise returns
    * internal default uncertainty.
    * @return uncertainty of the pH used when creating a new
    * project.
    */
   protected double getPhUncertainty(boolean fromPreferences)
   {
      double uncertainty;
      if (fromPreferences)
      {
         uncertainty = Preferences.getDouble("converter.import.ph.uncertainty");
      }
      else
      {
         uncertainty = 0.5;
      }
      
      return uncertainty;
   }

   /**
    * Not supported by this base class.
    * 
    * @throws UnsupportedOperationException always.
    */
   public ConversionSettings loadSettings()
   {
      // Subclasses that support loading must override this method.
      throw new UnsupportedOperationException();
   }
   
   /**
    * Not supported by this base class.
    * 
    * @throws UnsupportedOperationException always.
    */
   public ConversionSettings createSettings()
   {
      // Subclasses that support creating settings must override this method.
      throw new UnsupportedOperationException();
   }
   
   /**
    * Saves the specified settings to user preferences.
    * 
    * @param settings Settings object.
    */
   public void saveSettings(ConversionSettings settings)
   {
      // Null settings are rejected before any preference is written, so a failed call leaves the
      // stored values untouched.
      if (settings == null)
      {
         throw new IllegalArgumentException();
      }
      // These keys must match the ones read by getCsi, getConcentration, getPh and
      // getPhUncertainty for saved settings to be loaded again.
      Preferences.put("converter.import.csi", CsiReferenceTypes.getId(settings.getNucleus()));
      Preferences.put("converter.import.csi.concentration", settings.getShape().getValue());
      
      PH ph = settings.getPh();
      // A missing pH is stored as -999 because the preference holds a double; getPh passes this
      // value through the same range check as any other stored value.
      Preferences.put("converter.import.ph", (ph == null) ? -999.0 : ph.getValue());
      
      Preferences.put("converter.import.ph.uncertainty", settings.getPhUncertainty());
   }
   
   /**
    * Builds a correction profile from the correction type and
    * its options stored under the given preference keys.
    */
   protected ConversionSettings.BaselineSettings loadProfile(String correctionPreferenceKey, String optionsPreferenceKey)
   {
      // Both preference keys come from the caller, so one method serves each correction profile
      // stored under different keys.
      ConversionSettings.BaselineType correction = ConversionSettings.BaselineType.fromKey(Preferences.getString(correctionPreferenceKey));
      // The options are read for the correction type chosen, so the same stored string may be read
      // differently depending on that type.
      Map options = BaselineCorrection.readParameters(correction, Preferences.getString(optionsPreferenceKey));
      return new ConversionSettings.BaselineSettings(correction, options);
   }

   /** @return the settings stored in the preferences, shown by an options view */
   public ConversionSettings getOptions()
   {
      return loadSettings();
   }

   /** Stores the settings an options view applied. */
   public void setOptions(ConversionSettings options)
   {
      saveSettings(options);
   }
}
