/*
 * Lists the pages of PrefMan, each with a display name and an icon. Most pages take both from the
 * matching ModuleId, while GENERAL and DEBUG supply their own name and icon path. fromAppMode
 * picks the page to open for an application module.
 */
package bratenia.ccma.prefs;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.common.IconLoader;
import bratenia.utils.log.Log;

import javafx.scene.image.Image;

//
//  This enum represents the different "modes" that PrefMan can be put into.
//
public enum PrefMode
{
    GENERAL( UiStrings.generalModeDisplayName$, IconLoader.load("/graphics/icons/common/48x48/preferences.png" ) ),
    PROFILER( ModuleId.PROFILER.getName(), IconLoader.load( ModuleId.PROFILER ) ),
    LIBMAN( ModuleId.LIBMAN.getName(), IconLoader.load( ModuleId.LIBMAN ) ),
    PROCESSOR( ModuleId.PROCESSOR.getName(), IconLoader.load( ModuleId.PROCESSOR ) ),
    CUSTOMIZER( ModuleId.CUSTOMIZER.getName(), IconLoader.load( ModuleId.CUSTOMIZER ) ),
    SIMULATOR( ModuleId.SIMULATOR.getName(), IconLoader.load( ModuleId.SIMULATOR ) ),
    /**
     * DEBUG carries a literal name; PreferencesStage includes it only in debug mode.
     */
    DEBUG( "DEBUG", IconLoader.load( "/graphics/icons/common/48x48/debug.green.png" ) ),
    ;

    private final String displayName;
    private final Image icon;


    private PrefMode( String displayName, Image icon )
    {
        // A null or blank name throws; because this runs while the enum initializes, the failure
        // surfaces when PrefMode is first used.
        if( displayName == null || "".equals( displayName.trim() ) )
        {
            throw new IllegalArgumentException( "A PrefMode must have a non empty"
                    + "display string!" );
        }
        this.displayName = displayName;
        // A missing icon is only logged and the null is kept, so getIcon can return null.
        if( icon == null )
        {
            Log.log( "WARNING: null icon for prefmode: " + displayName );
        }
        this.icon = icon;
    }


    //
    //  This method translates a main application mode to a PrefMode object.
    //
    public static PrefMode fromAppMode( ModuleId mode )
    {
        // GENERAL is the result for a null module and for any module without a case below, so
        // DEBUG is never returned.
        PrefMode prefMode = PrefMode.GENERAL;
        if( mode != null )
        {
            switch( mode )
            {
                case PROFILER :
                    prefMode = PrefMode.PROFILER;
                    break;
                case CUSTOMIZER :
                    prefMode = PrefMode.CUSTOMIZER;
                    break;
                case SIMULATOR :
                    prefMode = PrefMode.SIMULATOR;
                    break;
                // REFEDITOR has no page of its own and opens the LIBMAN page.
                case REFEDITOR :
                case LIBMAN :
                    prefMode = PrefMode.LIBMAN;
                    break;
                case PROCESSOR :
                    prefMode = PrefMode.PROCESSOR;
                    break;
            }
        }
        return prefMode;
    }


    String getDisplayName()
    {
        return displayName;
    }

    Image getIcon()
    {
        return icon;
    }
}
