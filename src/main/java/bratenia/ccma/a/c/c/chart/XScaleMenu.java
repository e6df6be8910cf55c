/*
 * Radio menu that both shows and sets the graph's x-axis unit. Every item carries its Unit as user
 * data and belongs to one toggle group. Each item is driven by a preset action from the graph's
 * zoom actions. A listener on the x-scale property re-runs syncSelection, so the checked item
 * follows unit changes made elsewhere. dispose unregisters that listener.
 */
package bratenia.ccma.a.c.c.chart;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.ui.menu.SideBarRadioMenuItem;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.ZoomActions;

import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

/**
 * Menu for choosing the x-axis unit.
 */
public final class XScaleMenu extends ExtendedMenu {
    private final GraphView graphView;
    private final ToggleGroup scaleGroup;
    /**
     * The listener instance is stored so that removeScaleListener can unregister exactly the one
     * that was added.
     */
    private StateListener scaleListener = null;


    public XScaleMenu(GraphView view) {
        super(CommonMessages.menuBarViewMenuXScaleSubmenuText$);
        scaleGroup = new ToggleGroup();
        graphView = view;

        buildItems();

        addScaleListener();
    }


    public void dispose() {
        removeScaleListener();
    }


    private void addScaleListener() {
        scaleListener = (observable) -> syncSelection();
        graphView.getGraphModelProvider().addListener(scaleListener, GraphProperty.XSCALE);
    }

    private void removeScaleListener() {
        graphView.getGraphModelProvider().removeListener(scaleListener);
    }


    /**
     * PPM and HZ are always present, and PTS only in debug mode; the closing syncSelection makes
     * the menu open with the graph's current unit checked.
     */
    private void buildItems() {
        // Add items
        ZoomActions zoomActions = graphView.getZoomActions();

        SideBarRadioMenuItem ppmItem = new SideBarRadioMenuItem(zoomActions.ppmPresetAction);
        ppmItem.setMnemonicParsing(false);
        ppmItem.setUserData(Unit.PPM);
        ppmItem.setToggleGroup(scaleGroup);

        SideBarRadioMenuItem hzItem = new SideBarRadioMenuItem(zoomActions.hzPresetAction);
        hzItem.setMnemonicParsing(false);
        hzItem.setUserData(Unit.HZ);
        hzItem.setToggleGroup(scaleGroup);
        getItems().addAll(ppmItem, hzItem);

        if (AppResources.isDebugMode()) {
            SideBarRadioMenuItem ptsItem = new SideBarRadioMenuItem(zoomActions.ptsPresetAction);
            ptsItem.setMnemonicParsing(false);
            ptsItem.setUserData(Unit.PTS);
            ptsItem.setToggleGroup(scaleGroup);
            getItems().addAll(ptsItem);
        }

        syncSelection();
    }

    /**
     * Items are matched by identity against the current unit, and the first match is selected. If
     * the toggle group ends up with no selection, the first item (PPM) is fired, which runs its
     * preset action instead of leaving the menu unchecked.
     */
    private void syncSelection() {
        final Unit currentScale = graphView.getGraphModelProvider().getXUnit();

        for (Toggle radioMenu : scaleGroup.getToggles()) {
            if (radioMenu.getUserData() == currentScale) {
                radioMenu.setSelected(true);
                break;
            }
        }
        if (((SideBarRadioMenuItem)scaleGroup.getSelectedToggle()) == null) {
            ((SideBarRadioMenuItem)getItems().get(0)).fire();
        }
    }

}
