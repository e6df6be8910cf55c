package bratenia.ccma.core.ui.graph.labels;

import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.legend.SelectionHighlighter;
import bratenia.ccma.markup.UiScale;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public abstract class AxisLabelOverlay extends LayoutRefreshingNode
{
    /** constant overlayPadding: distance between the right side of the plot and the text labels */
    private static final Insets overlayPadding = new Insets(UiScale.scale(0.4), UiScale.scale(0.8), 0, 0);

    private final TreeMap labelsByIndex = new TreeMap();

    private VBox labelBox = new VBox();

    public AxisLabelOverlay(GraphView canvas)
    {
        super(canvas);

        buildLabelBox();
    }

    @Override
    public void dispose()
    {
        super.dispose();
    }

    private void buildLabelBox()
    {
        setAutoSizeChildren(true);

        // The plot area, not the whole canvas: the axes are drawn in the canvas's right and bottom
        // margins, which the box must keep clear of.
        final ReadOnlyObjectProperty overlayBox = getChartData().plotAreaProperty();

        // The box is pinned to the top-right corner of the plot area. Its x position follows its
        // own width, so its right edge stays at maxX.
        labelBox.layoutXProperty()
                .bind(Bindings.selectInteger(overlayBox, "maxX").subtract(Bindings.selectInteger(labelBox.boundsInLocalProperty(),
                        "width")));
        labelBox.layoutYProperty().bind(Bindings.selectInteger(overlayBox, "minY"));

        labelBox.setPadding(overlayPadding);
        labelBox.setAlignment(Pos.BASELINE_RIGHT);
        getChildren().add(labelBox);
    }

    public void setLabel(String value, int labelIndex)
    {
        setLabel(value, null, labelIndex);
    }

    public void setLabel(String value, Color color, int labelIndex)
    {
        // Null becomes an empty string, so a slot can be blanked without being removed.
        value = value == null ? "" : value.trim();

        final Integer index = Integer.valueOf(labelIndex);

        if (!labelsByIndex.containsKey(index))
        {
            labelsByIndex.put(index, new Text());
            int insertIndex = 0;
            List kids = labelBox.getChildren();

            // keep the box's children in the map's index order
            for (Node text : (Collection<Node>) labelsByIndex.values())
            {
                if (kids.size() == insertIndex || kids.get(insertIndex) != text) kids.add(insertIndex, text);
                insertIndex++;
            }
            assert kids.size() == labelsByIndex.size();
        }
        final Text label = (Text) labelsByIndex.get(index);
        assert label != null;

        label.setText(value);
        // A null color falls back to the highlighter's black.
        label.setFill(color == null ? SelectionHighlighter.BLACK_COLOR : color);
    }

    /** The indices of the label lines in use; same as {@link #getLabelIndices()}. */
    public Set getLabelLines()
    {
        return getLabelIndices();
    }

    public Set getLabelIndices()
    {
        // This returns an immutable copy of the label indices in use, so callers cannot change the
        // map.
        return ImmutableSet.copyOf(labelsByIndex.keySet());
    }
}
