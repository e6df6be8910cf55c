/*
 * Draws each Range in an observable list of x-axis regions as a box with an invisible handle on
 * each edge, all three tagged with the region's list index as user data. Any change to the list,
 * or a spectrum, screen-space or zoom change, requests a refresh. The refresh then adds or removes
 * whole shape sets at the end of the list until their count matches the list. Each set is bound to
 * its slot, so edits to an existing entry move its shapes without rebuilding them. regionIndexAt
 * and hitAreaAt find shapes by that index for hit testing.
 */
package bratenia.ccma.a.c.c.overlay;

import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay;
import bratenia.ccma.markup.UiScale;
import bratenia.utils.ObjectUtils;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public abstract class SpectrumRegionRects extends StyledShapeOverlay {
  /**
   * The scaled half unit is truncated to an int, and the handles' x offsets below are also
   * truncated.
   */
  protected static final int HANDLE_WIDTH = (int) UiScale.scale(0.5);
  /**
   * Holds Range values in point coordinates, and a region's position in this list is the index
   * stored as user data on its shapes.
   */
  private final ObservableList regionPoints = FXCollections.observableArrayList();
  /**
   * Counts the shape sets in the children and is also the index given to the next set; after
   * onRefresh it equals regionPoints.size().
   */
  private int shownCount = 0;
  /**
   * A slot's binding returns this when its index is past the end of the list, and the shapes
   * compare against it to hide themselves.
   */
  private static final Range NO_REGION_POINT = new Range(-200.012, -294944.0); // Arbitrary marker for a slot with no region

  /**
   * Overlay showing a list of regions on the x-axis.  Each region is a range given in point coordinates and is drawn
   * as a box with an invisible handle on its left and right edge.
   */
  public SpectrumRegionRects(GraphView canvas, boolean addFeedbackRect) {
    super(canvas, addFeedbackRect);
    // The list belongs to this overlay, so holding the listener strongly keeps no outside object alive.
    regionPoints.addListener((InvalidationListener) observable -> requestRefresh());
    setRefreshTriggers(LayoutRefreshingNode.RefreshTrigger.SPECTRUM, LayoutRefreshingNode.RefreshTrigger.SCREEN_SPACE, LayoutRefreshingNode.RefreshTrigger.ZOOM);
    requestRefresh();
  }

  @Override
  protected void onRefresh() {
    super.onRefresh();

    // keep one set of shapes per region
    // each refresh, just check counts
    while (shownCount < regionPoints.size()) {
      // Each call raises shownCount by one, so 0 shown and 3 regions adds sets 0, 1 and 2.
      addRegionShapes();
    }

    while (shownCount > regionPoints.size()) {
      // Removes the highest index first, so 3 shown and 1 region removes set 2 and then set 1.
      removeRegionShapes();
    }
  }

    private void addRegionShapes() {
    // The post-increment gives the new set the old count as its index.
    final int index = shownCount++;
    final SpectrumPlotCanvas axes = getChartData();

    // Exactly one box per region

    final ObjectBinding regionBinding = new ObjectBinding()  { {
        // Bound to the whole list, so any add, remove or replace makes the slot reread its entry
        // at index.
        super.bind(regionPoints);
    }

      // current region
      protected Range currentRegion() {
        // The bounds check covers the time between the list shrinking and this set being removed.
        return (index < regionPoints.size()) ? (Range) regionPoints.get(index) : NO_REGION_POINT;
      }

      @Override
      protected Object computeValue() {
        return currentRegion();
      }
    };

    /**
     * Calculate the top and bottom of the region in pixels
     */
    final DoubleBinding minYInPx = Bindings.selectDouble(axes.plotBoundsProperty(), "minY").subtract(UiScale.scale(0.5));
    // This is the bottom edge, not a height: plot height plus the shifted top plus one unit. With
    // minY 10, height 100 and UiScale.scale returning its argument, top is 9.5, bottom 110.5, and
    // the box is 101 high.
    final DoubleBinding heightInPx = Bindings.selectDouble(axes.plotBoundsProperty(), "height").add(minYInPx).add(UiScale.scale(1.0));

    /**
     * Define the left edge
     */
    final DoubleBinding leftBound = new DoubleBinding() { {
        super.bind(axes.plotBoundsProperty(), axes.xScaleProperty(), regionBinding);
      }

      @Override
      protected double computeValue() {
        final Range region = (Range) regionBinding.get();
        // The cast snaps the edge to a whole pixel.
        return (int) getChartData().toPixelX(region.getMin().doubleValue(), true);
      }
    };

    /**
     * Define the right edge
     */
    final DoubleBinding rightBound = new DoubleBinding() { {
        super.bind(axes.plotBoundsProperty(), axes.xScaleProperty(), regionBinding);
      }

      @Override
      protected double computeValue() {
        final Range region = (Range) regionBinding.get();
        return (int) getChartData().toPixelX(region.getMax().doubleValue(), true);
      }
    };

    /**
     * Assemble the box spanning the region and the two handles on its edges
     */
    final Rectangle box = new Rectangle();
    box.setUserData(index);

    box.xProperty().bind(leftBound);
    box.widthProperty().bind(rightBound.subtract(leftBound));
    box.yProperty().bind(minYInPx);
    box.heightProperty().bind(heightInPx.subtract(minYInPx));

    // The box and both handles hide while the slot holds the marker, compared with equals.
    box.visibleProperty().bind(Bindings.notEqual(regionBinding, NO_REGION_POINT));
    // Only the box takes the mouse; the handles are mouse transparent and are found through
    // contains in hitAreaAt.
    box.setMouseTransparent(false);

    // Paired with unbindShape in removeRegionShapes.
    bindShape(box);

    final Rectangle leftHandle = new Rectangle();
    leftHandle.setUserData(index);

    // The fill is never seen, since opacity is 0, but hitAreaAt tells the left handle from the
    // right one by this BLUE.
    leftHandle.setFill(Color.BLUE);
    // Centres the handle on the box's left edge; a width of 5 gives 5 / 2.0 = 2.5, cast to 2, so
    // it spans x - 2 to x + 3.
    leftHandle.xProperty().bind(box.xProperty().subtract((int) (HANDLE_WIDTH / 2.0f)));
    leftHandle.setWidth(HANDLE_WIDTH);
    leftHandle.yProperty().bind(box.yProperty());
    leftHandle.heightProperty().bind(box.heightProperty());

    leftHandle.visibleProperty().bind(box.visibleProperty());
    leftHandle.setMouseTransparent(true);
    // Opacity 0 is how hitAreaAt tells a handle from a box.
    leftHandle.setOpacity(0); // Invisible handle

    final Rectangle rightHandle = new Rectangle();
    rightHandle.setUserData(index);

    rightHandle.setFill(Color.RED);
    rightHandle.xProperty().bind(box.xProperty().add(box.widthProperty()).subtract((int) (HANDLE_WIDTH / 2.0f)));
    rightHandle.setWidth(HANDLE_WIDTH);
    rightHandle.yProperty().bind(box.yProperty());
    rightHandle.heightProperty().bind(box.heightProperty());

    rightHandle.visibleProperty().bind(box.visibleProperty());
    rightHandle.setMouseTransparent(true);
    rightHandle.setOpacity(0); // Invisible handle

    // Called before the shapes are added, so a subclass can adjust or reject them.
    checkRectangles(box, leftHandle, rightHandle);

    // Added in the order box, left, right; hitAreaAt walks the children in reverse, so the handles
    // are tested before their box.
    getChildren().addAll(new Node[]{box, leftHandle, rightHandle});
  }

  private void removeRegionShapes() {
    shownCount--;
    final int index = shownCount;

    final List<Node> children = getChildren();

    // Walks backwards so removing a child does not shift the indices still to be visited; all
    // three shapes with this index are removed.
    for (int i = children.size() - 1; i >= 0; --i) {
      if (ObjectUtils.equal(index, children.get(i).getUserData())) {
        unbindShape((Rectangle) children.remove(i));
      }
    }
  }

  /**
   * Checks the box and its two handles; subclasses may add their own checks
   */
  protected void checkRectangles(Rectangle box, Rectangle leftHandle, Rectangle rightHandle) {
    Preconditions.checkArgument(box != null);
    Preconditions.checkArgument(leftHandle != null);
    Preconditions.checkArgument(rightHandle != null);
  }

  public final ObservableList getRegionPoints() {
    return regionPoints;
  }

  public final int regionIndexAt(Point2D point2D) {
    // Stays -1 when no tagged rectangle contains the point.
    int result = -1;

    final List<Node> children = (List<Node>) getChildrenUnmodifiable();

    for (Node child : children) {
      // Contains tests the point in each rectangle's local coordinates and ignores mouse
      // transparency, so handles count too; the first match in child order wins.
      if (child instanceof Rectangle && child.getUserData() instanceof Integer && ((Rectangle) child).contains(point2D)) {
        result = (int) child.getUserData();
        break;
      }
    }

    return result;
  }

  public final HitArea hitAreaAt(Point2D point2D, int rectIndex) {
    Preconditions.checkNotNull(point2D);

    final int areaIndex = rectIndex;
    // Reversed so a set's right handle, then its left handle, are tried before its box.
    final List<Node> children = (List<Node>) Lists.reverse(getChildrenUnmodifiable());
    HitArea result = HitArea.OUTSIDE;

    for (Node child : children) {
      if (child instanceof Rectangle && child.getUserData() instanceof Integer && areaIndex == (int) child.getUserData()) {
        final Rectangle rect = (Rectangle) child;

        if (rect.contains(point2D)) {
          result = rect.getOpacity() == 0 // The handles are the invisible rectangles
              ? (rect.getFill() == Color.BLUE) ? HitArea.LEFT_BOUND : HitArea.RIGHT_BOUND
              : HitArea.INSIDE;
          break;
        }
      }
    }

    // OUTSIDE when no shape with rectIndex contains the point, including for rectIndex -1.
    return result;
  }

  protected static enum HitArea {
    INSIDE,
    LEFT_BOUND,
    RIGHT_BOUND,
    OUTSIDE,
  }
}
