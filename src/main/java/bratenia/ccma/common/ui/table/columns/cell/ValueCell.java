package bratenia.ccma.common.ui.table.columns.cell;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.table.cell.ValueTableCell;

/**
 * A compound table cell that renders its value as text; subclasses format the value types they
 * show (booleans, numbers) and may add a graphic.
 */
public abstract class ValueCell extends ValueTableCell {

    protected ValueCell(boolean editable) {
        setEditable(editable);
    }

    /** The compound of the row this cell shows, or null. */
    public final Compound getCompound() {
        return getRowData();
    }

    protected String toRenderString(Boolean value) {
        return String.valueOf(value);
    }

    protected String toRenderString(Double value) {
        return String.valueOf(value);
    }

    /** The text shown for the cell's current value; empty for an empty cell. */
    public String getRenderText() {
        Object item = getItem();
        String text;
        if (item == null || isEmpty()) {
            text = "";
        } else if (item instanceof Boolean) {
            text = toRenderString((Boolean) item);
        } else if (item instanceof Double) {
            text = toRenderString((Double) item);
        } else {
            text = String.valueOf(item);
        }
        return text;
    }

    @Override
    public String getCellText() {
        // icon cells (pinned, starred) render no text; their value is written as yes or no
        return getRenderText() == null && getItem() instanceof Boolean ? toRenderString((Boolean) getItem()) : getRenderText();
    }

    /** Detaches the cell's graphic and tooltip once its table is disposed. */
    public void dispose() {
        setGraphic(null);
        setTooltip(null);
    }
}
