/*
 * Checks @MatrixTransactional on a method that saves a company and then reads an object. When both
 * steps succeed the save is committed; when the read fails the save is undone and the error
 * message carries the "Transaction aborted." prefix. The service is a Spring bean so the
 * annotation takes effect. The test also holds the DAO with qualifier "DBObject" and calls it
 * directly, which shows the same prefixed message on single calls outside the service.
 */
package com.valmeno.utilsspring.aspects;

import com.valmeno.utilsspring.SeedUserRequest;
import com.valmeno.utilsspring.annotations.MatrixTransactional;
import com.valmeno.utilsspring.utils.common.core.Company;
import com.valmeno.utilsspring.utils.common.core.DBObject;
import com.valmeno.utilsspring.utils.common.core.StandardSelectors;
import com.valmeno.utilsspring.utils.common.dao.DBObjectDAO;
import com.valmeno.utilsspring.utils.services.ObjectDAO;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.stereotype.Component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertFalse;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(SeedUserRequest.class)
class TransactionalAspectTest {
    @Component
    static class TransactionTest4Service {
        @Autowired
        @ObjectDAO("DBObject")
        DBObjectDAO<DBObject> dao;

        /** Saves a company, then reads the object with that id (the saved one unless another is given). */
        @MatrixTransactional
        public String saveAndRead(String name, String readId) throws Exception {
            // Map.of is immutable, so the fields are copied into a HashMap before Company.fromMap
            // gets them; the id of the saved object comes from the returned object.
            String id = dao.save(Company.fromMap(new HashMap<>(Map.of("type", "Company", "policy", "Organization",
                    "name", name, "revision", "-")))).getId();
            // With readId null the object just saved is read back and the call commits. Any other
            // id is read instead, and a missing one fails after the save, inside the same
            // transaction.
            return dao.get(readId == null ? id : readId).getId();
        }
    }

    @Autowired
    TransactionTest4Service service;

    @Autowired
    @ObjectDAO("DBObject")
    DBObjectDAO<DBObject> dao;

    /**
     * Finds companies by exact name in quotes; a non-empty list means the object is in the
     * database.
     */
    boolean exists(String name) throws Exception {
        return !dao.findObjects("Company", "*", "name==\"" + name + "\"", StandardSelectors.DEFAULT).isEmpty();
    }

    @Test
    void commitsOrAbortsWithTheMessageAtTheOutermostLevel() throws Exception {
        String name = "tx4-" + UUID.randomUUID();
        // The committed call returns the saved id, which is deleted right away so the run leaves
        // no company behind.
        dao.delete(service.saveAndRead(name, null));
        assertFalse(exists(name));

        Exception aborted = assertThrows(Exception.class, () -> service.saveAndRead(name + "-gone", "0.0.0.4"));
        assertEquals("Transaction aborted. Business object '0.0.0.4' does not exist", aborted.getMessage());
        assertFalse(exists(name + "-gone"));
        // Direct DAO calls, outside the annotated service, report the same prefixed message; get()
        // raises it as FrameworkException.
        assertEquals("Transaction aborted. Business object '0.0.0.4' does not exist",
                assertThrows(Exception.class, () -> dao.delete("0.0.0.4")).getMessage());
        assertEquals("Transaction aborted. Business object '0.0.0.4' does not exist",
                assertThrows(FrameworkException.class, () -> dao.get("0.0.0.4")).getMessage());
    }
}
