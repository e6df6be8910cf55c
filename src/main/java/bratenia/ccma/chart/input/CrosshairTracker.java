package bratenia.ccma.chart.input;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.chart.overlaybase.LayoutRefreshingNode;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.core.ui.widgets.handlers.KeyEventHandler;
import bratenia.ccma.core.ui.widgets.properties.BoundsWrapper;
import bratenia.utils.BoundsUtils;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Rectangle;

/**
 * <p>Overlay that tracks the mouse over the chart with an invisible rectangle covering the chart's bounds
 * and exposes the mouse position, clamped to the plot area.</p>
 * 
 * <p>The style classes "user-input-disabled" and "no-spectrum-loaded" follow the chart state.
 * An action for the escape key can be set with {@link #setEscapeAction(Runnable)}.</p>
 */
public abstract class CrosshairTracker extends LayoutRefreshingNode
{    
    /**
     * Invisible rectangle covering the chart bounds that receives the mouse events.
     */
    private final Rectangle crosshair = new Rectangle();
    
   /**
     * Mouse location, clamped to the plot area.  Set by {@link #mouseHandler}.
     */
	private final ReadOnlyObjectWrapper<Point2D> mousePosition =
		new BoundsWrapper( Point2D.ZERO )
		{
			public void setValidated( Point2D value )
			{
				value = value == null ? Point2D.ZERO : value;
				// Every stored position is clamped to the plot area, whatever value is passed in.
				value = BoundsUtils.clamp( value, CrosshairTracker.this.getChartData().getPlotArea() );
				super.set( value );
			}

			@Override
			public void set( Object value )
			{
				this.setValidated( (Point2D) value );
			}
		};

	/**
     * @see #enabledProperty()
     */
    private BooleanProperty enabled = new SimpleBooleanProperty( true );

    /**
     * Updates the current mouse location when the user hovers over the crosshair.
     */
    private DialogEventFilter mouseHandler;
    
    /**
     * Refreshes the style classes when the user input setting or the spectrum changes.
     */
    private StateListener chartListener;

    @SuppressWarnings( {"unchecked", "rawtypes"} )
	public CrosshairTracker( GraphView chart )
    {
        // The false flag is passed through to the superclass.
        super( chart, false );
        // This turns off mouse transparency so the crosshair rectangle can receive events.
        this.setMouseTransparent( false );
        this.bindCrosshair();
		this.installListeners();
    }
    
	// ---------
	// DESTROY
	// ---------
	@Override
	public void dispose()
	{
		// The handlers are removed before the superclass disposes, while the crosshair and chart
		// state can still be reached.
		this.removeListeners();
		// This removes any escape filter still installed on the scene.
		this.setEscapeAction( null );
		super.dispose();
	}

	// ---------------
	// INSTALL REMOVE
	// ---------------
    /**
     * Installs the mouse handler on the crosshair and the listener on the chart state.
     * 
     * @see #removeListeners()
     */
	@SuppressWarnings( "unchecked" )
	private void installListeners()
    {
        {    
            // Tracks the mouse position within the bounds
    		this.mouseHandler = ( Event raw ) -> {
                MouseEvent me = (MouseEvent) raw;
                // The event is retargeted so that its coordinates are in this node's space.
                me = this.retarget( me );
		        Point2D point = new Point2D( me.getX(), me.getY() );
		        Rectangle2D bounds = this.toRectangle( this.boundsProperty() );
		        // The point is first clamped to this node's bounds, then to the plot area inside
		        // mousePosition.
		        point = bounds == null ? point : BoundsUtils.clamp( point, bounds );
                this.mousePosition.set( point );
            };
        }

        // Attach listeners
        this.crosshair.addEventHandler( MouseEvent.MOUSE_ENTERED, this.mouseHandler );
        this.crosshair.addEventHandler( MouseEvent.MOUSE_MOVED, this.mouseHandler );
        this.crosshair.addEventHandler( MouseEvent.MOUSE_DRAGGED, this.mouseHandler );
        // Clicks update the position too, so a click with no prior move still reports the current
        // point.
        this.crosshair.addEventHandler( MouseEvent.MOUSE_CLICKED, this.mouseHandler );
        
        // Refresh on user input and spectrum changes
        this.chartListener = ( StateEvent ) -> { this.beforeRefresh(); };
        // Only user-input and spectrum changes refresh the style classes.
        this.getChartEvents().addListener( this.chartListener, ChangeSource.UpdateCause.USER_INPUT, GraphProperty.SPECTRUM );
    }
    
