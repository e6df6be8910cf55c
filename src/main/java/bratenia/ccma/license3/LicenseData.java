/*
 * Holds the editable state of one licence (licensee, edition text, activation key, last save date,
 * expiry, licence level and feature set) on top of DocumentState, which supplies reset, dirty
 * tracking and save prohibition. Setters that take a required value reject bad input on the
 * calling thread, then apply the change through FxThreads.runOnFxThread. They fire notifyChanged
 * with the matching LicenseField only when the stored value actually differs. setLicense copies a
 * License into these fields and createState builds a License back from them, giving a load and
 * save round trip. Defaults come from feature group GROUP13 and LicenseLevel.TWELVE.
 */
package bratenia.ccma.license3;

import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.license2.License;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.license2.LicenseLevel;
import bratenia.ccma.licman.FeatureGroup;
import bratenia.utils.DateParser;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import java.util.EnumSet;

public class LicenseData extends DocumentState
{
    //=========================================================================
    //  Define
    //=========================================================================
    public enum LicenseField
    {
        /**
         * Each constant is passed to notifyChanged by exactly one setter; LICENSE_KEY goes with
         * the LicenseLevel value and LICENSE_FEATURES with the feature set.
         */
        LICENSEE,
        EDITION_STRING,
        ACTIVATION_KEY,
        LAST_SAVE_DATE,
        EXPIRY_DATE,
        LICENSE_KEY,
        LICENSE_FEATURES;
    }

    /** The fields by their other name. */
    public static final class Property
    {
        /**
         * Each alias is the identical enum value, so listeners may compare against either name.
         */
        public static final LicenseField LICENSEE = LicenseField.LICENSEE;
        public static final LicenseField EDITION_STRING = LicenseField.EDITION_STRING;
        public static final LicenseField ACTIVATION_KEY = LicenseField.ACTIVATION_KEY;
        public static final LicenseField LAST_SAVE_DATE = LicenseField.LAST_SAVE_DATE;
        public static final LicenseField EXPIRY_DATE = LicenseField.EXPIRY_DATE;
        public static final LicenseField LICENSE_KEY = LicenseField.LICENSE_KEY;
        public static final LicenseField LICENSE_FEATURES = LicenseField.LICENSE_FEATURES;

        private Property() {}
    }


    //=========================================================================
    //  Fields
    //=========================================================================
    private final static FeatureGroup defaultGroup = FeatureGroup.GROUP13;
    /**
     * Shared static set that the features field starts out pointing at; getFeatures hands out
     * clones and setFeatures stores clones, so this instance is never returned or altered through
     * this class.
     */
    private final static EnumSet defaultFeatures = defaultGroup.getFeatures();
    private final static String defaultEdition = defaultGroup.getDescription();
    /**
     * Null is the default last save date, and both reset and isDefault use it as the initial
     * value.
     */
    private final static Long defaultSaveDate = null;
    private final static LicenseLevel defaultDuration = LicenseLevel.TWELVE;

    private String licensee = "";
    private String editionString = defaultEdition;
    private String activationKey = "";
    private Long lastSaveDate = defaultSaveDate;
    /**
     * An instance method called from a field initializer; it uses only static calls, so it does
     * not depend on fields initialized after this one.
     */
    private long expiryDate = defaultExpiryDate();
    private LicenseLevel licenseKey = defaultDuration;
    private EnumSet features = defaultFeatures;


    //=========================================================================
    //  API: DocumentState
    //=========================================================================
    @Override
    public void reset()
    {
        super.reset();
        // Each setter below notifies only if its value differs, so resetting a licence that
        // already holds the defaults fires no field notifications.
        setLicenseKey(defaultDuration);
        // Restores both the edition string and the feature set from the default group.
        setGroup(defaultGroup);
        setLicensee("");
        setActivationKey("");
        setLastSaveDate(defaultSaveDate);
        setExpiryDate(defaultExpiryDate());
        setFile(    (DocumentFile) null );
    }


    //=========================================================================
    //  API
    //=========================================================================
    public boolean isDefault()
    {
        // Compares every field against what reset installs; features compare by set membership, so
        // a clone of the default set still counts. The expected expiry is recomputed on each call,
        // so the result can change with no edit if offsetFromNow and normalizeExpiry later yield a
        // different value.
        return ObjectUtils.equal( licensee, "" )
            && ObjectUtils.equal( editionString, defaultEdition )
            && ObjectUtils.equal( licenseKey, defaultDuration )
            && ObjectUtils.equal( activationKey, "" )
            && ObjectUtils.equal( expiryDate, defaultExpiryDate() )
            && ObjectUtils.equal( lastSaveDate, defaultSaveDate )
            && ObjectUtils.equal( features, defaultFeatures );
    }


    public void setLicense( License license )
    {
        FxThreads.runOnFxThread( () ->
        {
            Preconditions.checkNotNull( license );

            // Each field goes through its own setter, so it notifies separately and only if
            // changed, and the setters' checks still apply: a null or empty edition string from
            // the License throws IllegalArgumentException.
            setLicensee( license.getLicensee() );
            setEditionString( license.getEditionString() );
            setActivationKey( license.getActivationKey() );

            setLastSaveDate( license.getLastSaveDate() );
            setExpiryDate( license.getExpiryDate() );

            setLicenseKey( license.getLicenseKey() );
            setFeatures( license.getFeatures() );
        } );
    }


