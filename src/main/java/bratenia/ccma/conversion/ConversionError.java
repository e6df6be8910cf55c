package bratenia.ccma.conversion;

import java.util.Objects;

/**
 * A conversion failure that a reader described itself, kept in a conversion result's failure set.
 */
public final class ConversionError {
    private final String description;

    public ConversionError(String description) {
        this.description = Objects.requireNonNull(description);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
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
