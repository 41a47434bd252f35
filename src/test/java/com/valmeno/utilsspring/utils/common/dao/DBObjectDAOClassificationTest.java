/*
 * Checks DBObjectDAO's classification lookups: which attributes a classified Part gets, how they
 * are grouped, which packages a class interface brings, and which attribute names and states
 * belong to a type or policy. The first test reads the seeded Bolt-M8 and Fasteners. The others
 * create classes and a Part through MQL, connect them with Classified Item, and delete them in
 * finally blocks so failing assertions leave no objects behind. The Part handed to the DAO carries
 * only id, type and the class-interface select, read straight from DomainObject.
 */
package com.valmeno.utilsspring.utils.common.dao;

import com.valmeno.utilsspring.SeedUserRequest;
import com.valmeno.utilsspring.utils.common.MQL;
import com.valmeno.utilsspring.utils.common.core.DBObject;
import com.valmeno.utilsspring.utils.common.core.InterfaceObject;
import com.valmeno.utilsspring.utils.common.db.Current;
import com.valmeno.utilsspring.utils.services.ObjectDAO;
import com.matrixone.apps.domain.DomainObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import matrix.util.StringList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(SeedUserRequest.class)
class DBObjectDAOClassificationTest {
    /**
     * The only select part() loads besides id and type, so every lookup on such a Part works from
     * these three values.
     */
    static final String CLASS_INTERFACE = "to[Classified Item].from.attribute[mxsysInterface]";

    @Autowired
    @ObjectDAO("DBObject")
    DBObjectDAO<DBObject> dao;

    @Test
    void givesTheAttributeGroupsPackagesAndStatesOfTheSeedsClassifiedPart() throws Exception {
        DBObject bolt = part(id("Part", "Bolt-M8"));
        String fasteners = id("General Class", "Fasteners");

        // Keys are attribute names; each value records its group under the info key
        // attributeGroup, e.g. Width in Dimensions.
        assertEquals(Set.of("Length", "Width", "Voltage"), dao.getClassifiedAttributes(List.of(bolt)).keySet());
        assertEquals("Dimensions", dao.getClassifiedAttributes(List.of(bolt)).get("Width").getInfo().get("attributeGroup"));
        // Set.copyOf ignores the order and any repeats of the returned names.
        assertEquals(Set.of("Length", "Width", "Voltage"), Set.copyOf(dao.getClassifiedAttributesByClassId(fasteners)));
        // Only Fasteners is expected; each returned class holds an attrGroups info that groups()
        // reads.
        List<DBObject> classes = dao.getClassesWithAttrGroups(List.of(bolt));
        assertEquals(List.of(fasteners), classes.stream().map(DBObject::getId).collect(Collectors.toList()));
        assertEquals(Map.of("Dimensions", Set.of("Length", "Width"), "Electrical", Set.of("Voltage")), groups(classes.get(0)));
        // The attribute names of Supplier are compared as a list, so their order matters.
        assertEquals(List.of("Title", "Organization Name", "Supplier Code"), dao.getAttributeNamesByType("Supplier"));
        List<String> states = List.of("Preliminary", "Release", "Obsolete");
        // Both the object and the name Development Part, which the tests also use as the Part
        // policy, must give the three states in this order.
        assertEquals(states, names(dao.getStates(bolt)));
        assertEquals(states, names(dao.getStates("Development Part")));
    }

    @Test
    void givesNoAttributeGroupForAClassInterfaceOutsideThemAndThePackagesOfAnObject() throws Exception {
        String name = "test-6-" + UUID.randomUUID();
        // MQL.exec fills $1 and $2 in order and returns the new object's id. This class names
        // Finish as its interface, which the test expects to give no attribute group but a package
        // carrying Coating.
        String classId = MQL.exec(dao.getContext(), "add bus $1 $2 - policy Classification interface Finish mxsysInterface Finish",
                "General Class", name);
        String partId = MQL.exec(dao.getContext(), "add bus Part $1 A policy $2", name, "Development Part");
        try {
            MQL.exec(dao.getContext(), "add connection $1 from $2 to $3", "Classified Item", classId, partId);
            DBObject part = part(partId);

            assertTrue(dao.getClassifiedAttributes(List.of(part)).isEmpty());
            assertTrue(dao.getClassifiedAttributesByClassId(classId).isEmpty());
            // The class is still listed, with an empty group map; get(0) would fail if it were
            // dropped.
            assertEquals(Map.of(), groups(dao.getClassesWithAttrGroups(List.of(part)).get(0)));
            // Takes class ids as an array and keys the result by interface name.
            Map<String, InterfaceObject> packaged = dao.getPackageAttribute(new String[] {classId});
            assertEquals(Set.of("Finish"), packaged.keySet());
            assertEquals(Set.of("Coating"), packaged.get("Finish").getAttributes().getAttributes().keySet());
        } finally {
            dao.delete(partId);
            dao.delete(classId);
        }
    }

