package com.valmeno.utilsspring.utils.common;

import com.valmeno.utilsspring.utils.common.db.Attribute;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.util.StringList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Plain unit checks of ParserUtils and RichContentConverter, with no Spring context. Quotes are
 * stripped only when both ends match; attribute keys are kept only when they are a bare
 * attribute[...] with nothing after; MQL patterns are comma-separated lists with * and ? that must
 * match a whole name. The converter changes a value only when the attribute's info has mime HTML.
 */
class ParserUtilsTest {

    @Test
    void stripsQuotesPicksAttributeKeysAndMatchesMqlPatterns() {
        // Mixed quotes at the two ends are left as they are.
        assertEquals(List.of("Bolt M8", "Bolt M8", "'Bolt M8\""), Stream.of("'Bolt M8'", "\"Bolt M8\"", "'Bolt M8\"")
                .map(ParserUtils::getValueWithoutQuotationMarks).collect(Collectors.toList()));
        // Of the four keys only attribute[Title] is kept; the one with ".value", "name" and the
        // relationship's attribute are skipped.
        assertEquals(new StringList("attribute[Title]"), ParserUtils.getAttributeNames(
                Map.of("attribute[Title]", "x", "attribute[Title].value", "x", "name", "x", "to[R].attribute[A]", "x")));

        // The space after the comma is ignored, and "Gen*" matches "General Class".
        assertTrue(ParserUtils.filterByMQLPattern("Company, Gen*", "General Class"));
        assertTrue(ParserUtils.filterByMQLPattern("?art", "Part"));
        // "?" stands for one character and the whole name must match, so "Part X" fails.
        assertFalse(ParserUtils.filterByMQLPattern("Par?", "Part X"));
        // A limit of 2 cuts the stream to two items; 0 sets no limit, so all three remain.
        assertEquals(List.of(2L, 3L), List.of(ParserUtils.addMoreThanZeroLimit(2, Stream.of(1, 2, 3)).count(),
                ParserUtils.addMoreThanZeroLimit(0, Stream.of(1, 2, 3)).count()));
    }

    @Test
    void encodesAndDecodesOnlyHtmlAttributeValues() {
        RichContentConverter converter = new RichContentConverter();
        Attribute html = attribute("HTML");
        Attribute text = attribute("text");

        // Encoding changes the HTML attribute and leaves the text one as it was; decoding gives
        // back the original markup.
        converter.encodeAttributeValue(html);
        converter.encodeAttributeValue(text);
        assertEquals("PHA+Qm9sdCBNODwvcD4=", html.getValue());
        assertEquals("<p>Bolt M8</p>", text.getValue());
        converter.decodeAttributeValue(html);
        assertEquals("<p>Bolt M8</p>", html.getValue());
    }

    private static Attribute attribute(String mime) {
        Attribute attribute = new Attribute();
        attribute.setValue("<p>Bolt M8</p>");
        attribute.setInfo(Map.of("mime", mime));
        return attribute;
    }
}
