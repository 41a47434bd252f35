package com.valmeno.utilsspring.utils.common;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Parses where strings into WhereItem lists: each item holds a field name, a value and the
 * operator to the next item, and parentheses become composite items with children. show() prints
 * the items back with "==" shortened to "=" and composites in brackets, so a structure compares as
 * one string.
 */
class WhereExpressionParserTest {

    private static List<WhereItem> parse(String where) {
        // The supplier makes each item; parse needs it non-null.
        return new WhereExpressionParser<WhereItem>(where).parse(WhereItem::new);
    }

    private static String show(List<WhereItem> items) {
        // Recursive; the last item of a list has no next operation.
        return items.stream().map(item -> (item.isComposite() ? "[" + show(item.getChildren()) + "]"
                : item.getFieldName() + "=" + item.getFieldValue()) + (item.getNextOperation() == null ? "" : " " + item.getNextOperation()))
                .collect(Collectors.joining(" "));
    }

    @Test
    void parsesAWhereExpressionIntoItemsGroupedByOperations() {
        List<WhereItem> items = parse("name==Bolt-M8 || type==Part && attribute[Title]=='Bolt M8' && current==Release || owner==user");

        assertEquals("name=Bolt-M8 || type=Part && attribute[Title]='Bolt M8' && current=Release || owner=user", show(items));
        // getString keeps the term as written, with "==" and quotes.
        assertEquals("attribute[Title]=='Bolt M8'", items.get(2).getString());
        // Groups are split at "||", and "&&" chains stay together: three groups here.
        assertEquals(List.of("name", "type attribute[Title] current", "owner"), WhereExpressionParser.getListSortedByOperations(items)
                .stream().map(group -> group.stream().map(WhereItem::getFieldName).collect(Collectors.joining(" "))).collect(Collectors.toList()));
    }

    @Test
    void nestsParenthesesIntoCompositeItems() {
        assertEquals("[[a=1 && b=2] || c=3] && d=4", show(parse("((a==1 && b==2) || c==3) && d==4")));
        // The space before the closing bracket is ignored.
        assertEquals("a=1 || [b=2 && c=3]", show(parse("a==1 || (b==2 && c==3 )")));
    }

    @Test
    void answersNothingForAnEmptyExpressionAndRefusesANullSupplier() {
        assertTrue(parse("").isEmpty());
        // Null and empty give an empty list.
        assertTrue(parse(null).isEmpty());
        // A term without an operator gives an item whose field name is null.
        assertNull(parse("current").get(0).getFieldName());
        assertThrows(NullPointerException.class, () -> new WhereExpressionParser<WhereItem>("a==1").parse(null));
    }
}
