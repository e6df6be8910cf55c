package bratenia.ccma.chart.overlaybase;

import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.legend.SelectionHighlighter;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.widget.WidgetPane;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.WeakHashMap;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Rectangle2D;

/**
 * A node that rebuilds itself during layout. A refresh is requested by {@code requestRefresh()} and performed in
 * {@code layoutChildren()} when the node is visible or has dependents.
 *
 * <p>State Attachment: A flag marking whether this node needs to refresh.<br>
 * State Expiration: When {@code onRefresh()} has been called during layout.
 */
public class LayoutRefreshingNode extends SelectionHighlighter
{
    /**
     * Default Constructor
     * 
     * @param host the view hosting this node
     */
    public LayoutRefreshingNode(GraphView host)
    {
        this(host, false);
    }

    /**
     * Assigns the host and installs the visibility and widget listeners.
     *
     * @param host the view hosting this node
     * @param batched whether this node batches its response to the given host's events
     */
    public LayoutRefreshingNode(GraphView host, boolean batched)
    {
        super(host, batched);

        // Checked after super because the super call must come first; the getters below depend on
        // these never being null.
        Preconditions.checkArgument(host != null);
        Preconditions.checkArgument(host.getGraphModelProvider() != null);
        Preconditions.checkArgument(host.getSpectrumView() != null);

        this.host = host;
        this.addVisibilityListeners();
    }

    /**
     * Removes listeners provided by this node.
     */
    @Override
    public void reset()
    {
        // An empty whitelist removes every refresh listener this node installed; the assert
        // confirms that all are gone.
        this.setRefreshTriggers(new RefreshTrigger[]{});
        assert(this.spectrumListener == null
                && this.zoomInvalidationListener == null
                && this.spectrumInvalidationListener == null
                && this.zoomAxisListener == null
                && this.screenSpaceInvalidationListener == null);
        this.removeVisibilityListeners();
        this.visibilityListener = null;
        super.reset();
    }

    /**
     * Installs listeners that request a refresh when this node becomes visible or a widget is set.
     */
    private void addVisibilityListeners()
    {
        visibilityListener = (source, oldValue, newValue) -> {
            // Only becoming visible triggers a refresh; a refresh requested while hidden stays
            // pending until then.
            if((Boolean) newValue) { this.requestRefresh(); } else { this.layerChanged(); }
        };
        this.visibleProperty().addListener(visibilityListener);
        valueListener = (source, oldValue, newValue) -> {
            if(newValue != null) { this.requestRefresh(); }
        };
        this.parentPaneProperty().addListener(valueListener);
    }

    /**
     * Removes the listeners installed by {@link #addVisibilityListeners() addVisibilityListeners}.
     */
    private void removeVisibilityListeners()
    {
        this.visibleProperty().removeListener(visibilityListener);
        this.parentPaneProperty().removeListener(valueListener);
    }

