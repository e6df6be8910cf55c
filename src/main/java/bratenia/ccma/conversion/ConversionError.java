/*
 * Wraps one non-null failure description as a conversion entry that is always fatal, and takes its
 * equality, hash and text all from that description.
 */
package bratenia.ccma.conversion;

import bratenia.ccma.core.processing.conversion.ConversionEntry;

import java.util.Objects;

/**
 * A conversion failure that a reader described itself, kept in a conversion result's failure set.
 */
public final class ConversionError implements ConversionEntry {
    private final String description;

    public ConversionError(String description) {
        this.description = Objects.requireNonNull(description);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isFatal() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Errors with the same text are equal, so a set of failures holds each description only
        // once.
        return o instanceof ConversionError && ((ConversionError) o).description.equals(description);
    }

    @Override
    public int hashCode() {
        return description.hashCode();
    }

    @Override
    public String toString() {
        return description;
    }
}