   /**
     * Removes the listeners originally assigned with {@link #installListeners()}.
     * 
     * @see #installListeners()
     */
    private void removeListeners() 
    {
        this.crosshair.removeEventHandler( MouseEvent.MOUSE_ENTERED, this.mouseHandler );
        this.crosshair.removeEventHandler( MouseEvent.MOUSE_MOVED, this.mouseHandler );
        this.crosshair.removeEventHandler( MouseEvent.MOUSE_DRAGGED, this.mouseHandler );
        this.crosshair.removeEventHandler( MouseEvent.MOUSE_CLICKED, this.mouseHandler );
        
        // The same listener instance must be passed here as at install time for removal to take
        // effect.
        this.getChartEvents().removeListener( this.chartListener );
    }
    
	// ---------
	// BINDINGS
	// ---------
	/**
	 *  Creates the bindings and positioning behavior.
	 */
    private void bindCrosshair()
    {
        ReadOnlyObjectProperty<?> chartSeriesBoundsProperty = this.getChartData().boundsProperty();

        DoubleBinding x, y, width, height;
        // selectDouble follows the bounds property, so the rectangle tracks the chart bounds as
        // they change.
        x = Bindings.selectDouble( chartSeriesBoundsProperty, "minX" );
        y = Bindings.selectDouble( chartSeriesBoundsProperty, "minY" );
        width = Bindings.selectDouble( chartSeriesBoundsProperty, "width" );
        height = Bindings.selectDouble( chartSeriesBoundsProperty, "height" );

        this.crosshair.xProperty().bind( x );
        this.crosshair.yProperty().bind( y );
        this.crosshair.widthProperty().bind( width );
        this.crosshair.heightProperty().bind( height );

        // Invisible; only used to receive the mouse events.
        this.crosshair.setOpacity( 0 );
        
        // The crosshair must be a child of this node to receive mouse events.
        super.getChildren().add( this.crosshair );
    }

    @Override
    protected void beforeRefresh()
    {
    	super.beforeRefresh();
    	GraphState chartEvents = this.getChartEvents();
        // Each style class is added or removed to match the current state.
        this.toggleStyleClass( !chartEvents.isUserInputEnabled(), "user-input-disabled");
        this.toggleStyleClass( chartEvents.getSpectrum() == null, "no-spectrum-loaded");
    }

	// -------
    // GETTERS
    // -------
    /**
     * Determines if this widget is enabled.
     * 
     * @return the enabled property.
     */
    protected final BooleanProperty enabledProperty()
    {
        return this.enabled;
    }

	/**
	 * Sets the action run when the escape key is pressed.
	 * 
	 * @param action to run, or null to remove the current one.
	 */
    protected final void setEscapeAction( Runnable action )
    {
    	// Any previous filter is removed first, so at most one escape filter is ever installed.
    	if ( this.escapeFilter != null )
    	{
    		// The filter is removed from the scene it was installed on, even if this node has
    		// since left that scene.
    		this.escapeScene.removeEventFilter( KeyEvent.KEY_PRESSED, this.escapeFilter );
    		this.escapeFilter = null;
    		this.escapeScene = null;
    	}
    	
    	if ( action != null )
    	{
	    	this.escapeFilter = ( KeyEvent raw ) ->
		    		{
		    			KeyEvent ke = (KeyEvent) raw;
		    			if ( KeyCombination.valueOf( "ESC" ).match( ke ) )
		    			{
		    				action.run();
		    				// Consuming the key stops other handlers from also acting on escape.
		    				ke.consume();
		    			}
		    		};
	        this.escapeScene = this.getScene();
	        this.escapeScene.addEventFilter( KeyEvent.KEY_PRESSED, this.escapeFilter );
    	}
    }
    private KeyEventHandler escapeFilter;
    private Scene escapeScene;
    
    /**
     * The crosshair overlaying the chart to track the mouse behavior.
     * 
     * @return the crosshair.
     */
    protected final Rectangle getCrosshair()
    {
        return this.crosshair;
    }
    
    /**
     * The mouse position, clamped to the plot area.
     * @return the value of the mouse's position.
     */
    protected final ReadOnlyProperty mousePositionProperty()
    {
    	return this.mousePosition.getReadOnlyProperty();
    }
}
