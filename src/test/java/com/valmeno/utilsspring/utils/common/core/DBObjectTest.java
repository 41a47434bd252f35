package com.valmeno.utilsspring.utils.common.core;

import com.valmeno.utilsspring.SeedUserRequest;
import com.valmeno.utilsspring.utils.common.caches.SubTypeCache;
import com.valmeno.utilsspring.utils.common.dao.DBObjectDAO;
import com.valmeno.utilsspring.utils.common.db.Attribute;
import com.valmeno.utilsspring.utils.common.db.AttributeMap;
import com.valmeno.utilsspring.utils.common.db.Basics;
import com.valmeno.utilsspring.utils.common.db.Ownership;
import com.valmeno.utilsspring.utils.services.ObjectDAO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(SeedUserRequest.class)
class DBObjectTest {
    static final String DEPARTMENT = "from[Company Department].to.name";
    static final Selector FULL = new Selector.Builder().selector(StandardSelectors.BASICS_ATTRIBUTES).basic(DEPARTMENT).build();

    @Autowired
    @ObjectDAO("DBObject")
    DBObjectDAO<DBObject> dao;

    @Autowired
    SubTypeCache subTypeCache;

    DBObject company(String name, Selector selector) throws Exception {
        return dao.findObjects("Company", "*", "name==" + name, selector).get(0);
    }

    @Test
    void mapsCompanyAndDerivedTypeWithBasicsAttributesAndInfo() throws Exception {
        SeedUserRequest.bind("admin");
        subTypeCache.clearCache();
        subTypeCache.initAndThrowIfException();
        DBObject valmeno = company("Valmeno", FULL);
        DBObject acme = company("Acme", FULL);

        assertTrue(valmeno instanceof Company && acme instanceof Company);
        assertEquals(List.of("Company", "Active", "Organization", "Valmeno GmbH", "Engineering"), List.of(
                valmeno.getBasicFieldName("type"), valmeno.getBasicFieldName("current"), valmeno.getBasicFieldName("policy"),
                valmeno.getAttributeValue("Title"), valmeno.getInfo(DEPARTMENT)));
        assertTrue(valmeno.getBasics().getOriginated().getDate() > 0);
        assertEquals(List.of("Supplier", "S-100"),
                List.of(acme.getBasicFieldName("type"), acme.getAttributeValue("Supplier Code")));
        DBObject titled = dao.get(valmeno.getId(), StandardSelectors.DEFAULT_WITH_TITLE);
        assertEquals(List.of("Valmeno GmbH", "Valmeno GmbH"), List.of(titled.getInfo("attribute[Title]"), titled.getBasics().getTitle()));
        assertThrows(IllegalArgumentException.class, () -> Company.fromMap(Map.of("id", "1", "type", "Department")));
    }

    @Test
    void mergesTheSameObjectAndExtractsRelatedObjectsFromInfo() throws Exception {
        DBObject valmeno = company("Valmeno", StandardSelectors.DEFAULT);
        valmeno.merge(company("Valmeno", FULL));
        valmeno.merge(company("Acme", StandardSelectors.DEFAULT));
        assertEquals(List.of("Valmeno", "User Agent", "Valmeno GmbH", "Engineering"), List.of(
                valmeno.getBasicFieldName("name"), valmeno.getBasicFieldName("owner"), valmeno.getAttributeValue("Title"),
                valmeno.getInfo(DEPARTMENT)));

        DBObject person = Person.fromMap(Map.of("id", "1", "type", "Person", "to[RMSSupplierManager].from.name", "A\u0007B",
                "to[RMSSupplierManager].from.id", "2\u00073", "to[Employee].from.name", "C"));
        assertEquals(List.of(Map.of("name", "A", "id", "2"), Map.of("name", "B", "id", "3")),
                person.extractObjectInfoMap("to[RMSSupplierManager].from"));
        assertEquals(Map.of("to[Employee].from.name", "C"), person.getInfo());
    }

    @Test
    void joinsOwnershipNamesWithBelAndFillsAnEmptyAttributeMap() {
        Basics basics = new Basics();
        basics.setOwnership(List.of(Ownership.fromMap(Map.of("organization", "Valmeno", "project", "P")),
                Ownership.fromMap(Map.of("businessobject", "1"))));
        assertEquals("Valmeno|P|-\u00071|-", basics.getBasicFieldName("ownership"));

        for (AttributeMap attributes : List.of(new AttributeMap(), new AttributeMap((Collection<Attribute>) null))) {
            attributes.addAttributesToMap(Map.of("Title", "T"));
            assertEquals("T", attributes.getAttributes().get("Title").getValue());
        }
    }
}