    public License createState( boolean omitLastSaveDate )
    {
        // With omitLastSaveDate true the License gets a null save date whatever is stored here;
        // features come from getFeatures, so the License receives a copy.
        return License.create
        (
            getLicensee(),
            getEditionString(),
            getActivationKey(),
            ( omitLastSaveDate ) ? null : getLastSaveDate(),
            getExpiryDate(),
            getLicenseKey(),
            getFeatures()
        );
    }


    public void setGroup( FeatureGroup group )
    {
        // A group with an empty description still passes this check but then makes
        // setEditionString throw.
        if( group == null ) throw new IllegalArgumentException();

        // Edition and features update as two separate notifications, edition first.
        setEditionString( group.getDescription() );
        setFeatures( group.getFeatures() );
    }


    //=========================================================================
    //  Accessors
    //=========================================================================
    public String getLicensee()
    {
        return licensee;
    }


    public void setLicensee( String str )
    {
        // Null is rejected on the caller's thread; the empty string is allowed and is the default.
        if( str == null ) throw new IllegalArgumentException();

        FxThreads.runOnFxThread( () ->
        {
            if( ! str.equals( licensee ) )
            {
                licensee = str;
                notifyChanged( LicenseField.LICENSEE );
            }
        } );
    }


    public String getEditionString()
    {
        return editionString;
    }


    public void setEditionString( String str )
    {
        // Unlike the other string fields, the edition may not be empty, so an empty edition is
        // never stored.
        if( StringUtils2.isEmpty( str ) ) throw new IllegalArgumentException();

        FxThreads.runOnFxThread( () ->
        {
            if( ! str.equals( editionString ) )
            {
                editionString = str;
                notifyChanged( LicenseField.EDITION_STRING );
            }
        } );
    }


    public String getActivationKey()
    {
        return activationKey;
    }


    public void setActivationKey( String key )
    {
        if( key == null ) throw new IllegalArgumentException();

        FxThreads.runOnFxThread( () ->
        {
            if( ! key.equals( activationKey ) )
            {
                activationKey = key;
                notifyChanged( LicenseField.ACTIVATION_KEY );
            }
        } );
    }


    public Long getLastSaveDate()
    {
        return lastSaveDate;
    }


    public void setLastSaveDate( Long saveDate )
    {
        FxThreads.runOnFxThread( () ->
        {
            // ObjectUtils.equal is used because either side may be null; clearing an already null
            // date fires nothing.
            if( ! ObjectUtils.equal( saveDate, lastSaveDate ) )
            {
                lastSaveDate = saveDate;
                notifyChanged( LicenseField.LAST_SAVE_DATE );
            }
        } );
    }


    public long getExpiryDate()
    {
        return expiryDate;
    }


    public void setExpiryDate( long expiry )
    {
        FxThreads.runOnFxThread( () ->
        {
            // The incoming value is normalized before comparison and storage, so any input that
            // normalizes to the stored expiry fires no notification.
            if( License.normalizeExpiry( expiry ) != expiryDate )
            {
                expiryDate = License.normalizeExpiry( expiry );
                notifyChanged( LicenseField.EXPIRY_DATE );
            }
        } );
    }


    public LicenseLevel getLicenseKey()
    {
        return licenseKey;
    }


    public void setLicenseKey( LicenseLevel license )
    {
        if( license == null ) throw new IllegalArgumentException();

        FxThreads.runOnFxThread( () ->
        {
            if( ! license.equals( licenseKey ) )
            {
                licenseKey = license;
                notifyChanged( LicenseField.LICENSE_KEY );
            }
        } );
    }


    public EnumSet getFeatures()
    {
        // Returns a copy so callers cannot alter the stored set without going through setFeatures
        // and its notification.
        return features.clone();
    }


    public void setFeatures( EnumSet feats )
    {
        // Null becomes an empty LicenseFeature set; any other set is cloned on the caller's
        // thread, so later changes by the caller do not reach the stored value.
        EnumSet f = ( feats == null ) ?
            EnumSet.noneOf( LicenseFeature.class ) : feats.clone();

        FxThreads.runOnFxThread( () ->
        {
            if( ! f.equals( features ) )
            {
                features = f;
                notifyChanged( LicenseField.LICENSE_FEATURES );
            }
        } );
    }


    /** True when the licence has edits not yet saved. */
    public boolean isModified()
    {
        return isDirty();
    }


    /** Marks the licence as invalid (it cannot be saved then) on behalf of the named editor, or clears that mark. */
    public void setInvalid( boolean invalid, String reason )
    {
        setSaveProhibitedBy( invalid, reason );
    }


    //=========================================================================
    //  Methods
    //=========================================================================
    private long defaultExpiryDate()
    {
        // Normalized the same way setExpiryDate normalizes, so a freshly reset expiry can compare
        // equal in isDefault.
        return License.normalizeExpiry( DateParser.offsetFromNow( 6, 30 ) );
    }
}
