package bratenia.ccma.app.sublinecache;

import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.workload.Curve;
import bratenia.ccma.app.graph.view.workload.DiffModel;
import bratenia.ccma.widget.WidgetPane;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

/**
 * Compute the difference between two lines and render it.
 */
public class SubLineDiff extends ExtremaPathRenderer {

    /**
     * The subtractee.
     */
    private final ExtremaPathRenderer subtractee;

    /**
     * The subtractor.
     */
    private final ExtremaPathRenderer subtractor;

    /**
     * The diff model.
     */
    private final DiffModel diffModel;

    /**
     * Create a spectrum line that R = S1 - S2.
     *
     * @param subtractee the first spectrum
     * @param subtractor the second specturm
     * @param context the sub line context
     */
    public SubLineDiff(
        final ExtremaPathRenderer subtractee,
        final ExtremaPathRenderer subtractor,
        final SubLineContext context) {

        // The superclass constructor runs before the operands are checked or stored.
        super(context);

        Preconditions.checkArgument(subtractee != null);
        Preconditions.checkArgument(subtractor != null);

        this.subtractee = subtractee;
        this.subtractor = subtractor;

        // Puts the diff line at a fixed index in the widget pane so its stacking against other
        // lines stays the same.
        WidgetPane.setWidgetIndex(SubLineDiff.this, 35);
        // Uses the shared sub line key, the one the legend entry in SubLineLabel is registered
        // under.
        setKey(ObservableDocument.SUBLINE_KEY);
        // The legend line it is drawn as: its colour and visibility are the Difference entry's
        setLineId(ObservableDocument.SUBLINE_KEY);

        // Create a custom model and connect it to the two renderers.
        diffModel  = new DiffModel(subtractee, subtractor);

        // Add the curve observers.
        attachOperands();
    }

    /**
     * Observers must be detached before the superclass reset; the manager calls this on every
     * removal, otherwise the operands would keep this line alive.
     */
    @Override
    public void reset() {
        // Remove the curve observers.
        detachOperands();

        // Done with super
        super.reset();
    }

    /*
     * Observe the operands.
     */
    private void attachOperands() {
        observe(subtractee);
        observe(subtractor);
    }

    /*
     * Unobserve the operands.
     */
    private void detachOperands() {
        unobserve(subtractee);
        unobserve(subtractor);
    }

    /**
     * @return the subtractee
     */
    public ExtremaPathRenderer getSubtractee() {
        assert subtractee != null;

        return subtractee;
    }

    /**
     * @return the subtractor
     */
    public ExtremaPathRenderer getSubtractor() {
        assert subtractor != null;

        return subtractor;
    }


    /**
     * The range is ignored; the same diff model is returned for every range.
     */
    @Override
    public Curve getExtrema(final Range range) {
        assert diffModel != null;

        return diffModel;
    }
}
