package bratenia.ccma.overlay;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.legend.ColorChangeAdapter;
import bratenia.ccma.legend.ColorChangeListener;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.legend.ui.CategoryPane;
import bratenia.ccma.legend.ui.LegendNode;
import bratenia.ccma.messages.CommonMessages;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

/**
 * class used to show overlays in the legend.
 */
final class OverlayLegendCategory extends CategoryPane {
    /**
     * The action is built at field-initialization time, so the context is looked up inside the
     * lambda when clicked rather than captured here.
     */
    private final MenuAction hideAllAction = MenuActionBuilder.create()
        .icon("/graphics/icons/common/legend/24x24/hide.item.png")
        .text(CommonMessages.legendRemoveAllOverlaysActionName$)
        .onAction(event -> buildLayout().dispatch(new HideOverlayAction(buildLayout())))
        .build();

    private final Image autoColorIcon = IconLoader.load("/graphics/icons/common/legend/24x24/auto.color.png");
    private final Image singleColorIcon = IconLoader.load("/graphics/icons/common/legend/24x24/single.color.png");

    /**
     * The mode passed is the negation of hasMixedColors(): mixed colors request single-color mode,
     * and uniform colors request the opposite.
     */
    private final MenuAction singleColorAllAction = MenuActionBuilder.create()
        .icon("/graphics/icons/common/legend/16x16/single.color.png")
        .text(CommonMessages.legendSingleColorAllOverlaysActionName$)
        .onAction(
            event -> buildLayout().dispatch(new ColorModeAction(buildLayout(), !hasMixedColors())
            ))
        .build();

    /**
     * A single instance is reused across refreshes and is disposed in dispose(), not each time the
     * menu is rebuilt.
     */
    private final MenuAction categoryItem = new CheckAllAction(OverlayState.COLOR_KEY);

    /**
     * One shared builder is reconfigured per child; each createChild call sets its own onAction
     * before build().
     */
    private final MenuActionBuilder hideItemBuilder = MenuActionBuilder.create()
        .icon("/graphics/icons/common/legend/16x16/hide.item.png")
        .tooltip(CommonMessages.legendRemoveOverlayToolTipText$);

    private ColorChangeListener colorChangeListener;
    private ChangeListener<Boolean> visibilityListener;

    /**
     * Constructor
     *
     * @param context the containing Overlay layout
     */
    public OverlayLegendCategory(OverlayContext context) {
        // Dereferences context before the null check below, so a null context fails here with a
        // NullPointerException rather than through Preconditions.
        super(context, CommonMessages.pluralize(CommonMessages.legendOverlayCategoryName$, context.getState().isMultiAllowed()
        ), OverlayState.COLOR_KEY, 10);
        Preconditions.checkNotNull(context);

        // bind model listeners
        bindListeners();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // unbind model listeners
        unbindListeners();

        // dispose local variables
        categoryItem.dispose();

        super.dispose();
    }


    /**
     * Narrows the superclass context to OverlayContext; the constructor only accepts an
     * OverlayContext, so the cast holds for contexts set there.
     */
    protected OverlayContext buildLayout() {
        return (OverlayContext) super.getContext();
    }

    @Override
    protected LegendNode createChild(Object lineKey) {
        LegendNode result = super.createChild(lineKey);
        // Each legend line gets a hide action that captures its own key, so hiding one line
        // dispatches HideOverlayAction for that overlay only.
        result.getActions().add(hideItemBuilder
            .onAction(event -> buildLayout().dispatch(new HideOverlayAction(buildLayout(), (Overlay) lineKey)))
            .build());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void refresh() {
        // The superclass refresh runs first so the menu rebuilt below reflects the current line
        // set.
        super.refresh();

        // cache members for speed
        final LegendModel legend = buildLayout().getState().getLegend();

        // If this legend does not have a folder section with the specified key then ignore
        if (legend.hasGroup(getKey())) {
            // category actions are only offered when there is more than one line
            boolean hasLines = legend.getLines(getKey()).size() > 1;

            // if not enough lines left, remove category actions
            if (hasLines) {
                // reset menu items
                getItems().clear();

                // if expanded, add a check all completion menu action
                if (expandedProperty().get()) {
                    // Check-all and single-color actions appear only while the category is
                    // expanded; the hide-all action is added whether or not it is expanded.
                    getItems().add(categoryItem);

                    // add Single color all menu action
                    getItems().add(singleColorAllAction);
                }

                // Added after the expanded-only actions, so it always comes last in the menu.
                getItems().add(hideAllAction);

                // update context menu
                updateColorAction();
            } else {
                // no children, clear menu items
                getItems().clear();
            }
        }
    }

    private void bindListeners() {
        // cache members
        final LegendModel legend = buildLayout().getState().getLegend();

        // register for state changes
        colorChangeListener = new ColorChangeAdapter() {
            @Override
            public void onColorChanged(Object line, Object group, Color color) {
                // Group keys are compared by identity, matching how COLOR_KEY is passed to the
                // superclass.
                if (group == getKey())
                    updateColorAction();
            }
        };

        // Registered with a null filter, so this receives changes for every group and filters by
        // key itself.
        legend.addColorChangeListener(null, colorChangeListener);

        // register for visibility changes
        visibilityListener = (observable, oldValue, newValue) -> refresh();
        // Expanding or collapsing rebuilds the menu, because the expanded-only actions depend on
        // that state.
        expandedProperty().addListener(visibilityListener);
    }

    /**
     * Must remove the same listener instances stored by bindListeners, or the legend keeps this
     * category alive after dispose.
     */
    private void unbindListeners() {
        // unregister for state changes
        buildLayout().getState().getLegend().removeColorChangeListener(colorChangeListener);

        // unbind visibility listener
        expandedProperty().removeListener(visibilityListener);
    }

    /**
     * Returns whether this category has different colors selected for overlays
     *
     * @return whether this category has different colors selected for overlays
     */
    private boolean hasMixedColors() {
        // Lines with no color are taken as unset; a null color on a later line compared against a
        // set first color counts as different.
        final LegendModel legend = buildLayout().getState().getLegend();

        // grab the color brush for the first line
        boolean result = true;
        Color brush = null;

        // loop over the lines to determine whether to show multi or single color icon
        for (Object groupKey : legend.getLines(getKey())) {
            final Color newBrush = legend.getColor(groupKey);
            if (brush == null) {
                brush = newBrush;
            } else if (!brush.equals(newBrush)) {
                result = false;
                break;
            }
        }
        // Zero or one line is never mixed, so the action then offers the auto-color text and icon.
        return !result;
    }

    /**
     * Update color action to show either multi or single color icons
     */
    private void updateColorAction() {
        // if mixed, then add menu action to make all the same
        if (hasMixedColors()) {
            singleColorAllAction.setGraphic(singleColorIcon);
            singleColorAllAction.setText(CommonMessages.legendSingleColorAllOverlaysActionName$);
        }
        // not mixed, then add menu action to make random
        else {
            singleColorAllAction.setGraphic(autoColorIcon);
            singleColorAllAction.setText(CommonMessages.legendAutoColorAllOverlaysActionName$);
        }
    }

    /**
     * Delegates to buildLayout so callers of getContext receive the same OverlayContext.
     */
    @Override
    protected GraphView getContext() {
        return buildLayout();
    }
}
