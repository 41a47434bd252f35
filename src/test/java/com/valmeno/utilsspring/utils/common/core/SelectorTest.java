/*
 * Checks how Selector and RelationshipSelector turn select strings into select lists, and how they
 * expand standard names such as BASICS, PERSON, ATTRIBUTES and DEFAULT. It also checks how each
 * select is sorted into basics, attributes and per-relationship groups, and how relativizing
 * rewrites selects from one relationship's point of view. One test runs parsed selectors against
 * the seeded Part Bolt-M8 through DomainObject.findObjects. The others compare select lists as
 * sets after set() strips the default selects, so order is ignored and defaults count only where
 * an assertion names them.
 */
package com.valmeno.utilsspring.utils.common.core;

import com.matrixone.apps.domain.DomainObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SelectorTest {
    /**
     * The five basics a plain Builder adds, as the expected result of Builder().basic("owner")
     * shows; set() takes them out before comparing.
     */
    private static final Set<String> DEFAULTS = Set.of("id", "physicalid", "type", "name", "current");

    /** The values without the default selects (standard selectors like PERSON are built with them). */
    private static Set<String> set(Collection<String> values) {
        // Copying into a HashSet lets removeAll work on immutable inputs such as List.of and drops
        // order and duplicates.
        Set<String> set = new HashSet<>(values);
        set.removeAll(DEFAULTS);
        return set;
    }

    @Test
    void parsesStandardNamesAndRelatedSelectsIntoASelectListThatReadsTheSeed() throws Exception {
        Selector selector = Selector.valueOf("BASICS,attribute[Title],to[Classified Item].from.name");

        // BASICS contributes owner, so the first row is expected to hold the name, owner, Title
        // and classifying class's name of Bolt-M8.
        Map info = DomainObject.findObjects(new Context("user"), "Part", "*", "name==Bolt-M8", selector.toStringList()).get(0);

        assertEquals(List.of("Bolt-M8", "user", "Bolt M8", "Fasteners"), List.of(info.get("name"), info.get("owner"),
                info.get("attribute[Title]"), info.get("to[Classified Item].from.name")));
        // ATTRIBUTES passed as an attribute name yields one "attribute[X].value" key per attribute
        // of the object, here Title and Coating.
        Map values = DomainObject.findObjects(new Context("user"), "Part", "*", "name==Bolt-M8",
                new Selector.Builder().attribute(Selector.ATTRIBUTES).basic("name").build().toStringList()).get(0);
        assertEquals(List.of("Bolt M8", "zinc"), List.of(values.get("attribute[Title].value"), values.get("attribute[Coating].value")));
    }

    @Test
    void sortsEachSelectIntoItsKind() {
        // PERSON expands to the First Name and Last Name attributes, and
        // "to[Employee].from.DEFAULT" expands to the five defaults under the related object. The
        // explicit "from[Member].attribute[Role]" is expected to give way to
        // "from[Member].attribute.value", which comes from ATTRIBUTES on the same relationship.
        Selector selector = Selector.fromListWithoutDefaults(List.of("description", "PERSON", "to[Employee].id",
                "from[Member].attribute[Role]", "from[Member].ATTRIBUTES", "to[Employee].from.DEFAULT", "from[Member].to.attribute[Title]"));

        assertEquals(Set.of("First Name", "Last Name"), set(selector.getAttributes()));
        assertEquals(DEFAULTS, new HashSet<>(selector.getToRelObjectBasics().get("Employee")));
        assertEquals(Set.of("description", "attribute[First Name]", "attribute[Last Name]", "to[Employee].id",
                "from[Member].attribute.value", "to[Employee].from.id", "to[Employee].from.physicalid", "to[Employee].from.type",
                "to[Employee].from.name", "to[Employee].from.current", "from[Member].to.attribute[Title]"), set(selector.toStringList()));
        assertEquals(Set.of("id", "physicalid", "type", "name", "current", "owner"),
                new HashSet<>(new Selector.Builder().basic("owner").build().getBasics()));
    }

    @Test
    void relativizesTheObjectAndTheRelatedObjectsToOneRelationship() {
        Selector selector = new Selector.Builder().withoutDefaults().basic("name").attribute("Title")
                .fromRelBasic("Subclass", "id").fromRelAttribute("Subclass", "Weight").fromRelObjectBasic("Subclass", "revision")
                .toRelObjectAttribute("Employee", "Title").build();

        // Seen from Subclass, the object's own name and Title become from-object selects and the
        // related object's revision becomes a to-object select. Weight stays a relationship
        // attribute, and the relationship basics are the five defaults even though the builder
        // used withoutDefaults.
        RelationshipSelector from = selector.relativizeFrom().get("Subclass");
        assertEquals(List.of(Set.of("name"), Set.of("Title"), Set.of("revision"), Set.of("Weight"), DEFAULTS),
                List.of(new HashSet<>(from.getFromObjectBasics()), set(from.getFromObjectAttributes()),
                        set(from.getToObjectBasics()), set(from.getAttributes()), new HashSet<>(from.getBasics())));
        // For a to relationship the object sits on the to side, so its name and Title get a "to."
        // prefix and the Employee-side object's Title gets "from.".
        assertEquals(Set.of("to.name", "to.attribute[Title]", "from.attribute[Title]"), set(selector.relativizeTo("Employee").toStringList()));
        // The ownership.* select from OWNERSHIPS carries over as a from-object basic.
        assertEquals(Set.of("ownership.*"), set(new Selector.Builder().selector(StandardSelectors.OWNERSHIPS).build()
                .relativizeFrom("Employee").getFromObjectBasics()));
    }

    @Test
    void keepsEverySegmentOfARelatedSelect() {
        List<String> selects = List.of("from[Member].attribute.value", "to[Employee].from.ownership.*", "from[EBOM].from.name");

        // Multi-segment selects after the relationship must survive parsing and printing
        // unchanged.
        assertEquals(new HashSet<>(selects), new HashSet<>(Selector.fromListWithoutDefaults(selects).toStringList()));
        assertEquals(Set.of("to.ownership.*", "from.attribute.value"),
                new HashSet<>(RelationshipSelector.valueOfWithoutDefaults("to.ownership.*,from.attribute.value").toStringList()));
    }

    @Test
    void parsesRelationshipSelectsWithStandardNames() {
        // Inside a relationship select, BASICS lists the relationship basics from owner to
        // organization, and from.PERSON gives the name attributes plus the five defaults, all
        // under "from.".
        RelationshipSelector selector = RelationshipSelector.valueOfWithoutDefaults("to.ATTRIBUTES,attribute[Role],BASICS,from.PERSON");

        assertEquals(Set.of("to.attribute.value", "attribute[Role]", "owner", "revision", "description", "policy", "originated",
                "modified", "project", "organization", "from.attribute[First Name]", "from.attribute[Last Name]", "from.id",
                "from.physicalid", "from.type", "from.name", "from.current"), set(selector.toStringList()));
        // As with object selectors, ATTRIBUTES absorbs the single attribute Role into one
        // "attribute.value" select.
        assertEquals(Set.of("attribute.value"),
                set(new RelationshipSelector.Builder().attribute("Role").attribute(RelationshipSelector.ATTRIBUTES).build().toStringList()));
    }
}
