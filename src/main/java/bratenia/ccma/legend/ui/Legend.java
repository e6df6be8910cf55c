package bratenia.ccma.legend.ui;

import bratenia.ccma.common.IconLoader;
import bratenia.ccma.document.state.ChangeListener2;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.legend.ChartLegendHost;
import bratenia.ccma.legend.ContentsListener;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.sidebar.SidebarItem;
import bratenia.ccma.ui.scene.ModifierTrackingScene;
import bratenia.ccma.widgets.EdgeToEdgeScrollPane;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Legend abstract class for displaying a model.
 */
public abstract class Legend extends Region
{
    public static final SidebarItem SIDE_BAR = new SidebarItem(
            CommonMessages.legendSideBarName$, "legend", IconLoader.loadImage("/graphics/icons/common/legend/24x24/legend.png"), 10);
    
    // -- Fields ---------------------------------------------------------------

    private final ChartLegendHost model;
    private final EdgeToEdgeScrollPane scrollPane = new EdgeToEdgeScrollPane();
    private final VBox categoryBox = new VBox();
    private final ObservableList<CategoryPane> categoryPanes = FXCollections.observableArrayList();
    private ContentsListener modelListener;
    private ChangeListener2 modelChangeListener;
    private DialogEventFilter mouseHandler;



    /**
     * Creates a new Legend instance.
     *
     * @throws NullPointerException if model is {@code null}
     */
    public Legend(ChartLegendHost model)
    {
        Preconditions.checkNotNull(model);
        this.model = model;

        // Have the category box reflect its children.
        Bindings.bindContent(categoryBox.getChildren(), categoryPanes);

        buildLayout();
        // Make sure the Legend is hidden by default
        setVisible(false);
        bindModel();
    }


    /**
     * Remove all categories from legend.
     */
    /** Releases the legend; the name the windows use for {@link #clearCategories()}. */
    public void dispose()
    {
        clearCategories();
    }

    public void clearCategories()
    {
        // Remove all children
        for (CategoryPane category : categoryPanes)
        {
            category.dispose();
        }
        categoryPanes.clear();
        // The legend is left unbound afterwards; this is a one-way teardown.
        Bindings.unbindContent(categoryBox.getChildren(), categoryPanes);
        unbindModel();
    }

    /** Returns the chart legend host this pane is associated with. */
    protected ChartLegendHost getModel()
    {
        return model;
    }


    /**
     * Returns the category this legend corresponds to or {@code null} if it does not exist.
     *
     * @param categoryKey the key used to store this category in the model
     *
     * @return matching category or {@code null}
     *
     * @throws NullPointerException if given category is {@code null}
     */
    protected final CategoryPane findCategory(Object categoryKey)
    {
        Preconditions.checkNotNull(categoryKey);

        // Look for the category corresponding to the key given.
        for (CategoryPane category : categoryPanes)
        {
            if (category.getKey().equals(categoryKey))
            {
                return category;
            }
        }

        return null;
    }

    /** Creates a new category node. */
    protected abstract CategoryPane createCategory(Object categoryKey);


    // ------------------------------------------------------------------
    // Region overrides
    // ------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override protected void layoutChildren()
    {
        final List<Node> children = getManagedChildren();

        // Every managed child gets the full inner area with its top aligned; h / 2 is passed as
        // the baseline offset.
        final double w = getWidth();
        final double h = getHeight();
        final double top = getInsets().getTop();
        final double right = getInsets().getRight();
        final double left = getInsets().getLeft();
        final double bottom = getInsets().getBottom();
        int nc = children.size();
        double x, y, cw, ch;

        for (int i = 0; i < nc; i++)
        {
            x = left;
            y = top;
            cw = w - x - right;
            ch = h - y - bottom;
            layoutInArea(children.get(i), x, y, cw, ch, h / 2, HPos.CENTER, VPos.TOP);
        }
    }

    // ------------------------------------------------------------------
    // Layout Methods
    // ------------------------------------------------------------------

    private void buildLayout()
    {
        getStyleClass().add("legend");
        setMaxHeight(Double.MAX_VALUE);
        categoryBox.getStyleClass().add("legend-category-panes");
        categoryBox.setAlignment(Pos.TOP_CENTER);
        categoryBox.setFillWidth(true);
        scrollPane.setContent(categoryBox);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setFitToWidth(true);
        scrollPane.setMaxHeight(Double.NEGATIVE_INFINITY);
        StackPane borderPane = new StackPane(scrollPane);
        borderPane.getStyleClass().add("legend-border-pane");
        borderPane.setMaxHeight(Double.NEGATIVE_INFINITY);
        borderPane.setAlignment(Pos.TOP_LEFT);
        getChildren().add(borderPane);
    }

