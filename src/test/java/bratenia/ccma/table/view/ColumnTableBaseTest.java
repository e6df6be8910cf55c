/*
 * Checks that ColumnTableBase shows only the source rows that match its filter and that
 * indexOfCompound looks rows up in the displayed list. Clearing the filter shows all source rows
 * again. Contains is a minimal FilterTerm built for this test.
 */
package bratenia.ccma.table.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.filter.FilterTerm;

import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ColumnTableBaseTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
    }

    /**
     * Lower-cases each row before searching it. The test relies on getNormalizedText() being lower
     * case, because "ALA" must match "Alanine".
     */
    static final class Contains extends FilterTerm {
        Contains(String text) {
            super(text);
        }

        @Override
        public boolean matches(Object row) {
            return row.toString().toLowerCase().contains(getNormalizedText());
        }
    }

    @Test
    void quickFilterShowsMatchingRowsAndRowsAreFoundByKey() {
        ColumnTableBase<String> table = new ColumnTableBase<>();
        // "Lactate" contains "lac", not "ala", so only the two Alanine rows pass the filter.
        table.getSourceItems().setAll("Alanine", "Glycine", "Lactate", "Alanine-d4");
        table.setFilter(new Contains("ALA"));
        assertEquals(List.of("Alanine", "Alanine-d4"), table.getItems());
        // Indexes count only the displayed rows: Alanine-d4 is second, and Glycine, which is
        // filtered out, gives -1.
        assertEquals(1, table.indexOfCompound("Alanine-d4"));
        assertEquals(-1, table.indexOfCompound("Glycine"));
        table.setFilter(null);
        assertEquals(4, table.getItems().size());
        // Without a filter, Lactate is back at its source position, 2.
        assertEquals(2, table.indexOfCompound("Lactate"));
    }
}
