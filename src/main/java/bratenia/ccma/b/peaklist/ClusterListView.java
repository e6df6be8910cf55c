package bratenia.ccma.b.peaklist;

import java.text.NumberFormat;

import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

/**
 * A list of the compound's clusters, by cluster number, in which several may be selected.
 */
abstract class ClusterListView extends ListView<Integer>
{
    /** the format of a cluster center, in ppm */
    static final NumberFormat CENTER_FORMAT = centerFormat();

    ClusterListView()
    {
        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        getStyleClass().add("cluster-list");
    }

    private static NumberFormat centerFormat()
    {
        final NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(4);
        format.setMaximumFractionDigits(4);
        return format;
    }
}