    /** Add the category to the sorted list of categories. */
    private void addCategory(CategoryPane categoryPane)
    {
        Preconditions.checkNotNull(categoryPane);
        categoryPanes.add(categoryPane);
        // Resorting after every add keeps categories in ORDER, by index and then title.
        categoryPanes.sort(CategoryPane.ORDER);
        updateHoverState();
    }

    private void removeCategory(CategoryPane categoryPane)
    {
        Preconditions.checkNotNull(categoryPane);
        categoryPanes.remove(categoryPane);
        categoryPane.dispose();
        updateHoverState();
    }

    private void updateHoverState()
    {
        // Turn off hover on all child category panes whenever the legend is not hovered.
        boolean childHover = false;
        if (isHover())
        {
            for (int i = 0; i < categoryPanes.size(); i++)
            {
                final CategoryPane category = categoryPanes.get(i);
                if (!childHover) childHover = category.isHover();
            }

            // When the legend is hovered but no category is, the nearest end pane is forced to
            // show its controls: the first if the mouse is at or above its top, otherwise the
            // last.
            if (!childHover && !categoryPanes.isEmpty())
            {
                CategoryPane firstCategory = categoryPanes.get(0);
                CategoryPane lastCategory = categoryPanes.get(categoryPanes.size() - 1);

                // Requires the scene to be a ModifierTrackingScene; any other scene type fails
                // with a ClassCastException.
                boolean mouseAboveFirst = ((ModifierTrackingScene) getScene()).mousePositionIn(categoryBox)
                        .getY() <= firstCategory.getLayoutY();
                if (mouseAboveFirst)
                {
                    firstCategory.forceHoverProperty().set(true);
                }
                else
                {
                    lastCategory.forceHoverProperty().set(true);
                }
            }
            else
            {
                for (CategoryPane category : categoryPanes)
                {
                    category.forceHoverProperty().set(false);
                }
            }
        }
        else
        {
            for (CategoryPane category : categoryPanes)
            {
                category.forceHoverProperty().set(false);
            }
        }
    }

    private void bindModel()
    {
        LegendModel legendModel = model.getChartContext().getLegendModel();

        // Listen for new categories to be added the model.
        modelListener = category ->
        {
            // If the group contains entries add it to the legend.
            if (legendModel.hasGroup(category))
            {
                CategoryPane categoryPane = findCategory(category);

                if (categoryPane == null)
                {
                    final List<?> lines = legendModel.getLines(category);
                    // A newly appearing group is expected to hold exactly one line; checked only
                    // when assertions are enabled.
                    assert (lines.size() == 1);
                    
                    
                    addCategory(createCategory(category));
                }
            }
            else if (findCategory(category) != null)
            {
                // Events are delivered later, so several may arrive for a group already removed.
                removeCategory(findCategory(category));
            }
        };
        // A null key subscribes to contents changes for every category.
        legendModel.addContentsListener(null, modelListener);

        // Add a listener to mark the legend as visible when a document is loaded
        modelChangeListener = new ChangeListener2()
        {
            @Override public void documentOpened(DocumentFile file)
            {
                setVisible(true);
            }

            @Override public void documentClosed()
            {
                setVisible(false);
            }
        };
        model.addDocumentListener(modelChangeListener);

        mouseHandler = e -> updateHoverState();
        // The _TARGET variants also fire when the mouse enters or leaves a child, so the forced
        // hover is recomputed as it moves between categories.
        addEventHandler(MouseEvent.MOUSE_ENTERED_TARGET, mouseHandler);
        addEventHandler(MouseEvent.MOUSE_EXITED_TARGET, mouseHandler);
    }

    private void unbindModel()
    {
        model.getChartContext().getLegendModel().removeContentsListener(modelListener);
        model.removeDocumentListener(modelChangeListener);
        removeEventHandler(MouseEvent.MOUSE_ENTERED_TARGET, mouseHandler);
        removeEventHandler(MouseEvent.MOUSE_EXITED_TARGET, mouseHandler);
    }
}
