/*
 * Draws a thick, medium-alpha line for one compound on the profiler graph, coloured through a
 * CompoundColoring dependent, and lets a plain primary press select that compound. Visibility
 * filters are set while there is no channel map, while the compound's concentration is zero, or
 * while it is already the single selected compound. The fit-model and selection listeners
 * re-evaluate these filters, and dispose removes them along with the mouse handler.
 */
package bratenia.ccma.h.selection;

import bratenia.ccma.core.data.compound.ref.CompoundId;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.Emphasis;
import bratenia.ccma.chart.overlaybase.StyledShapeOverlay.StyleFlag;
import javafx.event.EventHandler;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.core.ui.widget.WidgetEvents;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.profiler.style.CompoundColoring;
import bratenia.utils.ObjectUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * A line on the profiler graph which relays compound selection events.
 */
final class CompoundSelectionLine2 extends PeakCompareBaseView {
    /**
     * Fixed at construction and checked non-null; every listener and filter compares against it.
     */
    private final CompoundId compound;

    /** Fired when the concentration fit changes. */
    private ChangeListener2 compoundListener;
    /** Fired when the selected compounds change. */
    private StateListener selectionListener;

    private EventHandler mousePressedHandler;


    /**
     * The null check runs before any listener can use the compound, and the closing requestRefresh
     * draws the line once the listeners are in place.
     */
    public CompoundSelectionLine2(ProfilerApplication host, CompoundId cmpdId) {
        super(host, true);

        Preconditions.checkNotNull(cmpdId);
        this.compound = cmpdId;
        setFlags(new StyleFlag[] { StyleFlag.THICK });
        setEmphasis(Emphasis.MED_ALPHA);

        CompoundColoring coloring = new CompoundColoring(host, this, cmpdId);
        addDependent(coloring);

        // Index 37 places the line between the sum line selector (30) and the peak compare ghost
        // (40) that ProfilerView adds.
        WidgetPane.setWidgetIndex(this, 37);

        installListeners();
        requestRefresh();
    }

    @Override
    public void dispose() {
        removeListeners();

        super.dispose();
    }

    private void installListeners() {
        // Removing first makes a repeated install replace the earlier listeners instead of
        // stacking them; on the first call the fields are still null.
        removeListeners();

        compoundListener = new ModelListener() {
            @Override
            public void concentrationChanged(CompoundId cmpdKey, Concentration old, Concentration value, boolean adjusting) {
                // Only a settled concentration change of this compound re-evaluates the filters,
                // since the conc-is-zero filter depends on it.
                if ( !adjusting && cmpdKey.equals(compound) ) {
                    updateVisibilityFilters();
                }
            }

            @Override
            public void modelChanged(boolean adjusting) {
                if ( !adjusting ) {
                    updateVisibilityFilters();
                }
            }
        };
        getModel().getLines().addListener(false, compoundListener);

        selectionListener = obj -> {
            CompoundId selected = getModel().getSingleCompound();

            // Keeps the cmpd-already-selected filter in step with selection changes without
            // re-checking the concentration filter.
            setFilter(compound.equals(selected), "cmpd-already-selected");
        };
        getModel().addListener(selectionListener, OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR);

        // Select this compound and forward the press to the compound selection line
        mousePressedHandler = given -> {
            MouseEvent event = (MouseEvent) given;
            // Only an unmodified primary press selects; presses with shift, shortcut or alt are
            // left alone by this handler.
            if ( (event.getButton() == MouseButton.PRIMARY)
                    && !event.isShiftDown() && !event.isShortcutDown() && !event.isAltDown() ) {
                getModel().setSelectedCompounds(ImmutableSet.of(compound));

                // After selecting, the same press is redispatched to the widget with id
                // compound-selection-line under the same root, so that widget can go on handling
                // it.
                Widget dest = (Widget) getRoot().lookup("#compound-selection-line");
                assert dest != null;
                WidgetEvents.dispatch(event, this, dest);
            }
        };
        setOnMousePressed(mousePressedHandler);
    }

    private void removeListeners() {
        getModel().getLines().removeListener(compoundListener);
        getModel().removeListener(selectionListener);
        setOnMousePressed(null);
    }

    @Override
    protected void updateVisibilityFilters() {
        super.updateVisibilityFilters();

        ChannelMap channels = getModel().getChannelMap();
        // A null channel map sets the filter without calling getConcentration, so nothing is
        // dereferenced on null.
        setFilter(channels == null || channels.getConcentration(compound).isZero(), "conc-is-zero");

        CompoundId selected = getModel().getSingleCompound();
        setFilter(ObjectUtils.equal(compound, selected), "cmpd-already-selected");
    }

    @Override
    protected Set getBackingSet() {
        return null;
    }

    @Override
    protected CompoundId getCompoundId() {
        return compound;
    }
}
