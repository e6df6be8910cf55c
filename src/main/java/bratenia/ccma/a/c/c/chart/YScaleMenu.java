/*
 * Radio menu that both shows and sets the graph's y-axis scale. Every item carries its YScale as
 * user data and belongs to one toggle group. Each item is driven by a type action from the graph's
 * zoom actions. A listener on the y-scale property re-runs syncSelection, so the checked item
 * follows scale changes made elsewhere. dispose unregisters that listener.
 */
package bratenia.ccma.a.c.c.chart;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.ui.menu.ExtendedMenu;
import bratenia.ccma.ui.menu.SideBarRadioMenuItem;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.ZoomActions;

import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

/**
 * Menu for choosing the y-axis unit.
 */
public final class YScaleMenu extends ExtendedMenu {
    private final GraphView graphView;
    private final ToggleGroup scaleGroup;
    /**
     * The listener instance is stored so that removeScaleListener can unregister exactly the one
     * that was added.
     */
    private StateListener scaleListener = null;

    public YScaleMenu(GraphView view) {
        super(CommonMessages.menuBarViewMenuYScaleSubmenuText$);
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
        graphView.getGraphModelProvider().addListener(scaleListener, GraphProperty.YSCALE);
    }

    private void removeScaleListener() {
        graphView.getGraphModelProvider().removeListener(scaleListener);
    }


    /**
     * SI and NI are always present, and PTS only in debug mode; the closing syncSelection makes
     * the menu open with the graph's current scale checked.
     */
    private void buildItems() {
        // Add items
        ZoomActions zoomActions = graphView.getZoomActions();

        SideBarRadioMenuItem siItem = new SideBarRadioMenuItem(zoomActions.siTypeAction);
        siItem.setMnemonicParsing(false);
        siItem.setUserData(YScale.SI);
        siItem.setToggleGroup(scaleGroup);

        SideBarRadioMenuItem niItem = new SideBarRadioMenuItem(zoomActions.niTypeAction);
        niItem.setMnemonicParsing(false);
        niItem.setUserData(YScale.NI);
        niItem.setToggleGroup(scaleGroup);
        getItems().addAll(siItem, niItem);

        if (AppResources.isDebugMode()) {
            SideBarRadioMenuItem ptsItem = new SideBarRadioMenuItem(zoomActions.ptsTypeAction);
            ptsItem.setMnemonicParsing(false);
            ptsItem.setUserData(YScale.PTS);
            ptsItem.setToggleGroup(scaleGroup);
            getItems().addAll(ptsItem);
        }

        syncSelection();
    }

    /**
     * Items are matched by identity against the current scale, and the first match is selected. If
     * the toggle group ends up with no selection, the first item (SI) is fired, which runs its
     * type action instead of leaving the menu unchecked.
     */
    private void syncSelection() {
        final YScale currentScale = graphView.getGraphModelProvider().getYUnit();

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