    /**
     * Removes and installs listeners on the plot canvas that trigger a refresh.  This replaces all triggers previously
     * set by this method.
     *
     * @param triggers a whitelist of triggers; listeners for triggers not in this list will be removed
     */
    protected final void setRefreshTriggers(RefreshTrigger...triggers)
    {
        triggers = triggers == null ? new RefreshTrigger[]{} : triggers;
        Set<RefreshTrigger> triggerSet = ImmutableSet.copyOf(triggers);
        SpectrumPlotCanvas chartData = this.getChartData();
        // One listener instance is shared among the properties, so each property registers and
        // removes the same object.
        InvalidationListener refreshListener = obs -> follow(this::requestRefresh);

        if(triggerSet.contains(RefreshTrigger.SPECTRUM))
        {
            // The null checks keep repeated calls from registering a listener twice.
            if(this.spectrumListener == null)
            {

                this.spectrumListener = state -> this.requestRefresh();
                this.getChartEvents().addStateListener(this.spectrumListener, GraphState.GraphProperty.SPECTRUM);
            }
            if(this.spectrumInvalidationListener == null)
            {
                this.spectrumInvalidationListener = refreshListener;
                chartData.viewportProperty().addListener(this.spectrumInvalidationListener);
            }
        }
        else
        {
            if(this.spectrumListener != null)
            {
                this.getChartEvents().removeStateListener(this.spectrumListener);
                this.spectrumListener = null;
            }
            if(this.spectrumInvalidationListener != null)
            {
                chartData.viewportProperty().removeListener(this.spectrumInvalidationListener);
                this.spectrumInvalidationListener = null;
            }
        }

        if(triggerSet.contains(RefreshTrigger.ZOOM))
        {
            if(this.zoomInvalidationListener == null)
            {
                this.zoomInvalidationListener = refreshListener;
                chartData.zoomViewportProperty().addListener(this.zoomInvalidationListener);
            }
            if(this.zoomAxisListener == null)
            {
                this.zoomAxisListener = refreshListener;
                chartData.getZoomController().rangeProperty().addListener(this.zoomAxisListener);
            }
        }
        else
        {
            if(this.zoomInvalidationListener != null)
            {
                chartData.zoomViewportProperty().removeListener(this.zoomInvalidationListener);
                this.zoomInvalidationListener = null;
            }
            if(this.zoomAxisListener != null)
            {
                chartData.getZoomController().rangeProperty().removeListener(this.zoomAxisListener);
                this.zoomAxisListener = null;
            }
        }

        if(triggerSet.contains(RefreshTrigger.SCREEN_SPACE))
        {
            if(this.screenSpaceInvalidationListener == null)
            {
                this.screenSpaceInvalidationListener = refreshListener;
                chartData.plotAreaProperty().addListener(this.screenSpaceInvalidationListener);
            }
        }
        else
        {
            if(this.screenSpaceInvalidationListener != null)
            {
                chartData.plotAreaProperty().removeListener(this.screenSpaceInvalidationListener);
                this.screenSpaceInvalidationListener = null;
            }
        }
    }

    /**
     * Performs a pending refresh when a widget is present and this node is visible or has dependents, then requests
     * a refresh of the dependents.
     */
    @Override
    protected void layoutChildren()
    {
        if(this.needsRefresh && this.getParentPane() != null)
        {
            // Called on every layout pass with a pending refresh and a widget, even when the
            // refresh is postponed by visibility.
            this.beforeRefresh();
            boolean dependentSet = (this.dependents != null && !this.dependents.isEmpty());
            // Hidden nodes still refresh when another node follows them, so dependents never see
            // stale data.
            if(this.isVisible() || dependentSet)
            {
                follow(this::onRefresh);
                // Cleared only after onRefresh, so a hidden node without dependents stays pending.
                this.needsRefresh = false;
                if(this.dependents != null)
                {
                    Set<LayoutRefreshingNode> visited = this.dependents.keySet();
                    for(LayoutRefreshingNode node : visited)
                    {
                        // Dependents refresh on their own next layout pass, not within this call.
                        follow(node::requestRefresh);
                    }
                }
            }
        }

        super.layoutChildren();
    }

    /** With true, asks for a first refresh now that the node's triggers are set. */
    protected final void setRefreshEnabled(boolean enabled)
    {
        if (enabled)
        {
            this.requestRefresh();
        }
    }

    /**
     * Marks this node for refresh on the next layout pass.
     */
    protected void requestRefresh()
    {
        // Fails when called off the FX thread; needsRefresh and layout requests are not
        // synchronized.
        FxThreads.checkThread(true);
        this.needsRefresh = true;
        this.setNeedsLayout(true);
        this.layerChanged();
    }

    /** Tells the plot that this layer is to be drawn anew or is hidden, unless that follows a refresh or the geometry. */
    private void layerChanged()
    {
        if(host != null && following == 0) { getChartData().layerChanged(); }
    }

    /**
     * Runs a refresh, or a request of one, that follows the plot's geometry, a node's refresh or the mouse: the refreshes
     * it asks for do not tell the plot that a layer changed (the overview follows the geometry and that node by itself,
     * and shows nothing that follows the mouse).
     */
    protected static void follow(Runnable refresh)
    {
        following++;
        try { refresh.run(); } finally { following--; }
    }

    /**
     * Override with the behavior that builds the children of LayoutRefreshingNodes.
     */
    protected void onRefresh() {}

    /**
     * Called during layout before a pending refresh is attempted.
     */
    protected void beforeRefresh() { updateVisibilityFilters(); }

