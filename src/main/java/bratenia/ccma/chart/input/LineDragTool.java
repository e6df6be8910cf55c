package bratenia.ccma.chart.input;

import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.beans.property.ReadOnlyProperty;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 * <p>{@link CrosshairTracker} that draws a vertical line at the mouse position across the plot area
 * and reports primary-button presses or clicks in data coordinates to
 * {@link #onDrag(Point2D, boolean, MouseEvent)}.</p>
 */
public abstract class LineDragTool extends CrosshairTracker
{ 
	/**
	 * True if the tool fires on the mouse press rather than the click.
	 */
    private final boolean firesOnPress;
    
    /**
     * Handles primary-button presses or clicks on {@link #getCrosshair()}.
     */
    private DialogEventFilter mouseHandler;

    /**
     * Creates a tool that fires on mouse press.
     * @param chart
     */
    public LineDragTool( GraphView chart ) 
    {
        this( chart, true );
    }
    
    /**
     * Creates a tool that fires on mouse press or on mouse click.
     * 
     * @param chart
     * @param firesOnPress - true if actions on mouse pressed rather than clicked.
     * @see #LineDragTool(GraphView)
     */
    @SuppressWarnings( {"unchecked", "rawtypes"} )
	public LineDragTool( GraphView chart, boolean firesOnPress ) 
    {
        super( chart );
        this.firesOnPress = firesOnPress;
        
        // This runs after the superclass constructor, so the line is added above the crosshair
        // rectangle.
        this.bindCrosshair();
        this.installListeners();
        this.installPressAction();
    }
    
   /**
     * Installs the mouse handler on the crosshair for presses or clicks.
     * 
     * @see #removeListeners()
     */
	@SuppressWarnings( "unchecked" )
	private void installListeners()
	{
    	// Mouse listener
    	this.mouseHandler = ( Event raw ) -> {
            MouseEvent me = (MouseEvent) raw;
            if ( me.getButton() == MouseButton.PRIMARY && 
                    ( this.firesOnPress || 
                      me.isStillSincePress() ) )
            {
                // The event is consumed before the callback runs, so it goes no further even if
                // the callback throws.
                me.consume();
                // Retarget the event to this node
                me = this.retarget( me );
                // The clamped tracked position is used, not the raw event coordinates.
                Point2D value = (Point2D) this.mousePositionProperty().getValue();
                // Convert to data coordinates
                value = this.getChartData().toDataPoint( value );
                // Run callback
                this.onDrag( value, me.isShortcutDown(), me );
            }
        };
        // Exactly one event type is registered; removeListeners must choose the same one from
        // firesOnPress.
        if ( this.firesOnPress )
        {
            this.getCrosshair().addEventHandler( MouseEvent.MOUSE_PRESSED, this.mouseHandler );
        }
        else
        {
        	this.getCrosshair().addEventHandler( MouseEvent.MOUSE_CLICKED, this.mouseHandler );
        }
    }
    
	// ---------
	// DESTROY
	// ---------
	@Override
	public void dispose()
	{
		this.removeListeners();
		this.getCrosshair().removeEventHandler( MouseEvent.MOUSE_PRESSED, this.pressHandler );
		this.getCrosshair().mouseTransparentProperty().unbind();
		super.dispose();
	}
    
   /**
     * Removes the listeners originally assigned with {@link #installListeners()}.
     * 
     * @see #installListeners()
     */
    private void removeListeners()
    {
        if ( this.firesOnPress )
        {
            this.getCrosshair().removeEventHandler( MouseEvent.MOUSE_PRESSED, this.mouseHandler );
        }
        else
        {
        	this.getCrosshair().removeEventHandler( MouseEvent.MOUSE_CLICKED, this.mouseHandler );
        }
    }
    
	// ---------
	// BINDINGS
	// ---------
    /**
     * Adds the vertical line that follows the mouse across the height of the plot area.
     */
    private void bindCrosshair()
    {
    	Rectangle crosshair = this.getCrosshair();
    	ReadOnlyProperty<Point2D> mousePosition = this.mousePositionProperty();
        ReadOnlyObjectProperty<?> chartSeriesBoundsProperty = this.getChartData().plotAreaProperty();
    	
        // This value is used as the stroke width of the line.
        double INNER_SHIFT = 0.5;

        Line line = new Line();
        line.setStrokeWidth( INNER_SHIFT );
        line.setCursor( Cursor.NONE );
        line.strokeProperty().bind( this.lineColorProperty() );
        // The line shows only while hovering, enabled, not pressed and no interaction is active.
        line.visibleProperty().bind( 
        		crosshair.hoverProperty()
        		.and( this.enabledProperty() )
        		.and( crosshair.pressedProperty().not() )
        		.and( this.getChartData().getInteraction().activeProperty().not() ) );
            
        // The line passes events through so the rectangle underneath keeps receiving them.
        line.setMouseTransparent( true );
        line.startXProperty().bind( Bindings.selectDouble( mousePosition, "x" ) );
        // The line spans the plot area's full height, not the full bounds.
        line.startYProperty().bind( Bindings.selectDouble( chartSeriesBoundsProperty, "minY" ) );
        line.endXProperty().bind( Bindings.selectDouble( mousePosition, "x" ) );
        line.endYProperty().bind( Bindings.selectDouble( chartSeriesBoundsProperty, "maxY" ) );
        
        super.getChildren().addAll( line );
    }

    /** Whether presses reach this tool; while false the crosshair lets them through to the nodes below. */
    private final BooleanProperty active = new SimpleBooleanProperty( this, "active", true );
    private Runnable pressAction;
    private final EventHandler<MouseEvent> pressHandler = me -> {
        if ( this.pressAction != null && me.getButton() == MouseButton.PRIMARY )
        {
            this.pressAction.run();
        }
    };

    private void installPressAction()
    {
        this.getCrosshair().addEventHandler( MouseEvent.MOUSE_PRESSED, this.pressHandler );
        this.getCrosshair().mouseTransparentProperty().bind( this.active.not() );
    }

    public final BooleanProperty activeProperty()
    {
        return this.active;
    }

    /** Sets the action a primary press on the plot runs besides the drag; null for none. */
    protected final void setPressAction( Runnable action )
    {
        this.pressAction = action;
    }

    /** Disables the tool while the condition holds, for the given reason among others. */
    protected final void setDisabledReason( boolean condition, String reason )
    {
        disableWhen( condition, reason );
    }

    // -------------
    //  ABSTRACTION
    // -------------
    /**
     * Invoked when the primary button is clicked (or pressed) in the plot.
     * 
     * @param position - the mouse position in data coordinates.
     * @param dragAltHeld - true if the shortcut key was held.
     * @param mouseEvent
     */
    protected abstract void onDrag( Point2D position, boolean dragAltHeld, MouseEvent mouseEvent );
}
