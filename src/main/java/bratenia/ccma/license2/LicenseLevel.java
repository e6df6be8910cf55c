/*
 * Enumerates the twelve license levels, each pairing its number with a display description for the
 * Describable interface, and parses a level from its numeric text.
 */
package bratenia.ccma.license2;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.widgets.Describable;

//==================================================================================================
public enum LicenseLevel implements Describable
{
    ONE(1, CommonMessages.licenseKeyOneDescription$),
    TWO(2, CommonMessages.licenseKeyTwoDescription$),
    THREE(3, CommonMessages.licenseKeyThreeDescription$),
    FOUR(4, CommonMessages.licenseKeyFourDescription$),
    FIVE(5, CommonMessages.licenseKeyFiveDescription$),
    SIX(6, CommonMessages.licenseKeySixDescription$),
    SEVEN(7, CommonMessages.licenseKeySevenDescription$),
    EIGHT(8, CommonMessages.licenseKeyEightDescription$),
    NINE(9, CommonMessages.licenseKeyNineDescription$),
    TEN(10, CommonMessages.licenseKeyTenDescription$),
    ELEVEN(11, CommonMessages.licenseKeyElevenDescription$),
    TWELVE(12, CommonMessages.licenseKeyTwelveDescription$);
    /**
     * The number 1–12, equal to the constant's ordinal plus one; getLevelString gives the same
     * value as decimal text.
     */
    private final int level;
    private final String description;
    //==============================================================================================
    private LicenseLevel(int level, String description)
    {
        this.level = level;
        this.description = description;
    }
    //==============================================================================================
    public int getLevel() { return level; }
    public String getLevelString() { return Integer.toString(level); }
    //==============================================================================================
    @Override
    public String getDescription() { return description;}
    //==============================================================================================
    public static LicenseLevel fromString(String levelString)
    {
        LicenseLevel level = null;
        for( LicenseLevel value : LicenseLevel.values() )
        {
            // Only the input is trimmed, so " 7 " maps to SEVEN, while "07" or "seven" match
            // nothing and return null without logging. A null string throws NullPointerException
            // from trim.
            if( value.getLevelString().equals(levelString.trim()) )
            {
                level = value;
                break;
            }
        }
        return level;
    }
}
