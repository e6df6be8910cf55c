/*
 * Checks the unit types. Concentration converts through a Scale's molecular weight, concentrations
 * and results carry missing and filtered flags, PH parses text, units resolve by key, and
 * ExpressionValue formats its digits.
 */
package bratenia.ccma.core.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UnitsTest
{
    @Test
    void concentrationConvertsBetweenUnitsWithTheMolecularWeight()
    {
        final Scale glucose = new Scale(180.0);
        // 180 mg/dL is 1800 mg/L; divided by the molecular weight 180 this gives 10 mM, which is
        // 10000 µmol/L.
        final Concentration c = Concentration.of(180.0, ConcUnit.MG_PER_DLITRE, glucose, true);
        assertEquals(10.0, c.getMillimolar(), 1e-12);
        assertEquals(10000.0, c.getValue(ConcUnit.MICROMOL_PER_LITRE, glucose), 1e-9);
        assertEquals(180.0, c.getValue(ConcUnit.MG_PER_DLITRE, glucose), 1e-9);
        assertTrue(c.isFitted());
        // Scale.EMPTY still converts between molar units: 500 µmol/L is 0.5, read by getValue
        // without a unit.
        assertEquals(0.5, Concentration.of(500.0, ConcUnit.MICROMOL_PER_LITRE, Scale.EMPTY, false).getValue(), 1e-12);
    }

    @Test
    void missingAndFilteredConcentrations()
    {
        assertTrue(Concentration.EMPTY.isMissing());
        assertFalse(Concentration.EMPTY.isFiltered());
        // A negative value given with the flag counts as filtered, while EMPTY is missing but not
        // filtered.
        assertTrue(Concentration.of(-0.2, true).isFiltered());
        assertFalse(Concentration.of(0.2).isFitted());
        assertTrue(ConcentrationResult.MISSING.isMissing());
        // For results the flags sit the other way: EMPTY counts as filtered, MISSING as missing,
        // and a plain value is not filtered.
        assertTrue(ConcentrationResult.EMPTY.isFiltered());
        assertFalse(ConcentrationResult.of(3.0).isFiltered());
    }

    @Test
    void phParsingAndUnitKeys()
    {
        // Blank text gives the shared UNKNOWN instance. A value of 15 throws NumberFormatException
        // instead of yielding a PH.
        assertSame(PH.UNKNOWN, PH.parse(" "));
        assertEquals(7.4, PH.parse("7.4").getValue());
        assertThrows(NumberFormatException.class, () -> PH.parse("15"));
        assertEquals("Unknown", PH.UNKNOWN.getLabel());
        assertSame(Unit.HZ, Unit.fromKey("hz"));
        assertSame(YScale.SI, YScale.parse("SI"));
        // An unknown unit name gives null instead of an exception.
        assertNull(Unit.fromName("furlong"));
    }

    @Test
    void fieldSpecsFormatTheirDigits()
    {
        final ExpressionValue spec = ExpressionValue.of(0.0, 10.0, 1, 3);
        // Commas are replaced so the check passes under any locale's decimal separator; 2 is
        // printed as 2.0.
        assertEquals("2.5", spec.getFormat().format(2.5).replace(',', '.'));
        assertEquals("2.0", spec.getFormat().format(2).replace(',', '.'));
        assertEquals(Integer.class, ExpressionValue.integerRange(1, 5).getValueClass());
        // Bounds given high before low, 5 then 1, are refused.
        assertThrows(IllegalArgumentException.class, () -> ExpressionValue.of(5.0, 1.0, 0, 0));
    }
}
