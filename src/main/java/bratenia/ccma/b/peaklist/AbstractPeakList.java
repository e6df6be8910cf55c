package bratenia.ccma.b.peaklist;

import bratenia.ccma.core.model.compound.cluster.ClusterIndex;

import java.text.NumberFormat;

import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

/**
 * A list of peaks of the compound, by cluster and place, in which several may be selected.
 */
abstract class AbstractPeakList extends ListView<ClusterIndex>
{
    /** the format of a peak position, in ppm */
    static final NumberFormat FORMAT = ClusterListView.CENTER_FORMAT;

    AbstractPeakList()
    {
        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        getStyleClass().add("peak-list");
    }
}
