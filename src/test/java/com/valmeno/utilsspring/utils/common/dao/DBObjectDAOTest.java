package com.valmeno.utilsspring.utils.common.dao;

import com.valmeno.utilsspring.SeedUserRequest;
import com.valmeno.utilsspring.utils.common.MQL;
import com.valmeno.utilsspring.utils.common.core.Company;
import com.valmeno.utilsspring.utils.common.core.DBObject;
import com.valmeno.utilsspring.utils.common.core.Department;
import com.valmeno.utilsspring.utils.common.core.Person;
import com.valmeno.utilsspring.utils.common.core.Selector;
import com.valmeno.utilsspring.utils.common.core.StandardSelectors;
import com.valmeno.utilsspring.utils.common.db.Ownership;
import com.valmeno.utilsspring.utils.services.ObjectDAO;
import com.matrixone.apps.domain.DomainObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import matrix.db.ExpansionIterator;
import matrix.db.QueryIterator;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(SeedUserRequest.class)
class DBObjectDAOTest {
    @Autowired
    @ObjectDAO("DBObject")
    DBObjectDAO<DBObject> dao;

    static Company company(String name, String revision, String... more) {
        Map<String, Object> map = new HashMap<>(Map.of("type", "Company", "policy", "Organization", "attribute[Title]", "T"));
        map.put("name", name);
        map.put("revision", revision);
        for (int i = 0; i < more.length; i += 2) {
            map.put(more[i], more[i + 1]);
        }
        map.values().removeIf(value -> value == null);
        return Company.fromMap(map);
    }

    static Set<String> names(Collection<? extends DBObject> objects) {
        return objects.stream().map(object -> object.getBasicFieldName("name")).collect(Collectors.toSet());
    }

    DBObject one(String type, String name, Selector selector) throws Exception {
        return dao.findObjects(type, "*", "name==\"" + name + "\"", selector).get(0);
    }

    List<Ownership> ownerships(DBObject object) throws Exception {
        return dao.get(object.getId(), StandardSelectors.OWNERSHIPS).getBasics().getOwnership();
    }

    static Ownership ownership(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return Ownership.fromMap(map);
    }

    @Test
    void savesGetsUpdatesAndDeletes() throws Exception {
        String name = "dao8-" + UUID.randomUUID();
        String id = dao.save(company(name, "A")).getId();
        DBObject autoRevision = dao.save(company(name, null));
        DBObject autoName = dao.save(company(null, null));

        assertEquals("1", dao.get(autoRevision.getId(), new StringList("revision")).getBasicFieldName("revision"));
        assertTrue(dao.get(autoName.getId()).getBasicFieldName("name").startsWith("Company-"));
        assertEquals("T", dao.get(id, StandardSelectors.DEFAULT_WITH_TITLE).getAttributeValue("Title"));

        Company change = company(name + "-x", null, "description", "changed", "owner", "admin", "policy", "Person",
                "current", "Inactive", "attribute[Title]", "T2");
        change.setId(id);
        dao.update(change);
        DBObject changed = dao.get(id, StandardSelectors.BASICS_ATTRIBUTES);
        assertEquals(List.of(name + "-x", "A", "changed", "admin", "Person", "Inactive", "T2"), List.of(
                changed.getBasicFieldName("name"), changed.getBasicFieldName("revision"), changed.getBasicFieldName("description"),
                changed.getBasicFieldName("owner"), changed.getBasicFieldName("policy"), changed.getBasicFieldName("current"),
                changed.getAttributeValue("Title")));

        String select = "from[Company Department].to.id";
        String relId = MQL.exec(dao.getContext(), "add connection $1 from $2 to $3", "Company Department", id, autoName.getId());
        assertEquals(autoName.getId(), dao.get(id, new StringList(select)).getInfo(select));
        dao.disconnectRelation(changed, relId.trim());
        assertEquals(null, dao.get(id, new StringList(select)).getInfo(select));

        for (DBObject object : List.of(changed, autoRevision, autoName)) {
            dao.delete(object.getId());
        }
        Exception unknown = assertThrows(Exception.class, () -> dao.get(id));
        assertEquals("Transaction aborted. Business object '" + id + "' does not exist", unknown.getMessage());
    }

