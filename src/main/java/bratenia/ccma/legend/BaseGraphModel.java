package bratenia.ccma.legend;

import bratenia.ccma.document.state.DocumentState;

/**
 * Document state of a graph that also owns the graph's legend: the lines drawn, grouped under the
 * legend keys below, with their labels, colours and visibility.
 */
public abstract class BaseGraphModel extends DocumentState {

    /** Legend groups and categories; compared by identity. A module's own lines, the sub line too, share one category. */
    public static final Object MODULET_CATEGORY = new Key("modulet-category");
    public static final Object LINE_GROUP = MODULET_CATEGORY;
    public static final Object OVERLAY_GROUP = MODULET_CATEGORY;
    /** The Processor's spectrum, CSI and tool lines share its one legend category. */
    public static final Object SPECTRUM_GROUP = MODULET_CATEGORY;
    public static final Object DEFAULT_GROUP = MODULET_CATEGORY;
    public static final Object DEFAULT_LINE_TYPE = MODULET_CATEGORY;
    public static final Object OVERLAY_LINE = MODULET_CATEGORY;
    public static final Object TOOL_LINE = MODULET_CATEGORY;
    public static final Object LEGEND_HEADER = new Key("legend-header");
    /** The Profiler's spectrum and sum lines make up its module category. */
    public static final Object MODULE_CATEGORY = OVERLAY_GROUP;

    private final LegendModel legend = new LegendModel();
    private boolean showLegend = true;

    public final LegendModel getLegendModel() {
        return legend;
    }

    public final LegendModel getLegend() {
        return legend;
    }

    /** Whether the legend is shown. */
    public boolean isShowLegend() {
        return showLegend;
    }

    public void setShowLegend(final boolean show) {
        if (show != showLegend) {
            showLegend = show;
            fireChange(LEGEND_HEADER);
        }
    }

    /** Releases this model, returning it to its defaults. */
    public void dispose() {
        reset();
    }

    /** Tells the listeners of the given change. */
    protected void notifyChanged(final Object what) {
        fireChange(what);
    }

    /** Tells the listeners of the given property that it changed. */
    protected void notifyListeners(final Object property) {
        fireChange(property);
    }

    private static final class Key {
        private final String name;

        private Key(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
