/*
 * Checks that OutputStatus.isWritten allows the output unless the given set holds a fatal
 * ConversionEntry.
 */
package bratenia.ccma.core.processing.conversion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;

import org.junit.jupiter.api.Test;

class OutputStatusTest {

    /**
     * A minimal entry defined only by its fatal flag and a matching description.
     */
    private static ConversionEntry entry(boolean fatal) {
        return new ConversionEntry() {
            @Override
            public String getDescription() {
                return fatal ? "fatal" : "note";
            }

            @Override
            public boolean isFatal() {
                return fatal;
            }
        };
    }

    @Test
    void onlyAFatalEntryStopsTheOutput() {
        assertTrue(OutputStatus.isWritten(ImmutableSet.of()));
        // An empty set counts as written, and elements that are not entries are passed over.
        assertTrue(OutputStatus.isWritten(ImmutableSet.of(entry(false), "not an entry")));
        assertFalse(OutputStatus.isWritten(ImmutableSet.of(entry(false), entry(true))));
        // A null set counts as not written, unlike an empty one.
        assertFalse(OutputStatus.isWritten(null));
    }
}
