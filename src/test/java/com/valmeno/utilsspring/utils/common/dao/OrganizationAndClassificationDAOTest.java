/*
 * Reads seeded organization and classification data through the person, company, class and library
 * DAOs. It covers the person the DAO reports and their company, that company's departments and
 * members, the library of a class, and the library's flattened structure. A General Class saved
 * without any library link is expected to give a null library, and is then deleted.
 */
package com.valmeno.utilsspring.utils.common.dao;

import com.valmeno.utilsspring.SeedUserRequest;
import com.valmeno.utilsspring.utils.common.core.Company;
import com.valmeno.utilsspring.utils.common.core.DBObject;
import com.valmeno.utilsspring.utils.common.core.Department;
import com.valmeno.utilsspring.utils.common.core.GeneralClassObject;
import com.valmeno.utilsspring.utils.common.core.LibraryObject;
import com.valmeno.utilsspring.utils.common.core.StandardSelectors;
import com.valmeno.utilsspring.utils.services.ObjectDAO;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static com.valmeno.utilsspring.utils.common.dao.DBObjectDAOTest.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(SeedUserRequest.class)
class OrganizationAndClassificationDAOTest {
    @Autowired
    BasePersonDAOImpl personDAO;

    @Autowired
    @ObjectDAO("Company")
    BaseCompanyDAOImpl companyDAO;

    @Autowired
    @ObjectDAO("Class")
    GeneralClassObjectDAO classDAO;

    @Autowired
    @ObjectDAO("Library")
    LibraryDAO libraryDAO;

    @Test
    void readsPersonCompanyDepartmentsClassLibraryAndStructure() throws Exception {
        assertEquals("Ulf", personDAO.getPerson().getAttributeValue("First Name"));
        Company company = personDAO.getPersonCompany();
        assertEquals("Valmeno", company.getBasicFieldName("name"));
        // Only Engineering is expected, so the department taken from the iterator is that one.
        Department department = companyDAO.getDepartments(company).iterator().next();
        assertEquals(Set.of("Engineering"), names(companyDAO.getDepartments(company)));
        assertEquals(Set.of("admin", "user"), names(personDAO.getPersonsByDepartment(department)));
        // Both members carry the First Name attribute, with the values Ada and Ulf.
        assertEquals(Set.of("Ada", "Ulf"), personDAO.getPersonsByDepartment(department).stream()
                .map(person -> person.getAttributeValue("First Name")).collect(Collectors.toSet()));

        // The class DAO returns DBObject, so the cast relies on General Class rows mapping to
        // GeneralClassObject.
        GeneralClassObject bolts = (GeneralClassObject) classDAO.findObjects("General Class", "*", "name==Bolts",
                StandardSelectors.DEFAULT).get(0);
        LibraryObject library = classDAO.getClassLibrary(bolts, StandardSelectors.DEFAULT);
        assertEquals("Standard-Parts", library.getBasicFieldName("name"));
        // The flat structure of Standard-Parts is expected to list both Fasteners and Bolts.
        assertEquals(Set.of("Fasteners", "Bolts"), names(libraryDAO.getFlatStructure(library, StandardSelectors.DEFAULT)));

        // A UUID in the name keeps each run's class distinct from earlier ones.
        Map<String, Object> map = new HashMap<>(Map.of("type", "General Class", "policy", "Classification",
                "name", "dao13-" + UUID.randomUUID(), "revision", "-"));
        DBObject unclassified = classDAO.save(GeneralClassObject.fromMap(map));
        // The new class has no library connection, so null is expected rather than an exception.
        assertNull(classDAO.getClassLibrary((GeneralClassObject) unclassified, StandardSelectors.DEFAULT));
        classDAO.delete(unclassified.getId());
    }
}
