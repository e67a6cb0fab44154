package se.pridatra.lp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CsvTokenizerTest {

    @Test
    public void splitsOnTheSeparatorAndKeepsEmptyFields() {
        CsvTokenizer t = new CsvTokenizer("a;;12;", ';');
        // The trailing separator counts as a fourth, empty token.
        assertEquals(4, t.countTokens());
        assertEquals("a", t.nextToken());
        // The empty field between the two separators yields the default.
        assertEquals(7, t.nextIntOrDefault(7));
        assertEquals(12, t.nextInt());
        assertEquals("", t.nextToken());
        assertFalse(t.hasMoreTokens());
    }

    @Test
    public void countingLeavesThePositionAlone() {
        CsvTokenizer t = new CsvTokenizer("x,y,z", ',');
        t.nextToken();
        // countTokens counts all tokens, not only those left, and moves nothing.
        assertEquals(3, t.countTokens());
        assertEquals("y", t.nextToken());
    }

    @Test
    public void mergeListsDropsTheFirstTokenOfTheSecondList() {
        // The first list is trimmed; the second loses its first token, "label".
        assertEquals("0701;0702;0703", CsvTokenizer.mergeLists(" 0701 ", "label;0702;0703", ';'));
        assertEquals(";0702", CsvTokenizer.mergeLists(null, "label;0702", ';'));
        // With nothing left after the dropped token, the result is null.
        assertNull(CsvTokenizer.mergeLists(null, "label", ';'));
    }
}
