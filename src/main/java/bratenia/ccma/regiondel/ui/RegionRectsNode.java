/*
 * Shows the target's deletion region as one editable rectangle on the chart and turns rectangle
 * edits into RegionDeletion undo steps on RegionDeleteModel. rebuildRects copies the model's
 * region into the rectangle list while the updating flag is set. That way the copy does not come
 * back through onChange as an edit.
 */
package bratenia.ccma.regiondel.ui;

import bratenia.ccma.effect.RegionDeletion;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.Emphasis;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.StyleFlag;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.LineId;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.a.c.c.overlay.RegionSelectionBase;
import bratenia.utils.range.Range;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class RegionRectsNode extends RegionSelectionBase
{
    private final RegionDeleteModel regionModel;
    private boolean updating = false;

    public RegionRectsNode(RegionDeleteModel model)
    {
        super(model.getHost());
        regionModel = model;

        setFlags(StyleFlag.THICK);

        this.setEmphasis(Emphasis.MED_ALPHA);

        setEnabled(true);
        WidgetPane.setWidgetIndex(this, 51);
        setLineId(LineId.PROC_TOOL_LINE_ID);
        setId("rd-rects");
        rebuildRects();
    }

    @Override
    public void reset()
    {
        super.reset();
    }

    @Override
    protected void onChange(List range, boolean push, ChangeType rectsChange)
    {
        if (!updating)
        {
            // Only the first range is used; an empty list gives null, which the assert checks only
            // when assertions are enabled.
            Range region = range.isEmpty() ? null : (Range) range.get(0);
            assert (region != null);
            // push is passed on as the new-undo-step flag.
            regionModel.pushUndo(new RegionDeletion(region), push);
        }
    }

    void rebuildRects()
    {
        updating = true;
        Range model = regionModel.getTarget().getRegion();
        // The region list is replaced with the single stored region.
        getRegions().setAll(model == null ? null : ImmutableList.of(model));
        updating = false;
    }

}
