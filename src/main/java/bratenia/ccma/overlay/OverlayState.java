package bratenia.ccma.overlay;

import static com.google.common.base.Preconditions.checkArgument;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.SpectrumSelectionObserver;
import bratenia.ccma.stack.overlay.StackModel;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;

/**
 * Handles overlay-specific preferences, such as per-graph-overlay preferences.
 */
public abstract class OverlayState extends GraphState
{
    public enum OverlayOption
    {
        SHOW_STACK_SLIDER,
        AUTO_COLOR,
        ;
    }

    /**
     * Identity key for the legend group whose line colors the multi-overlay dialog offers as
     * custom colors.
     */
    public static final Object COLOR_KEY = new Object();

    private final OverlayModel overlays;
    private final StackModel overlayCache;

    private final boolean allowsMultiple;
    private final String name;

    private boolean stackSliderVisible = false;
    private boolean autoColor = false;

    public OverlayState(final boolean allowMultiple, final String name)
    {
        // The name must not be empty, since it keys the preferred overlay color.
        checkArgument(! StringUtils2.isEmpty(name));

        this.allowsMultiple = allowMultiple;
        this.name = name;

        this.overlays = new OverlayModel();
        // The stack model is built over this state's own overlay model and shares its lifetime.
        this.overlayCache = new StackModel(this.overlays);
    }

    @Override
    public void dispose()
    {
        this.overlays.dispose();
        super.dispose();
    }

    @Override
    public void reset()
    {
        super.reset();
        // Overlays are cleared on the FX thread; this blocks until that is done.
        FxThreads.runAndWait(() -> getOverlays().clear());
    }

    public final boolean isMultiAllowed()
    {
        return this.allowsMultiple;
    }

    protected final String getName()
    {
        return this.name;
    }

    /**
     * Get the value of stackSliderVisible
     *
     * @return the value of showStackSlider
     */
    public boolean isStackSliderVisible()
    {
        return stackSliderVisible;
    }

    /**
     * Set the value of showStackSlider
     *
     * @param newshowStackSlider new value of showStackSlider
     */
    public void setStackSliderVisible(boolean newshowStackSlider)
    {
        // Change events fire on the FX thread, and only when the value really changes.
        FxThreads.runAndWait( () ->
        {
            if (this.stackSliderVisible != newshowStackSlider)
            {
                this.stackSliderVisible = newshowStackSlider;
                fireChange(OverlayOption.SHOW_STACK_SLIDER);
            }
        });
    }

    public boolean isAutoColor()
    {
        return this.autoColor;
    }

    public void setAutoColor(boolean auto)
    {
        // Only a real change fires AUTO_COLOR, so run can switch this off in a finally block
        // without a needless event.
        FxThreads.runAndWait(() ->
        {
            if (auto != this.autoColor)
            {
                this.autoColor = auto;
                fireChange(OverlayOption.AUTO_COLOR);
            }
        });
    }

    /**
     * Returns a {@link OverlayModel} that stores every {@link Overlay}.
     * This will never be {@code null}.
     *
     * @return a {@link OverlayModel} that stores every {@link Overlay}
     * This will never be {@code null}.
     */
    public final OverlayModel getOverlays()
    {
        assert(this.overlays != null);

        return this.overlays;
    }

    /** The spectrum the overlays are drawn against: the one shown. */
    public SpectralAxis getReferenceSpectrum()
    {
        return getSpectrum();
    }

    /** Follows the spectrum shown, for listeners of its properties. */
    public SpectrumSelectionObserver getSpectrumTracker()
    {
        return createView();
    }

    public final StackModel getOverlayCache()
    {
        assert(this.overlayCache != null);

        return this.overlayCache;
    }
}