    @Test
    void takesClassInterfacesWithBlanksOrNoneAndAnAttributeOfTwoGroups() throws Exception {
        String name = "test-12-" + UUID.randomUUID();
        // A new group interface derived from Classification Attribute Groups with Length. The
        // class interface below derives from both Dimensions and this group, so Length belongs to
        // two groups.
        MQL.exec(dao.getContext(), "add interface $1 derived $2 attribute Length", name, "Classification Attribute Groups");
        MQL.exec(dao.getContext(), "add interface $1 derived Dimensions derived $2", name + "-class", name);
        String add = "add bus $1 $2 - policy Classification mxsysInterface $3";
        // The three classes name their interfaces as a comma list with a blank after the comma, as
        // an empty string, and as the two-group interface.
        String blanks = MQL.exec(dao.getContext(), add, "General Class", name + "-a", "Fasteners, Finish");
        String none = MQL.exec(dao.getContext(), add, "General Class", name + "-b", "");
        String twoGroups = MQL.exec(dao.getContext(), add, "General Class", name + "-c", name + "-class");
        String partId = MQL.exec(dao.getContext(), "add bus Part $1 A policy $2", name, "Development Part");
        try {
            for (String classId : List.of(blanks, none, twoGroups)) {
                MQL.exec(dao.getContext(), "add connection $1 from $2 to $3", "Classified Item", classId, partId);
            }
            DBObject part = part(partId);

            Set<String> dimensions = Set.of("Length", "Width");
            // The blank-separated list is expected to resolve Fasteners' two groups, with Finish
            // adding none. The empty interface gives an empty map, and the two-group class lists
            // Length under both groups.
            assertEquals(Map.of(blanks, Map.of("Dimensions", dimensions, "Electrical", Set.of("Voltage")), none, Map.of(),
                    twoGroups, Map.of("Dimensions", dimensions, name, Set.of("Length"))),
                    dao.getClassesWithAttrGroups(List.of(part)).stream().collect(Collectors.toMap(DBObject::getId, c -> groups(c))));
            // Attributes are keyed by name, so Length from two groups appears once.
            assertEquals(Set.of("Length", "Width", "Voltage"), dao.getClassifiedAttributes(List.of(part)).keySet());
            assertEquals(dimensions, Set.copyOf(dao.getClassifiedAttributesByClassId(twoGroups)));
        } finally {
            // Deletes every created object whatever the assertions did.
            for (String id : List.of(partId, blanks, none, twoGroups)) {
                dao.delete(id);
            }
        }
    }

    /**
     * Takes the first match for an exact name; an empty result throws from get(0).
     */
    private String id(String type, String name) throws Exception {
        return (String) DomainObject.findObjects(dao.getContext(), type, "*", "name==" + name, new StringList("id")).get(0).get("id");
    }

    private DBObject part(String id) throws Exception {
        Part part = new Part();
        // Info is read for exactly the three selects the DAO lookups above rely on.
        part.setInfo(DomainObject.newInstance(dao.getContext(), id).getInfo(dao.getContext(), new StringList(new String[] {"id", "type", CLASS_INTERFACE})));
        return part;
    }

    /**
     * Maps each group's name to its attribute names; Collectors.toMap throws if two groups share a
     * name.
     */
    private static Map<String, Set<String>> groups(DBObject classObject) {
        return ((Collection<InterfaceObject>) classObject.getInfo("attrGroups")).stream()
                .collect(Collectors.toMap(InterfaceObject::getName, group -> group.getAttributes().getAttributes().keySet()));
    }

    /**
     * Keeps the order in which the DAO returns the states.
     */
    private static List<String> names(Collection<Current> states) {
        return states.stream().map(Current::getName).collect(Collectors.toList());
    }

    /** The caller's own DBObject of a Part, as a service on Parts writes it. */
    static class Part extends DBObject {
        @Override
        protected String getDefaultType() {
            return "Part";
        }

        @Override
        protected String getDefaultPolicy() {
            return "Development Part";
        }

        /**
         * Empty, so this class raises no error for any type string it is asked to check.
         */
        @Override
        protected void throwIfTypeNotCorrect(String type) {
        }
    }
}
