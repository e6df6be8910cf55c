package bratenia.ccma.table.cell;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.client.graph.control.TableOwner;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.table.ConfigurableTableView;
import bratenia.ccma.widgets.ActionIcon;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.input.ScrollEvent;

/**
 * A base table cell that shows the text and tooltip provided by subclasses and registers
 * itself with its table once attached to a row.
 * The row data is the Compound of the row item contained in the parent table row.
 */
public abstract class ValueTableCell extends TableCell {

    // Whether to prevent this cell's registration with the table.
    private boolean registrationSuppressed = false;


    public ValueTableCell() {
        super();

        setEditable(false);
        // A computed preferred height takes no fixed value, leaving the height to the
        // row.
        setPrefHeight(USE_COMPUTED_SIZE);

        // Register with the parent table once the cell is attached to a row.
        tableRowProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                // The listener removes itself on the first row change, so a cell registers and is
                // attached at most once.
                tableRowProperty().removeListener(this);
                final ConfigurableTableView table = (ConfigurableTableView)getTableView();
                // Suppression must be set before the cell gets a row; setting it later has no
                // effect.
                if (!registrationSuppressed) {
                    table.registerCell(ValueTableCell.this);
                }
                onTableAttached(table);
            }
        });
    }

    /**
     * Callback function after this cell has been detached from its table.
     */
    public void onDetach() {
    }

    /**
     * Callback function after this cell has been attached to the specified table.
     * @param table the table containing this cell
     */
    public void onTableAttached(ConfigurableTableView table) {
        assert table != null;
    }

    public String getTooltipText() {
        return null;
    }

    /**
     * Returns this cell's text value.
     * @return this cell's text value
     */
    public String getCellText() {
        return "";
    }

    /**
     * Prevents this cell from registering with its table when attached to a row.
     */
    public final void suppressRegistration() {
        registrationSuppressed = true;
    }

    /**
     * Returns the compound of this cell's row item.
     * @return the row data; null when there is no row or no row item
     */
    public final Compound getRowData() {
        TableRow row = getTableRow();
        // The row item is cast to BaseCompound, so every row item in a table using these cells
        // must be one.
        BaseCompound compound = row == null ? null : (BaseCompound)row.getItem();
        return compound == null ? null : compound.getCompound();
    }

    /**
     * Schedules a refresh of the cell's text and tooltip.
     */
    @Override
    public void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        // The refresh is deferred, so subclass text and tooltip methods run after the item update
        // has finished.
        FxThreads.runLater(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Refreshes the cell's text and tooltip from the current item (if any).
     */
    private void refresh() {
        // Empty or reused cells clear their text and tooltip, so a recycled cell shows no earlier
        // row's values.
        if (getItem() == null || isEmpty()) {
            setText("");
            setTooltip(null);
        } else {
            String text = getCellText();
            setText(StringUtils2.isEmpty(text) ? "" : text);
            String tooltipText = getTooltipText();
            if (StringUtils2.isEmpty(tooltipText)) {
                setTooltip(null);
            } else {
                if (getTooltip() == null) {
                    // The tooltip is made once per cell and then reused, getting only new text; it
                    // hides on scroll so it does not stay over rows that moved.
                    setTooltip(new ActionIcon() {
                        {
                            addEventHandler(ScrollEvent.SCROLL, new EventHandler() {
                                @Override
                                public void handle(Event event) {
                                    hide();
                                }
                            });
                        }
                    });
                }
                getTooltip().setText(tooltipText);
            }
        }
    }

    public final TableOwner getOwner() {
        ConfigurableTableView table = (ConfigurableTableView)getTableView();
        return table == null ? null : table.getOwner();
    }

}