    /** Sets the filters (conditions under which the node stays hidden); nodes extend it. */
    protected void updateVisibilityFilters() { updateConditions(); }

    /** Sets the conditions under which the node is disabled (see {@link #check}); nodes extend it. */
    protected void updateConditions() { updateStateFlags(); }

    /** Sets the node's state flags from the model's state; nodes extend it. */
    protected void updateStateFlags() { updateFilters(); }

    /** Sets the node's filters from the model's state; nodes extend it. */
    protected void updateFilters() { updateRequirements(); }

    /** Sets the conditions the node requires (it is disabled while one fails); nodes extend it. */
    protected void updateRequirements() { updateStyleClasses(); }

    /** Sets the node's style classes from the model's state; nodes extend it. */
    protected void updateStyleClasses() { updateDisableReasons(); }

    /** Sets the reasons the node is disabled for (such as no spectrum); nodes extend it. */
    protected void updateDisableReasons() { updateDragStates(); }

    /** Sets whether the node's drags are possible now; drag tools extend it. */
    protected void updateDragStates() {}

    /** Hooks the node up to its chart once built: asks for its first refresh. */
    public void attach() { requestRefresh(); }

    /** Marks the node for refresh; the name many nodes use for {@link #requestRefresh()}. */
    protected void invalidate() { requestRefresh(); }

    /**
     * Gets the region in this node's parent's coordinate system that this node will work within.
     */
    @Override
    protected final Rectangle2D getRegion(WidgetPane widget)
    {
        return ((SpectrumPlotCanvas)widget).getPlotArea();
    }

    /**
     * Registers this node with the given node, so that this node is refreshed whenever the given node refreshes.
     *
     * @param dependent the node whose refreshes this node follows
     */
    public final void addDependent(LayoutRefreshingNode dependent)
    {
        FxThreads.checkThread(true);
        Preconditions.checkArgument(dependent != null);
        if(dependent.dependents == null)
        {
            // Weak keys let a following node be garbage collected without calling removeDependent.
            dependent.dependents = new WeakHashMap<>();
        }
        // Stores this node in the given node's map; the given node's layout then refreshes this
        // node.
        dependent.dependents.put(this, null);
    }

    /**
     * Unregisters this node from the given node's refreshes if present.
     *
     * @param dependent the node whose refreshes this node no longer follows
     */
    public final void removeDependent(LayoutRefreshingNode dependent)
    {
        FxThreads.checkThread(true);
        Preconditions.checkArgument(dependent != null);
        if(dependent.dependents != null)
        {
            dependent.dependents.remove(this);
        }
    }

    public GraphView getHost()
    {
        return this.host;
    }

    public GraphState getChartEvents()
    {
        return this.host.getGraphModelProvider();
    }

    public SpectrumPlotCanvas getChartData()
    {
        return this.host.getSpectrumView();
    }

    /** The names the layers use for {@link #getChartData()}, {@link #getChartEvents()} and {@link #getHost()}. */
    public SpectrumPlotCanvas getChart()
    {
        return getChartData();
    }

    public SpectrumPlotCanvas getSpectrum()
    {
        return getChartData();
    }

    public GraphState getGraphState()
    {
        return getChartEvents();
    }

    public GraphView getGraphView()
    {
        return getHost();
    }

    /** The host's document (state) the node shows. */
    public DocumentState getLines()
    {
        return getHost().getDocumentState();
    }

    public GraphView getApplication()
    {
        return getHost();
    }

    /** Same as {@link #requestRefresh()}. */
    protected void refreshLayout()
    {
        requestRefresh();
    }

    private InvalidationListener screenSpaceInvalidationListener = null;
    private InvalidationListener zoomInvalidationListener = null;
    private InvalidationListener spectrumInvalidationListener = null;
    private InvalidationListener zoomAxisListener = null;
    private StateListener spectrumListener = null;
    private WeakHashMap<LayoutRefreshingNode,Object> dependents = null;
    private final GraphView host;
    private boolean needsRefresh = true;
    private static int following = 0;
    private ChangeListener visibilityListener;
    private ChangeListener valueListener;

    public enum RefreshTrigger { SPECTRUM, SCREEN_SPACE, ZOOM }
}
