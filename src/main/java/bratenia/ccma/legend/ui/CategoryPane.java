package bratenia.ccma.legend.ui;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.legend.ColorChangeAdapter;
import bratenia.ccma.legend.ColorChangeListener;
import bratenia.ccma.legend.ContentsListener;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.ui.widgets.ArrowMenuButton;
import bratenia.ccma.widgets.ActionIcon;
import bratenia.utils.Platform2;
import bratenia.utils.events.CoalescingTask;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Pane which groups together curves according to some criterion.
 */
public class CategoryPane extends VBox
{
    // -- Fields ---------------------------------------------------------------
    
    /** Orders panes by index, then by title. */
    static final Comparator ORDER = (Comparator<CategoryPane>) (o1, o2) ->
    {
        // Panes with equal index fall back to title order, so two categories sharing an index
        // still sort deterministically.
        int indexCompare = Integer.compare(o1.index, o2.index);
        return (indexCompare == 0) ? o1.titledPane.getText().compareTo(o2.titledPane.getText()) : indexCompare;
    };

    private final Object categoryKey;
    private final ActionBar actionBar = new ActionBar();
    private final ArrowMenuButton overflowMenu = new ArrowMenuButton();
    private final ObservableList<MenuAction> items = FXCollections.observableArrayList();
    private final int index;
    private final TitledPane titledPane = new TitledPane()
    {
        @Override protected void layoutChildren()
        {
            super.layoutChildren();

            // Locate and bind the arrow node to fade in/out.
            Node node = lookup(".arrow");
            // The arrow only exists once the skin has laid out, so it is looked up here rather
            // than at construction; binding repeatedly on each layout pass is harmless because
            // bind replaces the prior binding.
            node.opacityProperty().bind(fadeProgress);
            // Hidden only once fully faded out, so a fully transparent arrow never takes mouse
            // input.
            node.visibleProperty().bind(Bindings.lessThan(0, node.opacityProperty()));
        }
    };

    private final VBox contentBox = new VBox(UiScale.scale(0.5));
    private final BooleanProperty forceHover = new SimpleBooleanProperty(false);
    /**
     * Starts at 1 so controls are visible until the first refresh sets the value from the actual
     * hover state.
     */
    private final DoubleProperty fadeProgress = new SimpleDoubleProperty(1);
    /**
     * Runs 0 to 1 over 300 ms; hover plays it forward and un-hover plays it with rate -1, so a
     * reversal mid-fade continues from the current value instead of jumping.
     */
    private final Timeline fadeTimeline = new Timeline(
            new KeyFrame(Duration.ZERO, new KeyValue(fadeProgress, 0.0)),
            new KeyFrame(Duration.millis(300), new KeyValue(fadeProgress, 1.0))
    );

    private final GraphView context;

    private ContentsListener categoryListener;
    private ChangeListener hoverListener;
    /**
     * Controls count as hovered while the mouse is over the pane, while the legend forces hover,
     * or while the overflow menu is open, so opening the menu never fades out its own button.
     */
    private Binding hoverBinding = hoverProperty().or(forceHover).or(overflowMenu.getMenu().showingProperty());
    private InvalidationListener itemsListener;



    /**
     * Constructs a new category pane.
     *
     * @param context graph context
     * @param categoryName category name
     * @param categoryKey key value for use in model calls
     * @param index sort index of this category
     *
     * @throws NullPointerException
     *         if categoryKey or context is {@code null}
     * @throws IllegalArgumentException
     *         if index is less than zero
     */
    public CategoryPane(GraphView context, String categoryName, Object categoryKey, int index)
    {
        Preconditions.checkNotNull(categoryKey);
        Preconditions.checkNotNull(context);
        Preconditions.checkArgument(index >= 0);

        this.categoryKey = categoryKey;
        this.context = context;
        this.index = index;

        titledPane.setText(categoryName);
        setAlignment(Pos.TOP_CENTER);
        setMaxHeight(Double.MAX_VALUE);
        buildLayout();
        bindListeners();
        // Deferred to a later pulse so subclasses finish constructing before createChild or
        // findChildFor run on them.
        FxThreads.runLater(this::refresh);
    }

    /**
     * Cleans up resources acquired during construction of this pane.
     */
    public void dispose()
    {
        actionBar.getActions().clear();
        // Every child is assumed to be a LegendNode; anything else fails with a ClassCastException
        // here.
        for (Node newChild : contentBox.getChildren())
        {
            LegendNode child = (LegendNode) newChild;
            child.dispose();
        }
        contentBox.getChildren().clear();
        // Listeners are removed last so a model change arriving mid-dispose cannot rebuild the
        // children just cleared.
        unbindListeners();
    }
    
    /** Returns the items. */
    public final ObservableList<MenuAction> getItems()
    {
        return items;
    }
    
