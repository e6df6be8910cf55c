package bratenia.ccma.graph.view;

import bratenia.ccma.core.ui.widgets.properties.BoundsWrapper;
import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.utils.BoundsUtils;
import bratenia.utils.range.Range;

import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;

/**
 * Pane with a viewport in data space that covers all of its series, and a plot area that is
 * its bounds shrunk by its insets.  The first series is the reference into whose units the
 * other series are converted.
 */
public abstract class DataViewport extends WidgetPane
{
	/* Used when a viewport is null or degenerate, and as the initial plot area */
    private static final Rectangle2D DEFAULT_VIEWPORT = new Rectangle2D( 0.0, 0.0, 1.0, 1.0 );
	
    /**
     * If true, the y-range of the series is used without adding margins.
     */
    protected boolean inverted = false;
	
	/**
	 * The entire area in which the plot is drawn.
	 * This is calculated from the bounds and insets when they change.
	 */
    private ReadOnlyObjectWrapper<Rectangle2D> plotArea = null;
    
    /**
     * The amount of whitespace around the plot defined on a per top/right/bottom/left basis. 
     */
    private ObjectProperty<Insets> insets = null;
    
    /**
     * Area of data in which all series fit, with margins in the y-direction unless inverted.
     */
    private ReadOnlyObjectWrapper<Rectangle2D> viewport = null;
    
    /**
     * Recomputes the viewport so that it covers the points and values of every series.
     */
    @SuppressWarnings( "unchecked" )
	protected final void updateViewport()
    {
    	// The first non-null series is required; every other series is converted into its units
    	// before being merged.
    	List<SpectralAxis> axisList = (List<SpectralAxis>) this.getSeries();
    	Range yRange, xRange;
    	yRange = new Range( 0.0, 0.0 );
    	// Sharing one immutable instance is fine here because union returns a new range rather
    	// than changing this one.
    	xRange = yRange;

    	if ( axisList != null && !axisList.isEmpty() )
    	{
	    	SpectralAxis axis0 = axisList.get( 0 );
	    	assert axis0 != null;
	    	// Starting from 0..0 means the union always contains zero, so the y-range spans zero
	    	// even when all values are positive.
	    	yRange = yRange.union( axis0.getYRange() );
        	// The x-range is in point indices of the reference series, so it runs from 0 to count
        	// - 1.
        	xRange = xRange.union( new Range( 0.0, axis0.getPointCount() - 1 ) );
	    	for ( int ia = 1; ia < axisList.size(); ia++ )
	    	{
	    		SpectralAxis axis = axisList.get( ia );
	    		// Null series after the first are skipped rather than failing.
	    		if ( axis != null )
	    		{
			    	Range range = axis.getYRange();
			    	
			    	double min, max;
			    	// The min and max of each series are mapped into the reference's y units, so
			    	// series with different scaling share one viewport.
			    	min = axis0.convertY( YScale.PTS, axis, range.getMin() );
			    	max = axis0.convertY( YScale.PTS, axis, range.getMax() );
			    	yRange = yRange.union( new Range( min, max ) );
			    	
			    	// The first and last point indices of each series are mapped into the
			    	// reference's point space.
			    	min = axis0.convertX( Unit.PTS, axis, 0.0 );
			    	max = axis0.convertX( Unit.PTS, axis, axis.getPointCount() - 1 );
			    	xRange = xRange.union( new Range( min, max ) );
	    		}
	    	}
    		// If any merge gives an invalid range, both ranges fall back to 0..0 instead of
    		// keeping a partial result.
    		if ( yRange.isInvalid() || xRange.isInvalid() )
    		{
		    	yRange = new Range( 0.0, 0.0 );
	        	xRange = yRange;
    		}
    	}

    	double xMin, xMax;
    	xMin = xRange.getMin();
    	xMax = xRange.getMax();
    	
    	double yMin, yMax;
		// When inverted, the raw range is used, so an all-zero range gives zero height and is
		// replaced by the default viewport.
		if ( this.inverted )
		{
			yMax = yRange.getMax();
			yMin = yRange.getMin();
		}
		else
		{
	    	yMin = yRange.getMin();
	    	yMax = yRange.getMax();
	    	double span = yMax - yMin;
	    	// A flat range would make the margins below zero-sized, so a span of 1 is used
	    	// instead.
	    	if ( span == 0.0 )
	    	{
	    		span = 1.0;
	    	}
	    	// This keeps zero strictly inside the range: with span 1 and yMax 0, yMax becomes
	    	// 0.001.
	    	if ( yMax <= 0 )
	    	{
	    		yMax = span / 1000.0;
	    	}
	    	if ( yMin >= 0 )
	    	{
	    		yMin = span / -1000.0;
	    	}
	    	
	    	// Extend by 7% above and 5% below, keeping 0 inside the range
	    	yMax = Math.max( span * 0.07, yMax * 1.07 );
	    	// Example: with a range of 0..10, yMin becomes -0.01 and then min(-0.5, -0.0105) =
	    	// -0.5, while yMax becomes max(0.7, 10.7) = 10.7.
	    	yMin = Math.min( span * 0.05 * -1, yMin * 1.05 );
		}

    	double width, height;
    	// One is added so the last point gets a full column; for example, 100 points from 0..99
    	// give a width of 100.
    	width = xMax - xMin + 1.0;
    	height = yMax - yMin;
    	assert xMin <= xMax: "assertion 1";
    	assert yMin <= yMax: "assertion 2";
    	// These hold only on the non-inverted path; with assertions on, an inverted range that
    	// does not cross zero would fail here.
    	assert yMax > 0: "assertion 3";
    	assert yMin < 0: "assertion 4";
    	assert width > 0;
    	assert height > 0;
    	// This call makes sure the lazily created viewport exists before it is set.
    	this.getViewport();
    	this.viewport.set( new Rectangle2D( xMin, yMin, width, height ) );
    }
    
