/*
 * Adds an item at the top of the graph zoom context menu that applies a selection action at the
 * ppm position under the mouse. Each time canShow runs, it converts the mouse x from view
 * coordinates through points to ppm. It stores that value as the item's user data, labels the item
 * with it, and disables the item while there is no channel map. The item's action reads the stored
 * value back, so the action always uses the position from the last showing.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.graph.chart.AxisConfig;
import bratenia.ccma.graph.view.ZoomContextMenu;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.ui.menu.ActionItem;
import bratenia.ccma.core.ui.text.format.ConcentrationFormat;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.controller.action.SelectionAction;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Graph context menu with an item that filters by the location under the mouse.
 */
final class LocationFilterMenu extends ZoomContextMenu {
    /** Location filter icon. */
    static final Image FILTER_ICON = IconLoader.load("/graphics/icons/profiler/24x24/location.filter.png");

    private final ActionItem filterItem = new ActionItem();
    private final ProfilerApplication host;
    /**
     * Formats ppm values for the label with at most two fraction digits.
     */
    private final ConcentrationFormat numberFormat;


    public LocationFilterMenu(ProfilerApplication app) {
        super(app);
        Preconditions.checkArgument(app != null);

        host = app;

        this.numberFormat = new ConcentrationFormat(Unit.PPM);
        numberFormat.setMaximumFractionDigits(2);

        this.filterItem.setGraphic(new ImageView(FILTER_ICON));
        // The handler builds a zero-width range from ppm to ppm using the value canShow stored, so
        // canShow must run before the item can fire.
        this.filterItem.setOnAction(ev -> {
            Double ppm = (Double) this.filterItem.getUserData();
            SelectionAction action = new SelectionAction(host, new Range(ppm, ppm), true);
            host.applyAction(action);
        });
    }

    @Override
    protected boolean canShow(Node owner) {
        // Location under the mouse, in ppm
        Point2D mouse = host.getProfilerView().getMousePosition();
        SpectralAxis conv = host.getOverlayLines().getSpectralAxis();
        // The mouse x is mapped to the visible axis value, then converted from points to ppm with
        // the current spectral axis.
        double point = ((AxisConfig) host.getProfilerView()).toVisible(mouse.getX(), true);
        double ppm = conv.convertAxisUnit(Unit.PTS, Unit.PPM, point);

        // new label
        this.filterItem.setText(Messages.printf(Messages.graphPopupMenuLocFilterText$, this.numberFormat.format(ppm),
                Unit.PPM.getSymbol()));
        this.filterItem.setUserData(ppm);
        ChannelMap channels = host.getOverlayLines().getChannelMap();
        this.filterItem.setDisable(channels == null);

        // The superclass decides first; then the filter item and a separator are inserted at
        // positions 0 and 1, above the other items.
        boolean result = super.canShow(owner);

        // add items...
        getItems().add(0, this.filterItem);
        getItems().add(1, new SeparatorMenuItem());

        return result;
    }

}
