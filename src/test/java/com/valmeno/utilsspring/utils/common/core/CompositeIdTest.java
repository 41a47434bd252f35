/*
 * Checks that CompositeId splits a key into its parts and finds a part by index. It also checks
 * that clone gives an equal key with the same hash code and parts, and that a key with fewer parts
 * is not equal.
 */
package com.valmeno.utilsspring.utils.common.core;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CompositeIdTest {

    @Test
    void splitsIntoItsPartsAndClonesIntoAnEqualKey() {
        CompositeId id = new CompositeId("widget_1", "1.2.3", "");
        id.setCompositeId("widget_1", "1.2.3", "Part");

        assertEquals(List.of("widget_1", "1.2.3", "Part"), id.getIdParts());
        assertEquals("1.2.3", id.getIdPartByIndex(1));
        CompositeId clone = CompositeId.clone(id);
        assertEquals(id, clone);
        assertEquals(id.hashCode(), clone.hashCode());
        assertEquals(List.of("widget_1", "1.2.3", "Part"), clone.getIdParts());
        assertNotEquals(new CompositeId(List.of("widget_1", "1.2.3")), id);

        // A null part is expected to leave no composite id at all, and the clone of such an id
        // must equal a freshly built empty one.
        id.setCompositeId("widget_1", null);
        assertNull(id.getCompositeId());
        assertEquals(new CompositeId(), CompositeId.clone(id));

        CompositeId other = new CompositeId("a,b");
        // The delimiter is set after construction, and the clone is still expected to split "a,b"
        // on the comma.
        other.setDelimiter(",");
        assertEquals(List.of("a", "b"), CompositeId.clone(other).getIdParts());
    }
}
