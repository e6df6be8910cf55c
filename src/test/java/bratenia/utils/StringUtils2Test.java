/*
 * Pins down the string and parsing helpers by example: natural ordering, two placeholder styles,
 * fixed-width banners, wrapping and truncation, word filters, and lenient parsing of booleans and
 * dates. Each assertion gives the exact output expected for a small input.
 */
package bratenia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class StringUtils2Test
{
    @Test
    void naturalOrderComparesDigitRunsAsNumbers()
    {
        final List<String> names = new ArrayList<>(Arrays.asList("file10.cnx", "File2.cnx", "file1.cnx", "file02b.cnx"));
        // Digit runs compare by value and case is ignored, so File2 sorts before file10. file02b,
        // whose number ties with File2 at 2, comes right after it.
        names.sort(StringUtils2::compareNatural);
        assertEquals(Arrays.asList("file1.cnx", "File2.cnx", "file02b.cnx", "file10.cnx"), names);
    }

    @Test
    void formatTakesBothPlaceholderStyles()
    {
        // Both %d and {0} placeholders are filled in. The apostrophe in "don't" survives, where
        // plain MessageFormat would treat it as a quote, and a lone % with no arguments passes
        // through unchanged.
        assertEquals("[PeakSnapShot: ID = 7]", StringUtils2.format("[PeakSnapShot: ID = %d]", 7));
        assertEquals("2 of 5, don't", StringUtils2.format("{0} of {1}, don't", 2, 5));
        assertEquals("50%", StringUtils2.format("50%"));
    }

    @Test
    void bannerCentresTextInALineOfFixedWidth()
    {
        final String banner = StringUtils2.banner(" DONE ", '=');
        assertEquals(StringUtils2.LINE_WIDTH, banner.length());
        assertTrue(banner.startsWith("=====") && banner.endsWith("=====") && banner.contains(" DONE "));
        // A null text still yields a line of full width.
        assertEquals(StringUtils2.LINE_WIDTH, StringUtils2.banner(null).length());
    }

    @Test
    void wrapBreaksAtSpacesAndKeepsLongWords()
    {
        // With width 7, "aaa bbb" fits on the first line and ccc moves to the next. The 12-letter
        // word stays whole on its own line even though it is longer than the width.
        assertEquals("aaa bbb\nccc\ndddddddddddd", StringUtils2.wrap("aaa bbb ccc dddddddddddd", 7, 0));
        // With 1 as the last argument only the first wrapped line is returned, whereas 0 returns
        // all of them.
        assertEquals("aaa bbb", StringUtils2.wrap("aaa bbb ccc", 7, 1));
        // Truncating to 10 keeps 7 letters plus three dots. The three-argument form keeps 3
        // letters at each end, giving 9 characters in all.
        assertEquals("abcdefg...", StringUtils2.truncate("abcdefghijklmnop", 10, true));
        assertEquals("abc...nop", StringUtils2.truncate("abcdefghijklmnop", 9, 3));
    }

    @Test
    void filterMatchesEveryWordIgnoringCase()
    {
        // Every filter word must occur in the text, in any order and ignoring case, so the missing
        // word "lactic" fails the match.
        assertTrue(StringUtils2.matchesFilter("Citric Acid", "acid cit"));
        assertFalse(StringUtils2.matchesFilter("Citric Acid", "acid lactic"));
        assertTrue(StringUtils2.isBlank((Object) "  "));
    }

    @Test
    void lenientBooleansAndDates()
    {
        // parseBoolean trims the text and ignores case, and returns null for a word it does not
        // know; toBoolean turns that unknown word into false.
        assertEquals(Boolean.TRUE, ObjectUtils.parseBoolean(" Yes "));
        assertNull(ObjectUtils.parseBoolean("maybe"));
        assertFalse(ObjectUtils.toBoolean("maybe"));
        final Long time = DateParser.parse("2012/03/15 10:20:30");
        // normalize drops the time of day, so the result equals the same date parsed without a
        // time.
        assertEquals(DateParser.parse("Mar 15 2012"), DateUtils.normalize(time));
        assertNull(DateParser.parse("15th of never"));
    }

    @Test
    void jcampDatesWithTwoDigitYearsReadAsThisCentury()
    {
        // The two-digit year 12 reads as 2012.
        assertEquals(DateParser.parse("2012/03/15 10:20:30"), DateParser.parse("12/03/15 10:20:30"));
    }
}
