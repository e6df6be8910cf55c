/*
 * Builds a Compound with its details and one peak, wraps it in a BaseCompound record, and checks
 * that the record keeps the pulse sequence, comment, author, CCID and cluster count. It then
 * checks how compound-set rules read the record: a COMMENT rule matches the comment text, while a
 * PULSE_SEQ rule given the same text does not. The JavaFX toolkit is started first, and one that
 * is already running is accepted.
 */
package bratenia.ccma.compound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.model.compoundsets.filter.Attribute;
import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;
import bratenia.ccma.core.model.compoundsets.filter.RuleFactory;
import bratenia.ccma.core.model.metacompound.MetaCompound;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.utils.expr.Expression;
import bratenia.utils.range.Range;

import java.util.UUID;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

/** A Builder compound as the library records it (LibraryDatabase.addCompound) and a compound-set rule reads the record. */
class CompoundRecordTest {

    @Test
    void libraryRecordKeepsTheCompoundsDetails() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        final Compound c = new Compound();
        c.setId(UUID.randomUUID());
        c.setName("Citrate");
        c.setMethod(AnalysisMethod.PEAK_BASED);
        c.setSpecFrequency(600);
        c.setPhRange(new Range(6, 8));
        c.setPulseSequence("noesy");
        c.setComment("from urine");
        c.setAuthor("lab");
        c.setCcid(311L);
        // addPeak targets cluster index 0, so the cluster has to exist first; the record then
        // counts one cluster.
        c.addCluster();
        c.addPeak(0, Expression.of(1.0), Expression.of(2.5), Expression.of(1.0));

        // The record is built from the compound as it stands, and each of its getters below
        // returns the value set above.
        final BaseCompound record = new BaseCompound(c);
        assertEquals("noesy", record.getPulseSequence());
        assertEquals("from urine", record.getComment());
        assertEquals("lab", record.getAuthor());
        assertEquals(311L, record.getCcid());
        assertEquals(1, record.getNumClusters());
        assertFalse(c.isBuiltIn()); // the Builder warns of a CCID below 100000 on it, but not on a reference compound:
        // After the author changes, isBuiltIn becomes true, and a record built anew from the
        // compound still reports valid.
        c.setAuthor("Bratenia");
        assertTrue(new BaseCompound(c).isValid() && c.isBuiltIn());

        // Both rules test for 'urine' with CONTAINS and differ only in attribute, so the result
        // depends on which field the rule reads: the comment 'from urine' matches, the pulse
        // sequence 'noesy' does not.
        assertTrue(RuleFactory.create(Attribute.COMMENT, FilterOperator.CONTAINS, new Condition2("urine", FilterValueType.STRING))
            .matches(MetaCompound.UNKNOWN, record));
        assertFalse(RuleFactory.create(Attribute.PULSE_SEQ, FilterOperator.CONTAINS, new Condition2("urine", FilterValueType.STRING))
            .matches(MetaCompound.UNKNOWN, record));
    }
}
