package bratenia.ccma.profiler;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.ui.menu.SideBarRadioMenuItem;
import bratenia.ccma.core.units.ConcUnit;
import bratenia.ccma.overlaylines.OverlayLines;

import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

/**
 * Provides a menu of the concentration units to display in terms of
 * mmol/l, umol/l or mg/dl.
 */
public final class ConcUnitsMenu extends ExtendedMenu {
    private final ProfilerApplication application;
    private final ToggleGroup concUnitsGroup = new ToggleGroup();

    private StateListener concUnitListener = null;

    /**
     * Initializes a new instance of this class associated with the
     * specified application.  In addition, the concentration menu
     * responses to change in concentration units.
     *
     * @param application
     *            The host application for this menu; must not be {@code null}.
     */
    public ConcUnitsMenu( final ProfilerApplication application ) {
        super( Messages.menuBarConcUnitsSubmenuName$ );
        this.application = application;
        createItems();
        listenForConcUnitChange();

    }

    private void listenForConcUnitChange() {
        // The listener is kept in a field so it stays reachable; it re-syncs the radio selection
        // whenever the state reports a CONC_UNIT change.
        concUnitListener = (changeEventType)->selectCurrentUnit();
        application.getOverlayLines().addListener(concUnitListener, OverlayLines.ChangeEvent.CONC_UNIT);
    }

    /*
     * Create and initialize the menu items used by this menu.  The default
     * item is select based on the current concentration unit.
     */
    private void createItems() {
        ProfilerSettings settings = application.getSettings();
        SideBarRadioMenuItem concUnitMmolItem = new SideBarRadioMenuItem( settings.mmolPerLitreText );
        concUnitMmolItem.setMnemonicParsing( false );
        concUnitMmolItem.setUserData( ConcUnit.MMOL_PER_LITRE );
        concUnitMmolItem.setToggleGroup( concUnitsGroup );

        SideBarRadioMenuItem concUnitMicroMolItem = new SideBarRadioMenuItem( settings.micromolPerLitreText );
        concUnitMicroMolItem.setMnemonicParsing( false );
        concUnitMicroMolItem.setUserData( ConcUnit.MICROMOL_PER_LITRE );
        concUnitMicroMolItem.setToggleGroup( concUnitsGroup );

        SideBarRadioMenuItem concUnitMgItem = new SideBarRadioMenuItem( settings.mgPerDlitreText );
        concUnitMgItem.setMnemonicParsing( false );
        concUnitMgItem.setUserData( ConcUnit.MG_PER_DLITRE );
        concUnitMgItem.setToggleGroup( concUnitsGroup );

        getItems().addAll( concUnitMmolItem, concUnitMicroMolItem, concUnitMgItem );

        // Items must already be in the toggle group before this runs, otherwise no toggle can
        // match and nothing gets selected.
        selectCurrentUnit();
    }

    /**
     * Selects the radio button based on the application's current
     * concentration unit.
     */
    private void selectCurrentUnit() {
        ConcUnit unit = application.getOverlayLines().getConcUnit();
        for ( Toggle toggle : concUnitsGroup.getToggles() ) {
            // Identity comparison relies on the user data being the same ConcUnit constant the
            // state returns.
            if ( toggle.getUserData() == unit ) {
                toggle.setSelected( true );
                // Only one toggle can match, so the search stops at the first hit.
                break;
            }
        }

        // Fall back to the first item when no unit matched.
        SideBarRadioMenuItem selected = (SideBarRadioMenuItem)concUnitsGroup.getSelectedToggle();
        // When the state's unit matches no item, or is null, the first item is fired so the menu
        // never shows without a selection.
        if ( selected == null ) {
            SideBarRadioMenuItem radioItem = (SideBarRadioMenuItem)getItems().get( 0 );
            // fire() is used rather than setSelected so the item's own action runs as if the user
            // had clicked it.
            radioItem.fire();
        }
    }
}
