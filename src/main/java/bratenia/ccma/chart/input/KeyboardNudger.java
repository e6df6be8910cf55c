package bratenia.ccma.chart.input;

import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.markup.ChangeTracker;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.events.FxThreads;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.collect.Maps;

import java.util.EnumSet;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

/**
 * <p>Task that pans the chart in response to a cursor key (arrows, keypad arrows or W/A/S/D).
 * Subclasses implement {@link #shiftX(double)} and {@link #shiftY(double)}.</p>
 * 
 * <p>A new nudger is built by a {@link NudgerFactory} for each key press handled by the
 * handler installed with {@link #install(GraphView, SpectrumPlotCanvas, NudgerFactory)}.</p>
 * 
 * @see GraphView
 */
public abstract class KeyboardNudger extends AbstractTask
{
	/**
	 * Constructs the nudger instance used by the handler installed with {@link #install(GraphView, 
	 * SpectrumPlotCanvas, NudgerFactory)}.
	 */
    public interface NudgerFactory
    {
        KeyboardNudger build( GraphView chart, KeyCodeCombination combination );
    }
    
    /**
     * Only these keys are handled; all others fall through the handler without being consumed.
     */
    private static final EnumSet<KeyCode> CURSOR_KEYS = 
        EnumSet.of( KeyCode.UP, KeyCode.KP_UP, KeyCode.W,
                    KeyCode.DOWN, KeyCode.KP_DOWN, KeyCode.S,
                    KeyCode.LEFT, KeyCode.KP_LEFT, KeyCode.A,
                    KeyCode.RIGHT, KeyCode.KP_RIGHT, KeyCode.D );
    /**
     * Last nudge execution times, keyed by {@link #trackingKey()}.
     */
    private static final Map<String, Long> lastNudgeTimes = Maps.newHashMap();

    private final GraphView chart;
    private final KeyCodeCombination combination;
    private final Point2D[] steps;

    /**
     * Constructor for all subclasses.  Computes the steps of the nudge and notifies the {@link ChangeTracker}.
     * 
     * @param chart - containing data to manipulate
     * @param combination - the key combination that was pressed.
     */
    protected KeyboardNudger( GraphView chart,
                              KeyCodeCombination combination )
    {
        super( true, false );
        checkArgument( chart != null );
        this.chart = chart;
        this.combination = combination; 
        // The steps are fixed at construction from the current visible area and step sizes, not
        // when the nudge runs.
        this.steps = this.computeSteps( combination );

        // Every begin here is paired with an end in run(); a nudger that is built but never run
        // leaves the change open.
        ChangeTracker.begin( combination );
    }

    /**
     * Computes the start and end points of the nudge around the centre of the visible area.
     * Holding shift gives a step ten times shorter.
     * 
     * @param combination of keys and key-presses.
     * @return start and end points of the nudge.
     */
    private final Point2D[] computeSteps( KeyCodeCombination combination )
    {
        checkArgument( combination != null );
        
        Point2D[] steps = null;
        
        // Shift gives the base step and no shift gives ten times it; for example, a vertical step
        // of 0.5 gives 0.5 with shift and 5 without.
        boolean shortStep = combination.getShift() == KeyCombination.ModifierValue.DOWN;
        // shift gives the short step, otherwise ten times the step
        SpectrumPlotCanvas canvas = this.chart.getSpectrumView();
        double deltaY = canvas.getVerticalStep() * ( shortStep ? 1 : 10 );
        double deltaX = canvas.getHorizontalStep() * ( shortStep ? 1 : 10 );
        
    	Rectangle2D plotArea = canvas.getVisibleArea();
        double centerX = plotArea.getMinX()+plotArea.getWidth()/2;
        double centerY = plotArea.getMinY()+plotArea.getHeight()/2;
        
        switch ( combination.getCode() )
        {
            case UP:
            case KP_UP:
            case W:
                // The unused axis is NaN; only the differences along the moving axis are read.
                steps = new Point2D[]{new Point2D( Double.NaN, centerY ), new Point2D( Double.NaN, centerY+deltaY )};
                break;
            case DOWN:
            case KP_DOWN:
            case S:
                steps = new Point2D[]{new Point2D( Double.NaN, centerY ), new Point2D( Double.NaN, centerY-deltaY )};
                break;
            case LEFT:
            case KP_LEFT:
            case A:
                steps = new Point2D[]{new Point2D( centerX, Double.NaN ), new Point2D( centerX-deltaX, Double.NaN )};
                break;
            case RIGHT:
            case KP_RIGHT:
            case D:
                steps = new Point2D[]{new Point2D( centerX, Double.NaN ), new Point2D( centerX+deltaX, Double.NaN )};
                break;
            default:
                throw new IllegalArgumentException( "unrecognized keycode: " + combination );
        }
        return steps;
    }

    /**
     * Change the visible area in the x-direction of the spectra and axis by the delta.  
     * 
     * @param delta in x direction.
     */
    protected abstract void shiftX( double delta );
    
    /**
     * Change the visible area in the y-direction of the spectra and axis by the delta.  
     * 
     * @param delta in y direction.
     */
    protected abstract void shiftY( double delta );
    