    /** Returns this category's key. */
    protected final Object getKey()
    {
        return categoryKey;
    }


    /** Returns the legend node for the key given or {@code null} if it does not exist. */
    protected final LegendNode findChildFor(Object key)
    {
        Preconditions.checkNotNull(key);

        for (Node node : contentBox.getChildren())
        {
            // contentBox must hold only LegendNode children; any other node breaks this lookup.
            if (!(node instanceof LegendNode)) throw new IllegalStateException();
            if (((LegendNode) node).getKey().equals(key))
            {
                return (LegendNode) node;
            }
        }

        return null;
    }

    /** Returns property indicating expanded state. */
    protected final BooleanProperty expandedProperty()
    {
        return titledPane.expandedProperty();
    }

    /** Returns the graph context this pane is associated with. */
    protected GraphView getContext()
    {
        return context;
    }

    /** Creates a new LegendNode instance for the key. */
    protected LegendNode createChild(Object key)
    {
        LegendNode newChild = new LegendNode(key, context.getGraphModelProvider().getLegendModel());
        // Legend nodes share this pane's fade so their controls fade in step with the header.
        newChild.fadeProperty().bind(fadeProgress);
        return newChild;
    }

    /** Refreshes the contents. */
    protected void refresh()
    {
        // Node order follows the model's line order; existing nodes are reused by key so their
        // state survives a refresh.
        final List<?> lines = context.getGraphModelProvider().getLegendModel().getLines(categoryKey);
        
        // Populate the content pane to reflect the model structure.
        List<LegendNode> newChildren = new ArrayList<>();
        for (Object line : lines)
        {
            LegendNode legendNode = findChildFor(line);
            newChildren.add(legendNode == null ? createChild(line) : legendNode);
        }

        // Remove the nodes that no longer exist.
        Set<Node> removed = new HashSet<>(contentBox.getChildren());
        // Nodes reused in the new list are not disposed; only those whose line vanished are.
        removed.removeAll(newChildren);
        // Children are replaced before disposal so a disposed node is never left attached.
        contentBox.getChildren().setAll(newChildren);
        for (Node node : removed)
        {
            ((LegendNode) node).dispose();
        }

        // Snaps the fade to the current hover state without animating, so newly created children
        // match the header at once.
        fadeProgress.set(Boolean.TRUE.equals(hoverBinding.getValue()) ? 1.0 : 0.0);
    }

    final BooleanProperty forceHoverProperty()
    {
        return forceHover;
    }

    // ------------------------------------------------------------------
    // Layout Methods
    // ------------------------------------------------------------------

    private void buildLayout()
    {
        getStyleClass().add("category-pane");
        contentBox.setPadding(new Insets(UiScale.scale(0.8)));
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the box never grows past its preferred
        // width.
        contentBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        titledPane.getStyleClass().add("category-titled-pane");
        titledPane.setPadding(new Insets(UiScale.scale(0.25), 0, 0, 0));
        titledPane.setExpanded(true);
        titledPane.setFocusTraversable(false);
        titledPane.setMinWidth(0);
        titledPane.setMaxWidth(Double.NEGATIVE_INFINITY);
        titledPane.setContent(contentBox);
        // Overflow menu
        overflowMenu.setPadding(new Insets(UiScale.scale(0.666),UiScale.scale((Platform2.isMac()?1.55:1.4)),UiScale.scale(0.0833), UiScale.scale(1)));
        overflowMenu.opacityProperty().bind(fadeProgress);
        // The menu button shows only while faded in and while there is at least one item to offer.
        overflowMenu.visibleProperty().bind(Bindings.lessThan(0, overflowMenu.opacityProperty()).and(Bindings.createBooleanBinding(()->!getItems().isEmpty(), getItems())));

        setStyle("-fx-background-color: -fx-light-background;");
        titledPane.setPrefHeight(-1);
        // Build the action bar
        actionBar.opacityProperty().bind(fadeProgress);
        actionBar.visibleProperty().bind(Bindings.lessThan(0, actionBar.opacityProperty()));

        // Add the titled pane
        setAlignment(Pos.TOP_LEFT);
        // The overflow button is stacked over the titled pane's header at the top right.
        StackPane.setAlignment(overflowMenu, Pos.TOP_RIGHT);
        StackPane stack = new StackPane(titledPane, overflowMenu);
        stack.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        getChildren().addAll(stack);
    }

