/*
 * Runs MQL commands as the seed user "user", through the context of the session's ContextProducer,
 * and checks how MQL output is parsed into maps and trees. It also checks DataUtils helpers that
 * find connection ids between objects and attach an object or an interface to a connection. Test
 * objects get random names, and the parts made in the connection test are deleted in a finally
 * block.
 */
package com.valmeno.utilsspring.utils.common;

import com.valmeno.utilsspring.SeedUserRequest;
import com.valmeno.utilsspring.utils.services.ContextProducer;
import com.matrixone.apps.domain.DomainObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import matrix.db.Context;
import matrix.util.StringList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(SeedUserRequest.class)
class MQLTest {
    @Autowired
    ContextProducer contextProducer;

    Context context;

    @BeforeEach
    void bind() {
        // JUnit runs the extension's beforeEach before this method, so a request and session are
        // bound when the producer is asked for the context.
        context = contextProducer.getContext();
    }

    @Test
    void runsMqlWithArgumentsAndParsesTheListOutput() throws Exception {
        // The placeholders $1 to $3 take the arguments in order; dump "|" joins the three states
        // with "|".
        assertEquals("Preliminary|Release|Obsolete", MQL.exec(context, "print policy $1 select $2 dump $3", "Development Part", "state", "|"));
        // A failing command throws, and the message names the policy that is missing.
        Exception error = assertThrows(Exception.class, () -> MQL.exec(context, "print policy $1 select state dump", "No Policy 6"));
        assertTrue(error.getMessage().contains("No Policy 6"), error.getMessage());

        String name = "test-6-" + UUID.randomUUID();
        // A new interface derived from Fasteners, so its allparents cover Fasteners and what
        // Fasteners derives from.
        MQL.exec(context, "add interface $1 derived Fasteners", name);
        // Lists two interfaces at once, comma-separated, with three selects; parseMqlResult gives
        // one map per interface, in the order listed.
        List<Map> parsed = MQL.parseMqlResult(MQL.exec(context, "list interface $1 select $2 $3 $4",
                "Dimensions," + name, "name", "attribute.name", "allparents.derived"));
        assertEquals(2, parsed.size());
        // reformatParsedMqlResultToTree puts the attribute.name values under "attribute", keyed by
        // each attribute name.
        assertEquals(Map.of("name", "Dimensions", "attribute", Map.of("Length", Map.of("name", "Length"), "Width", Map.of("name", "Width"))),
                MQL.reformatParsedMqlResultToTree(parsed.get(0)));
        List<String> groups = List.of("Classification Attribute Groups");
        // reformatParsedMqlResult nests allparents[X].derived as allparents, then X, then derived,
        // with the values as lists: Fasteners derives from Dimensions and Electrical, both from
        // Classification Attribute Groups.
        assertEquals(Map.of("name", name, "allparents", Map.of("Fasteners", Map.of("derived", List.of("Dimensions", "Electrical")),
                "Dimensions", Map.of("derived", groups), "Electrical", Map.of("derived", groups))), MQL.reformatParsedMqlResult(parsed.get(1)));
    }

    @Test
    void keepsValuesWithAnEqualsSignOrNothingAndKeysWithNothingAfterTheBracket() {
        // Only the first " = " splits key from value, so "a=b" stays whole, and a line ending in
        // "=" gives an empty value.
        assertEquals(List.of(Map.of("name", "Finish", "description", "a=b", "comment", "")),
                MQL.parseMqlResult("interface Finish\n    name = Finish\n    description = a=b\n    comment ="));
        // "1;2" is split at ";" into a list, and a key with nothing after the bracket goes under
        // the empty key.
        assertEquals(Map.of("attribute", Map.of("Length", Map.of("", List.of("1", "2")), "Width", Map.of("name", List.of("Width")))),
                MQL.reformatParsedMqlResult(Map.of("attribute[Length]", "1;2", "attribute[Width].name", "Width")));
    }

    @Test
    void findsConnectionIdsAndConnectsToAndModifiesAConnection() throws Exception {
        String valmeno = id("Company", "Valmeno");
        String user = id("Person", "user");
        String admin = id("Person", "admin");
        // The Employee connection id of each person, read from the person's side as the expected
        // values.
        String userEmployee = DomainObject.newInstance(context, user).getInfo(context, "to[Employee].id");
        String adminEmployee = DomainObject.newInstance(context, admin).getInfo(context, "to[Employee].id");

        // The lookup is directed, from the company over Employee to the person; with the ends
        // swapped the result is empty.
        assertEquals(Set.of(userEmployee), DataUtils.getConnectionId(context, valmeno, "Employee", user));
        assertEquals(Set.of(adminEmployee), DataUtils.getConnectionId(context, DomainObject.newInstance(context, valmeno), "Employee",
                DomainObject.newInstance(context, admin)));
        assertEquals(Set.of(), DataUtils.getConnectionId(context, user, "Employee", valmeno));
        // With an array of ends and true, the first object is the from end; with false it is the
        // to end, so admin with the company as end gives admin's connection.
        assertEquals(Set.of(userEmployee, adminEmployee), DataUtils.getConnectionId(context, valmeno, "Employee", new String[] {user, admin}, true));
        assertEquals(Set.of(adminEmployee), DataUtils.getConnectionId(context, admin, "Employee", new String[] {valmeno}, false));

        String name = "test-6-" + UUID.randomUUID();
        // add bus answers with the new object's id, used as such below.
        String from = MQL.exec(context, "add bus Part $1 A policy $2", name, "Development Part");
        String to = MQL.exec(context, "add bus Part $1 B policy $2", name, "Development Part");
        String note = MQL.exec(context, "add bus Part $1 C policy $2", name, "Development Part");
        // The finally block deletes the three parts even when an assertion fails.
        try {
            String rel = MQL.exec(context, "add connection EBOM from $1 to $2", from, to);
            // The note part is connected by Note to the EBOM connection itself, and reading
            // from[Note].to.id on the note gives the connection id.
            DataUtils.connectToConnection(context, note, "Note", rel);
            assertEquals(rel, DomainObject.newInstance(context, note).getInfo(context, "from[Note].to.id"));

            DomainObject fromObject = DomainObject.newInstance(context, from);
            DataUtils.addInterfaceToConnection(context, rel, "Finish");
            // The interface set on the connection shows on the from object's from[EBOM].interface.
            assertEquals("Finish", fromObject.getInfo(context, "from[EBOM].interface"));
            assertEquals("user", context.getUser());
            DataUtils.removeInterfaceFromConnection(context, rel, "Finish");
            assertEquals("", fromObject.getInfo(context, "from[EBOM].interface"));
            // Removing an interface the connection no longer has throws, and the context user is
            // still "user" afterwards.
            assertThrows(Exception.class, () -> DataUtils.removeInterfaceFromConnection(context, rel, "Finish"));
            assertEquals("user", context.getUser());
        } finally {
            for (String id : new String[] {from, to, note}) {
                DomainObject.newInstance(context, id).deleteObject(context);
            }
        }
    }

    /**
     * The id of the first match; get(0) throws when nothing is found.
     */
    private String id(String type, String name) throws Exception {
        return (String) DomainObject.findObjects(context, type, "*", "name==" + name, new StringList("id")).get(0).get("id");
    }
}