    /**
     * Called for the up keys (up arrow, keypad up, 'w'); by default shifts in the y-direction.
     * 
     * @param delta in y direction.
     */
    protected void nudgeUp(double delta)
    {
    	shiftY( delta );
    }
    
    /**
     * Called for the right keys (right arrow, keypad right, 'd'); by default shifts in the x-direction.
     * 
     * @param delta in x direction.
     */
    protected void nudgeRight(double delta)
    {
    	shiftX( delta );
    }

    /**
     * <p>Applies the nudge with {@link #shiftX(double)}, {@link #shiftY(double)},
     * {@link #nudgeUp(double)} or {@link #nudgeRight(double)} depending on the key, records the time
     * for {@link #wasRecentlyNudged()} and finally notifies the {@link ChangeTracker}.</p>
     */
    @Override
    public void run()
    {
    	// This must run on the FX thread; the check fails otherwise.
    	FxThreads.requireFxThread( true );
        
        try
        {
        	super.run();
            switch ( this.combination.getCode() )
            {
                case UP:
                case KP_UP:
                case W:
                    // Up uses nudgeUp so subclasses can override it, while down calls shiftY
                    // directly.
                    nudgeUp( steps[1].getY()-steps[0].getY() );
                    break;
                case DOWN:
                case KP_DOWN:
                case S:
                	this.shiftY( steps[1].getY()-steps[0].getY() );
                    break;
                case LEFT:
                case KP_LEFT:
                case A:
                	this.shiftX( steps[1].getX()-steps[0].getX() );
                    break;
                case RIGHT:
                case KP_RIGHT:
                case D:
                	// Right uses nudgeRight so subclasses can override it, while left calls shiftX
                	// directly.
                	nudgeRight( steps[1].getX()-steps[0].getX() );
                    break;
                default:
                    throw new IllegalStateException();
            }
            // Remember when this nudge ran
            lastNudgeTimes.put( this.trackingKey(), System.currentTimeMillis() );
        } 
        finally
        {
            // This always runs, so the ChangeTracker span opened in the constructor is closed even
            // on failure.
            ChangeTracker.end( this.combination );
        }
    }
    
    /**
     * Tells whether a nudge of the same class with the same key ran on the same chart within the last 750 ms.
     * 
     * @return true if it was recently performed.
     */
    protected final boolean wasRecentlyNudged()
    {
        Long lastNudge = lastNudgeTimes.get( this.trackingKey() );
        boolean wasrecent = false;
        if ( lastNudge == null )
        {
        	wasrecent = false;
        }
        else
        {
            long delta = System.currentTimeMillis() - lastNudge;
            // Inclusive: a gap of exactly 750 ms still counts as recent.
            wasrecent = ( delta <= 750 );
        }
        return wasrecent;
    }
    
    /**
     * Identifies the chart, the key code, and the class of this nudger.
     * 
     * @return a unique key.
     */
    private String trackingKey()
    {
        // The key combines the chart's hash code, the key name and the class name, so the same key
        // on different charts or nudger classes is tracked separately.
        return Integer.toString( this.chart.hashCode() ) + this.combination.getCode().getName() + this.getClass().getName();
    }

    /**
     * Sets the key handler of the canvas so that each cursor key pressed without modifiers, or with
     * shift only, builds a nudger with the factory, runs it on the chart and consumes the event.
     * 
     * @param chart
     * @param spectraCanvas
     * @param nudgerFactory
     * @see #uninstall(SpectrumPlotCanvas)
     */
    public static final void install(GraphView chart, SpectrumPlotCanvas spectraCanvas, NudgerFactory nudgerFactory )
    {
        checkArgument( chart != null );
        checkArgument( spectraCanvas != null );

        // This replaces any existing key handler on the canvas.
        spectraCanvas.setOnKeyPressed( ( KeyEvent ) ->
        {
        	KeyCode code = KeyEvent.getCode();
            // Shift is allowed, but any other modifier leaves the event unhandled and unconsumed.
            if ( !(KeyEvent.isAltDown() || 
            	   KeyEvent.isMetaDown() ||
                   KeyEvent.isControlDown() || 
                   KeyEvent.isShortcutDown() ) && 
                 CURSOR_KEYS.contains( code ) )
            {
                KeyCodeCombination keyCode;
                if ( KeyEvent.isShiftDown() )
                {
                    // Only the shift modifier is carried into the combination, which selects the
                    // short step.
                    keyCode = new KeyCodeCombination( code, KeyCombination.SHIFT_DOWN );
                }
                else
                {
                    keyCode = new KeyCodeCombination( code );
                }
                // A new nudger is built for every key press, including auto-repeat.
                KeyboardNudger nudger = nudgerFactory.build( chart, keyCode );
                chart.execute( nudger );
                
                // The event is consumed only after the nudger has been submitted.
                KeyEvent.consume();
            }
        } );
    }

    /**
     * Removes the key handler of the canvas.
     * 
     * @param spectraCanvas - series canvas to have its key handler removed
     * @see #install(GraphView, SpectrumPlotCanvas, NudgerFactory)
     */
    public static final void uninstall( SpectrumPlotCanvas spectraCanvas )
    {
    	// This clears any key handler, not only one set by install.
    	spectraCanvas.setOnKeyPressed( null );
    }
}
