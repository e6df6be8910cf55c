package bratenia.ccma.processor;

import bratenia.ccma.ui.widgets.Describable;
import bratenia.ccma.effect.BaselineCorrection;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.LineBroadening;
import bratenia.ccma.effect.Phasing;
import bratenia.ccma.effect.RegionDeletion;
import bratenia.ccma.effect.ReverseSpectrum;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.ccma.common.IconLoader;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import javafx.scene.image.Image;

/**
 * Processing effect kinds, each with a display label and a classpath icon path. Declaration order
 * is the enum's ordinal order.
 */
public enum EffectType
    implements Describable
{
    LINE_BROADENING(
        ProcessorMessages.effectDetailsLineBroadening$, 
        "/graphics/icons/processor/24x24/line.broadening.png"
    ),
    PHASING(
        ProcessorMessages.effectDetailsPhasing$, 
        "/graphics/icons/processor/24x24/phasing.png"
    ),
    BASELINE_CORRECTION(
        ProcessorMessages.effectDetailsBaselineCorrection$, 
        "/graphics/icons/processor/24x24/baseline.correction.png"
    ),
    SHIM_CORRECTION(
        ProcessorMessages.effectDetailsShimCorrection$,
        "/graphics/icons/processor/24x24/shim.correction.png"
    ),
    REGION_DELETION(
        ProcessorMessages.effectDetailsRegionDeletion$, 
        "/graphics/icons/processor/24x24/region.deletion.png"
    ),
    REVERSE(
        ProcessorMessages.effectDetailsReverseSpectrum$, 
        "/graphics/icons/processor/24x24/reverse.png"
    ),
    ;

    private final String label;
    private final String iconPath;

    private EffectType(String label, String iconPath)
    {
        // A null label or icon path fails while the enum class is initializing, which makes the
        // whole type unusable.
        Preconditions.checkNotNull(iconPath);
        Preconditions.checkNotNull(label);
        this.label = label;
        this.iconPath = iconPath;
    }

    @Override
    public String getDescription()
    {
        return this.label;
    }

    public String getIconPath()
    {
        return this.iconPath;
    }

    /**
     * Loads the icon on every call. This method keeps no cache of its own.
     */
    public Image getIcon()
    {
        return IconLoader.load(getIconPath());
    }

    @Override
    public String toString()
    {
        return getDescription();
    }

    /**
     * Returns the EffectType which corresponds to the specified effect instance,
     * or throws an IllegalArgumentException if there is no such EffectType.
     *
     * @param effect The Effect instance to retrieve the matching EffectType for.
     *
     * @return The EffectType associated with effect.
     *
     * @throws IllegalArgumentException if there is no EffectType that corresponds
     *                                  to the specified Effect instance.
     */
    public final static EffectType forEffect(Correction effect)
    {
        // These are instanceof tests, so the first matching branch wins for a class that extends
        // more than one effect type. Keep subclasses above their parents.
        if (effect instanceof Phasing)
        {
            return EffectType.PHASING;
        }
        if (effect instanceof BaselineCorrection)
        {
            return EffectType.BASELINE_CORRECTION;
        }
        if (effect instanceof ShimCorrection)
        {
            return EffectType.SHIM_CORRECTION;
        }
        if (effect instanceof LineBroadening)
        {
            return EffectType.LINE_BROADENING;
        }
        if (effect instanceof RegionDeletion)
        {
            return EffectType.REGION_DELETION;
        }
        if (effect instanceof ReverseSpectrum)
        {
            return EffectType.REVERSE;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Creates an Effect instance for the specified EffectType using the default
     * parameters for that class.
     *
     * @param effectType The effect type to create an instance of an Effect for.
     * @return The created effect instance.
     * @throws IllegalArgumentException Thrown if we try to create a type that isn't listed.
     */
    public final static Correction createEffect(EffectType effectType)
    {
        // A null effectType throws NullPointerException at the switch. The default branch is
        // reached only if a new constant is added without a case here.
        switch (effectType)
        {
            case PHASING:
                return new Phasing();
            case BASELINE_CORRECTION:
                return new BaselineCorrection(0, 0, 0, 0);
            case SHIM_CORRECTION:
                return new ShimCorrection();
            case LINE_BROADENING:
                // The default line broadening is built from 0 and 100. The default region deletion
                // covers the range 0 to 1.
                return new LineBroadening(0, 100);
            case REGION_DELETION:
                return new RegionDeletion(new Range(0, 1));
            case REVERSE:
                return new ReverseSpectrum();
            default:
                throw new IllegalArgumentException();
        }
    }
}
