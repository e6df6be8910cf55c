/*
 * Round-trips compound sets through the serializer's XML and reads hand-written XML in older
 * layouts. roundTrip writes a set to an in-memory buffer and reads it back with a new serializer,
 * so only the bytes carry over between the two. The second test checks that a float operand in an
 * old namespace comes back as a double, and that a list set without a uuid reads as null. The FX
 * toolkit is started once for the class before either test.
 */
package bratenia.ccma.a.a.h.compoundset;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.compoundsets.SmartCompoundSet;
import bratenia.ccma.core.model.compoundsets.filter.Attribute;
import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;
import bratenia.ccma.core.model.compoundsets.filter.FilterRule;
import bratenia.ccma.core.model.compoundsets.filter.RuleFactory;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.range.Range;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class CompoundSetSerializerTest {
    @BeforeAll
    static void startFx() {
        // Platform.startup throws IllegalStateException when the toolkit is already running, as
        // when another test class in the same JVM started it, so that case is swallowed.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
    }

    private static CompoundSet roundTrip(CompoundSet set) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XmlWriter writer = XmlWriter.create(out)) {
            new CompoundSetSerializer().writeCompoundSet(writer, set);
        }
        // The read comes after the try block, so the writer has been closed before the bytes are
        // taken from the buffer.
        return new CompoundSetSerializer().readCompoundSet(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    void smartAndListSetsSurviveTheirXml() throws Exception {
        final SmartCompoundSet smart = new SmartCompoundSet(UUID.randomUUID(), "Sugars at pH 7", 600.0, true,
            RuleFactory.create(Attribute.NAME, FilterOperator.CONTAINS, new Condition2("ose", FilterValueType.STRING)),
            RuleFactory.create(Attribute.OPTIMAL_PH, FilterOperator.CONTAINS_RANGE,
                new Condition2(new Range(6.5, 7.5), FilterValueType.DOUBLE_RANGE)));
        final CompoundSet smartBack = roundTrip(smart);
        // The smart set is compared as a whole, and its threshold of 600.0 is checked again on its
        // own through the cast.
        assertEquals(smart, smartBack);
        assertEquals(600.0, ((SmartCompoundSet) smartBack).getThreshold());

        final Compound glucose = new Compound(UUID.randomUUID(), 0L, "Glucose");
        final ListCompoundSet list = new ListCompoundSet(UUID.randomUUID(), "Urine", Set.of(glucose));
        final CompoundSet listBack = roundTrip(list);
        // The list set is checked field by field instead: name, uuid, and the uuid of its one
        // member, so iterator().next() has a single element to return.
        assertEquals(list.getName(), listBack.getName());
        assertEquals(list.getUuid(), listBack.getUuid());
        assertEquals(glucose.getUuid(), ((Compound) listBack.getMembers().iterator().next()).getUuid());
    }

    @Test
    void oldLayoutsUpcastFloatOperandsAndBadSetsReadAsNull() {
        // Namespace version 1 with an arg typed float; 180.5 is exact in float, so the upcast
        // double must equal 180.5 exactly.
        final String old = "<smartCompoundset xmlns=\"bratenia:oddjob:compoundsets:1\"><name>Heavy</name>"
            + "<uuid>" + UUID.randomUUID() + "</uuid><matchAll>false</matchAll>"
            + "<filterRule><searchField>molecular_weight</searchField><operator>is greater than</operator>"
            + "<arg type=\"float\">180.5</arg></filterRule></smartCompoundset>";
        final SmartCompoundSet set = (SmartCompoundSet) new CompoundSetSerializer()
            .readCompoundSet(new ByteArrayInputStream(old.getBytes(StandardCharsets.UTF_8)));
        final FilterRule rule = (FilterRule) set.getRules().get(0);
        assertEquals(FilterValueType.DOUBLE, rule.getCondition().getValueType());
        assertEquals(180.5, rule.getCondition().getValue());
        // matchAll false in the XML must read back as isRequireAll() false.
        assertFalse(set.isRequireAll());

        // A list set in namespace version 6 with a name but no uuid element must read as null
        // rather than throw.
        final String noUuid = "<listCompoundset xmlns=\"bratenia:oddjob:compoundsets:6\"><name>x</name></listCompoundset>";
        assertNull(new CompoundSetSerializer().readCompoundSet(new ByteArrayInputStream(noUuid.getBytes(StandardCharsets.UTF_8))));
    }
}