    /**
     * The list of series currently being viewed.  The first series is the reference for unit conversion.
     * 
     * @return a list of series
     */
    protected abstract List<?> getSeries();

    /**
     * The area in data space that covers all series.  Null or degenerate values are replaced by a
     * 1 x 1 rectangle at the origin.
     *     
     * @return Rectangle of the data.
     * @see #updateViewport()
     */
    @SuppressWarnings( "serial" )
    public final ReadOnlyObjectProperty<Rectangle2D> viewportProperty()
    {
    	// The viewport is created lazily on first access.
    	if ( this.viewport == null )
    	{
    		/* Starts at the default and replaces null or degenerate values by it */
    		this.viewport = new BoundsWrapper()
    		{
    			{
    				super.set( DEFAULT_VIEWPORT ); 
    			}

    			public void setValidated( Rectangle2D rect )
    			{
    				rect = rect == null ? DEFAULT_VIEWPORT : rect;
    				// A degenerate rectangle (zero or negative size) would break scaling into the
    				// plot area, so the default is stored instead.
    				super.set( BoundsUtils.isDegenerate( rect ) ? DEFAULT_VIEWPORT : rect);
    			}

    			@Override
    			public void set( Object value )
    			{
    				// Every set goes through validation, so callers cannot store a null or
    				// degenerate value.
    				this.setValidated( (Rectangle2D) value );
    			}
    		};
    	}
    	return this.viewport.getReadOnlyProperty();
    }
    
    /**
     * Convenience method to get {@link #viewportProperty()}
     * 
     * @return the viewport.
     */
    public final Rectangle2D getViewport()
    {
    	return this.viewportProperty().get();
    }
    
   /**
     * Bounds of the area in which the series and axis lines are drawn: the bounds shrunk by the insets.<br/>
     * 
     * <b>Note</b> a non-positive width or height is replaced by 1.
     * 
     * @return plot area.
     * @see #plotInsetsProperty()
     */
    @SuppressWarnings( "serial" )
	public final ReadOnlyObjectProperty<Rectangle2D> plotAreaProperty()
    {
    	if ( this.plotArea == null )
    	{
    		this.plotArea = new BoundsWrapper( DEFAULT_VIEWPORT );
    		this.plotArea.bind( new ObjectBinding()
			{
				{
					// The binding depends on both bounds and insets; a change to either recomputes
					// the plot area.
					super.bind( DataViewport.this.boundsProperty(), DataViewport.this.plotInsetsProperty() );
				}
    			protected Rectangle2D computePlotArea()
    			{
    		        final Bounds bounds = (Bounds) DataViewport.this.boundsProperty().get();
    		        final Insets insets = DataViewport.this.plotInsetsProperty().get();
    		        double width = bounds.getWidth() - insets.getLeft() - insets.getRight();
    		        double height = bounds.getHeight() - insets.getBottom() - insets.getTop();
    		        double minX = bounds.getMinX() + insets.getLeft();
    		        double minY = bounds.getMinY() + insets.getTop();
    	            // Insets larger than the bounds would give a negative size, so 1 is used as a
    	            // minimum.
    	            width = width <= 0 ? 1 : width;
    	            height = height <= 0 ? 1 : height;
    		        return new Rectangle2D( minX, minY, width, height );
    			}

    			protected Object computeValue()
    			{
    				return this.computePlotArea();
    			}
    		} );
    	}
    	return this.plotArea.getReadOnlyProperty();
    };
    
    /**
     * Convenience method to get {@link #plotAreaProperty()}
     *  
     * @return plot area.
     */
    public final Rectangle2D getPlotArea()
    {
    	return this.plotAreaProperty().get();
    }
    
    /**
     * The current insets in pixels by which the bounds are shrunk.  Null means no insets; a negative
     * component keeps its previous value.
     * 
     * @return the inset
     */
	@SuppressWarnings( "serial" )
	public final ObjectProperty<Insets> plotInsetsProperty()
	{
		if ( this.insets == null )
		{
			this.insets = new ValidatedObjectProperty()
			{
				{
					super.set( Insets.EMPTY );
				}
    			public void setValidated( Insets inset )
    			{
    				inset = inset == null ? Insets.EMPTY : inset;
    				Insets oldInset = (Insets) this.get();
    				// A negative component keeps the previous value for that side only; the other
    				// sides still update.
    				double top = inset.getTop() >= 0 ? inset.getTop() : oldInset.getTop();
    				double right = inset.getRight() >= 0 ? inset.getRight() : oldInset.getRight();
    				double bottom = inset.getBottom() >= 0 ? inset.getBottom() : oldInset.getBottom();
    				double left = inset.getLeft() >= 0 ? inset.getLeft() : oldInset.getLeft();
    				super.set( new Insets( top, right, bottom, left ) );
    			}

    			@Override
    			public void set( Object value )
    			{
    				this.setValidated( (Insets) value );
    			}
			};
		}
		return this.insets;
    };
    
    /**
     * Convenience method to set {@link #plotInsetsProperty()}
     *  
     * @param insets - margins to shrink the bounds by.
     */
    public final void setInsets( Insets insets )
    {
    	this.plotInsetsProperty().set( insets );
    };
}
