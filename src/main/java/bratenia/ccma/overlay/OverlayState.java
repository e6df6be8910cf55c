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
        LINES,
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

    /** The legend lines of the graph's roles: spectrum and sum line, the line a tool works on and its selected sub-line. */
    public enum LineRole { SPECTRUM, SUM, ACTIVE, SUB_LINE }

    private final java.util.Map<LineRole, Object> lines = new java.util.EnumMap<>(LineRole.class);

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

    /** @return the line id in the given role, or null */
    public Object getLine(final LineRole role)
    {
        return lines.get(role);
    }

    /** Sets the line id of a role (null for none); a real change fires {@link OverlayOption#LINES}. */
    public void setLine(final LineRole role, final Object line)
    {
        FxThreads.runAndWait(() ->
        {
            if (!java.util.Objects.equals(lines.get(role), line))
            {
                if (line == null) lines.remove(role); else lines.put(role, line);
                fireChange(OverlayOption.LINES);
            }
        });
    }

    public void setSpectrumLine(final Object line) { setLine(LineRole.SPECTRUM, line); }

    public void setSumLine(final Object line) { setLine(LineRole.SUM, line); }

    public void setActiveLineId(final Object line) { setLine(LineRole.ACTIVE, line); }

    public void setSubLineSelection(final Object selection) { setLine(LineRole.SUB_LINE, selection); }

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