    private void bindListeners()
    {
        LegendModel legendModel = context.getGraphModelProvider().getLegendModel();
        
        // Add listener to receive group contents changed notifications.
        categoryListener = category ->
        {
            // Contents notifications also fire when the group is removed; refreshing then would
            // query a group that no longer exists.
            if (legendModel.hasGroup(category)) refresh();
        };
        legendModel.addContentsListener(categoryKey, categoryListener);

        // Fade the controls in or out as the hover state changes.
        hoverListener = (observable, oldValue, hover) ->
        {
            if ((Boolean) hover)
            {
                fadeTimeline.setRate(1);
                fadeTimeline.play();
            }
            else
            {
                fadeTimeline.setRate(-1);
                fadeTimeline.play();
            }
        };
        hoverBinding.addListener(hoverListener);

        // Bursts of item changes are merged into one rebuild of the menu items.
        CoalescingTask coalescer = new CoalescingTask()
        {
            @Override public void run()
            {
                overflowMenu.getMenu().getItems().setAll(
                        Collections2.transform(items, (menuAction) -> new ActionItem(menuAction)));
            }
        };
        itemsListener = observable -> coalescer.schedule();
        items.addListener(itemsListener);
    }

    private void unbindListeners()
    {
        context.getGraphModelProvider().getLegendModel().removeContentsListener(categoryListener);
        hoverBinding.removeListener(hoverListener);
        // Disposing releases the binding's own listeners on hover, forceHover and the menu's
        // showing state.
        hoverBinding.dispose();

        items.removeListener(itemsListener);
    }

    /**
     * Menu item to check and uncheck all lines within the view associated with the associated category.
     */
    protected class CheckAllAction extends MenuAction
    {
        private final Image uncheckIcon = IconLoader.loadImage("/graphics/icons/common/legend/24x24/uncheck.all.png");
        private final Image checkIcon = IconLoader.loadImage("/graphics/icons/common/legend/24x24/check.all.png");
        private final Object key;
        private ColorChangeListener colorListener;
        private ContentsListener contentsListener;


        /**
         * Constructs an action for the key given.
         * 
         * @param key which logically corresponds to a category and a group
         *
         * @throws NullPointerException
         *         if key is {@code null}
         */
        public CheckAllAction(Object key)
        {
            Preconditions.checkNotNull(key);
            this.key = key;
            attachIcon(new ActionIcon());

            final LegendModel legendModel = CategoryPane.this.getContext().getGraphModelProvider().getLegendModel();
            // Add the handler to update the group visibility
            addActionHandler(e ->
            {
                // If the state of the icon is currently check mark then we want to check all lines belonging to group
                final boolean checkAll = getGraphic() == checkIcon;
                CategoryPane.this.getContext().getGraphModelProvider().getLegendModel().getLines(key)
                        .stream()
                        .filter(l -> !legendModel.isVisibilityFixed(l))
                        .forEach(l -> legendModel.setVisible(l, checkAll));
            });
            // Add listener to receive visibility change notifications.
            colorListener = new ColorChangeAdapter()
            {
                @Override public void visibilityChanged(Object line, Object group, boolean visible)
                {
                    // Identity comparison: only events carrying this exact group object refresh
                    // the label.
                    if (group == CheckAllAction.this.key)
                    {
                        updateTextAndIcon();
                    }
                }
               
            };
            // A null key registers for changes in every group; the handler filters to this one.
            CategoryPane.this.getContext().getGraphModelProvider().getLegendModel().addColorListener(null, colorListener);
            // Add listener to receive group contents changed notifications.
            contentsListener = category ->
            {
                updateTextAndIcon();
            };
            CategoryPane.this.getContext().getGraphModelProvider().getLegendModel().addContentsListener(key, contentsListener);
            updateTextAndIcon();
        }

        @Override
        public void dispose()
        {
            super.dispose();
            CategoryPane.this.getContext().getGraphModelProvider().getLegendModel().removeColorListener(colorListener);
            CategoryPane.this.getContext().getGraphModelProvider().getLegendModel().removeContentsListener(contentsListener);
        }

        /**
         * Initializes the menu action icon tooltip & text.
         * This method also initializes the action icon showing if all lines are visible.
         */
        private void updateTextAndIcon()
        {
            boolean showCheckAll = true;
            LegendModel legendModel = CategoryPane.this.getContext().getGraphModelProvider().getLegendModel();
            if (legendModel.hasGroup(key))
            {
                // If any line that can be toggled is hidden, offer to check all; otherwise offer to uncheck all.
                for (Object line : legendModel.getLines(key))
                {
                    // One toggleable hidden line is enough to offer check all; fixed lines never
                    // count.
                    if (!legendModel.isVisibilityFixed(line) && !legendModel.isVisible(line))
                    {
                        showCheckAll = false;
                        break;
                    }
                }
            }
            getTooltip().setText(CommonMessages.pluralize(CommonMessages.legendCheckUncheckAllActionName$, showCheckAll));
            // Set the name & icon for the menu
            setText(CommonMessages.pluralize(CommonMessages.legendCheckUncheckAllActionName$, showCheckAll));
            // Two icons: uncheckIcon when every toggleable line is visible, or when the group is
            // absent, else checkIcon.
            setGraphic(showCheckAll ? uncheckIcon : checkIcon);
        }

    }
}
