package bratenia.ccma.dialog.clusterids;

import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.widgets.DualListView;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.ui.widgets.ListCellDropHandler;
import bratenia.ccma.customizer.Messages;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Font;

/**
 * Class to display and reorder cluster IDs.  
 * Items that have been moved also show their original ID.
 */
final class ClusterIdListView
    extends DualListView
{
    /** Standard decimal format object. */
    private NumberFormat peakFormat = new ConcentrationFormat(Unit.PPM);
    /** Compound instance. */
    private final Compound compound;
    /** Drag and drop format used for cluster IDs. */
    private DataFormat clusterDataFormat = new DataFormat("application/x-java-cluster-id-" + hashCode());

    /**
     * Constructor for ClusterListView object.
     * 
     * @param compound Compound being customized
     */
    public
        ClusterIdListView(final Compound compound)
    {
        // Validate input
        Preconditions.checkNotNull(compound);
        this.compound = compound;

        // Single selection only
        getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        // Preferred size of the list
        setPrefSize(UiScale.scale(35), UiScale.scale(15));

        // Find the indent that fits the longest label
        double indent = 0;
        ClusterIdCell cell = new ClusterIdCell(0.0);
        // Scale the default font
        Font cellFont = Font.getDefault();
        cellFont = Font.font(cellFont.getSize() * UiScale.factor);

        indent = getPrefWidth() / 4;
        for (int i = 0; i < compound.getClusterCount(); i++)
        {
            getItems().add(i);
            cell.updateIndex(i);
            cell.updateCell(i, false);
            final double textWidth = StringUtils2.textWidth(cell.label.getText(), cellFont);
            indent = Math.min(indent, ((getPrefWidth() - 20) - textWidth) / 2);
        }

        // Add the listener and install the cell factory
        final ClusterReorderHandler reorderHandler = new ClusterReorderHandler();
        final double finalIndent = indent;
        this.setCellFactory(listView -> {
            ClusterIdCell idCell = new ClusterIdCell(finalIndent);
            reorderHandler.installHandlers(idCell);
            return idCell;
        });
    }


    /**
     * Moves the item to the given position.
     */
    void moveItem(final Integer item, final int index)
    {
        // Validate input
        Preconditions.checkElementIndex(item, getItems().size());
        Preconditions.checkElementIndex(index, getItems().size() + 1);

        // Figure out where we're covering and where we're going.  Do so by adding a new one at the
        // desired position, and removing the original position.
        final int origIndex = getItems().indexOf(item);
        getItems().add( (index - 1 == origIndex) ? index + 1 : index, item);
        getItems().remove(index < origIndex ? origIndex + 1 : origIndex);
        getSelectionModel().clearAndSelect(getItems().indexOf(item));
    }
    
    
    /**
     * Simple class to handle moving of list cells.
     */
    private class ClusterReorderHandler
        extends ListCellDropHandler
    {
        /**
         * Basic constructor.
         */
        protected ClusterReorderHandler()
        {
            super(clusterDataFormat);
        }

        
        @Override
        protected boolean isAcceptingCell(@SuppressWarnings("rawtypes") final ListCell cell)
        {
            return true;
        }


        @SuppressWarnings("rawtypes")
        @Override
        protected void handleDrop(final ListCell cell, final DragEvent event)
        {
            final Integer item;

            item = (Integer) event.getDragboard().getContent(clusterDataFormat);

            // Insert above the cell when dropped in its upper half, otherwise below it
            final boolean topZone = isDropInUpperHalf(cell, event);
            final int index0 = (topZone ? cell.getIndex() : (cell.getIndex() + 1));
            final int index1 = (index0 < 0 ? 0 : index0);
            final int index2 = (index1 > getItems().size() ? getItems().size() : index1);

            final int origIdx = getItems().indexOf(item);
            // Dropping right next to its own position leaves the item where it is
            final boolean jobStays = (((index2 > origIdx) && ((index2 - origIdx) == 1) && topZone) || ((origIdx == index2) && (!topZone)));
            if (! item.equals(cell.getItem()) && (! jobStays))
            {
                moveItem(item, index2);
            }
        }
    }

    /**
     * Cell to give container for integer values in the listview. 
     */
    private class ClusterIdCell
        extends ListCell
    {
        private Label label = new Label();
        
        /**
         * Constructor.
         * 
         * @param indent Current indent amount
         */
        private ClusterIdCell(final double indent)
        {
            label.setPadding(new Insets(0, 0, 0, indent));

            setOnDragDetected((DialogEventFilter)event ->
            {
                final Integer selected = (Integer) getListView().getSelectionModel().getSelectedItem();

                if (selected != null)
                {
                    final Dragboard dragboard = getListView().startDragAndDrop(TransferMode.MOVE);
                    final ClipboardContent clipboardContent = new ClipboardContent();
                    clipboardContent.put(clusterDataFormat, selected);
                    dragboard.setContent(clipboardContent);
                    event.consume();
                }
            });
        }

        
        protected void updateCell(final Integer item, final boolean empty)
        {
            super.updateItem(item, empty);

            if ((item == null) || isEmpty())
            {
                setText("");
                label.setText("");
            }
            else
            {
                final int clusterID = item;
                final int pos = this.getIndex();
                String was = "";
                
                // Was string just tells us if we've moved it.
                if (clusterID != pos)
                {
                    was = Messages.printf(Messages.manageClusterIDsListCellWasText$, clusterID);
                }
                
                String bucketText = "";

                // Peak position and cluster label.
                final String bucketName = Messages.printf(Messages.manageClusterIDsListCellPeakText$,
                 		peakFormat.format(compound.getPeakCenter(clusterID)),
                		((ClusteredCompound) compound).getClusterLabel(clusterID));

                setGraphic(label);
                label.setText(Messages.printf(Messages.manageClusterIDsListCellText$, pos, bucketName, was));
            }
        }
        
        @Override
        protected void updateItem(final Object item, final boolean empty)
        {
            updateCell((Integer)item, empty);
        }
    }
}
