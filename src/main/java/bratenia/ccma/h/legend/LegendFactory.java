package bratenia.ccma.h.legend;

import bratenia.ccma.legend.ChartLegendHost;
import bratenia.ccma.overlay.OverlayContext;
import bratenia.ccma.overlay.OverlayLegendFactory;
import bratenia.ccma.legend.ui.CategoryPane;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.overlaylines.OverlayLines;

/** Factory class for legend categories and entries. */
public abstract class LegendFactory extends OverlayLegendFactory {
    
    /** Constructor
     *
     * @param app   The application
     */
    public LegendFactory(final ProfilerApplication app) {
        super(app);
    }
    
    
    /** ProfilerApplication context Getter
     *
     * @return  The ProfilerApplication  context
     */
    protected ProfilerApplication getProfiler() {
        // Narrows the overlay context to the Profiler application that was passed to the
        // constructor.
        return (ProfilerApplication)super.buildLayout();
    }
    
    
    @Override
    /** Creates the CategoryPane for the given key
     *
     * @param key   The unique identifier for the category
     * @return      The CategoryPane for the given key
     */
    protected CategoryPane createCategory(final Object key) {
        // Identity check against the LOCK key; any other key is handled by the superclass.
        if (key == OverlayLines.LOCK) {
            return new CompoundLegend(getProfiler());
        }
        
        return super.createCategory(key);
    }
    
    
    @Override
    /** OverlayContext Getter
     *
     * @return  The OverlayContext
     */
    protected OverlayContext buildLayout() {
        // Both the overlay context and the legend host are served by the same Profiler
        // application.
        return getProfiler();
    }
    
    
    @Override
    /** Generic method for getting the Legend Host
     *
     * @return  The Legend Host
     */
    protected ChartLegendHost getLegendHost() {
        return getProfiler();
    }
    
    
}   // end class LegendFactory
