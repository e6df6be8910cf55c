package bratenia.ccma.core.validation.properties;

import bratenia.utils.range.Bounds2;

/**
 * Checks the property range (the pH span) of a library compound.
 */
public final class PropertyValidator {
    private PropertyValidator() {
    }

    /** @return true if both ends are finite numbers and the start is not above the end */
    public static boolean isValid(Bounds2 bounds) {
        if (bounds == null || bounds.getStart() == null || bounds.getEnd() == null) {
            return false;
        }
        final double start = bounds.getStart().doubleValue();
        final double end = bounds.getEnd().doubleValue();
        return Double.isFinite(start) && Double.isFinite(end) && start <= end;
    }
}