    @Test
    void findsObjectsAndExpandsPageByPage() throws Exception {
        Selector selector = StandardSelectors.DEFAULT;
        assertTrue(names(dao.findObjects("Company", "*", "", selector)).containsAll(List.of("Valmeno", "Acme")));
        DBObject own = dao.save(company("dao9-" + UUID.randomUUID(), "-"));
        assertTrue(dao.findObjectsByOwner("Company", selector, dao.getPerson()).contains(own));
        Set<String> ofOrganization = names(dao.findObjectsByOrganization("Company", selector));
        assertTrue(ofOrganization.contains("Valmeno") && !ofOrganization.contains("Acme"), ofOrganization.toString());
        dao.delete(own.getId());

        DBObject valmeno = one("Company", "Valmeno", selector);
        List<DBObject> info = dao.getInfo(new String[] {valmeno.getId(), one("Department", "Engineering", selector).getId()});
        assertTrue(info.get(0) instanceof Company && info.get(1) instanceof Department);

        DomainObject company = dao.getDomainObject(valmeno);
        StringList selects = DBObject.makeSelectsList();
        List<DBObject> employees = dao.getRelatedObjects(valmeno, "Employee", "Person", selects, new StringList("id"),
                false, (short) 1, "", "", 0);
        assertEquals(Set.of("admin", "user"), names(employees));
        assertTrue(employees.get(0).getInfo("from[Employee].id") != null);
        assertEquals(Set.of("admin", "user"), names(dao.getRelatedObjects(company, "Employee", "Person", selects,
                new StringList(), false, (short) 1)));
        assertEquals(Set.of("user"), names(dao.getRelatedObjects(company, "Employee", "Person", selects,
                new StringList(), false, (short) 1, "name==user", "")));
        assertEquals(1, dao.getRelatedObjectsWithKeys(company, "Employee", "Person", selects, new StringList(), false,
                (short) 1, "", "", 1).size());

        QueryIterator query = dao.getQueryIterator("Company", "*", "name==Valmeno || name==Acme", selector, (short) 1);
        assertEquals(Set.of("Valmeno"), names(dao.findObjectsNextPage(dao.getBusinessObjectList(query, (short) 1))));
        assertEquals(Set.of("Acme"), names(dao.findObjectsNextPage(dao.getBusinessObjectList(query, (short) 1))));
        ExpansionIterator expansion = dao.getExpansionIterator(company, "Employee,Company Department", "*", selects,
                new StringList(), false, (short) 1, "", "", 0, (short) 2);
        assertEquals(2, dao.getRelatedObjectsNextPage(dao.getRelationshipList(expansion, (short) 2)).size());
        assertEquals(1, dao.getRelatedObjectsNextPage(dao.getRelationshipList(expansion, (short) 2)).size());

        String staff = "from[Employee].to.name";
        query = dao.getQueryIterator("Company", "*", "name==Valmeno", new Selector.Builder().basic(staff).build(), (short) 1);
        assertEquals(Set.of("admin", "user"), values(dao.findObjectsNextPage(dao.getBusinessObjectList(query, (short) 1)).get(0), staff));
        String members = "from[Member].to.name";
        selects.add(members);
        expansion = dao.getExpansionIterator(company, "Company Department", "*", selects, new StringList(), false, (short) 1, "", "", 0, (short) 1);
        assertEquals(Set.of("admin", "user"), values(dao.getRelatedObjectsNextPage(dao.getRelationshipList(expansion, (short) 1)).get(0), members));
    }

    static Set<String> values(DBObject object, String select) {
        return Set.of(((String) object.getInfo(select)).split("\u0007"));
    }

    @Test
    void addsAndDeletesOwnershipAndFindsWhoHasAccess() throws Exception {
        DBObject object = dao.save(company("dao11-" + UUID.randomUUID(), "-"));
        Person admin = (Person) one("Person", "admin", StandardSelectors.DEFAULT);
        String relSelect = "from[Company Department].id";
        DBObject valmeno = one("Company", "Valmeno", new Selector.Builder().basic(relSelect).build());

        dao.addOwnershipForObject(object, admin, List.of("read", "show"));
        assertEquals(Set.of("admin", "user"), names(dao.getPersonsWithAccess(object)));
        assertEquals(Set.of("Acme"), names(dao.getCompaniesWithAccess(object)));
        dao.deleteOwnershipForObject(object, admin);
        assertEquals(Set.of("user"), names(dao.getPersonsWithAccess(object)));
        assertEquals(List.of(Set.of("User Agent"), Set.of()),
                List.of(names(dao.getPersonsWithAccess(valmeno)), names(dao.getCompaniesWithAccess(valmeno))));

        List<Ownership> owners = List.of(ownership("organization", valmeno.getId(), "project", "Shared"),
                ownership("businessobject", valmeno.getId()), ownership("relationship", (String) valmeno.getInfo(relSelect)));
        for (Ownership owner : owners) {
            dao.addOwnershipForObject(object, owner);
        }
        assertEquals(Set.of("Valmeno|Shared||", "||" + valmeno.getId() + "|", "|||" + valmeno.getInfo(relSelect)),
                ownerships(object).stream().map(o -> String.join("|", o.getOrganization(), o.getProject(),
                        o.getBusinessobject(), o.getRelationship())).collect(Collectors.toSet()));
        for (Ownership owner : owners) {
            dao.deleteOwnershipForObject(object, owner);
        }
        assertTrue(ownerships(object).isEmpty());

        dao.addInheritedOwnershipForObject(object, valmeno, List.of("read"), null);
        assertEquals(valmeno.getId(), ownerships(object).get(0).getBusinessobject());
        dao.deleteInheritedOwnershipForObject(object, valmeno);
        assertTrue(ownerships(object).isEmpty());

        Exception refused = assertThrows(Exception.class,
                () -> dao.addOwnershipForObject(object, ownership("project", "P", "businessobject", valmeno.getId())));
        assertTrue(refused.getMessage().contains("Ownership must have only one"), refused.getMessage());
        dao.delete(object.getId());
    }
}
