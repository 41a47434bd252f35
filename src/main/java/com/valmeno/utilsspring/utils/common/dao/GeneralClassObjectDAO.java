/*
 * Finds the library that a classification class belongs to. Queries run on the ContextProducer's
 * context, which replaces the inherited getContext. getClassLibrary expands the class over
 * "Subclass" relationships to objects of any type and scans them for one whose type is "General
 * Library".
 */
package com.valmeno.utilsspring.utils.common.dao;

import com.valmeno.utilsspring.annotations.MatrixTransactional;
import com.valmeno.utilsspring.utils.common.core.DBObject;
import com.valmeno.utilsspring.utils.common.core.GeneralClassObject;
import com.valmeno.utilsspring.utils.common.core.LibraryObject;
import com.valmeno.utilsspring.utils.common.core.Selector;
import com.valmeno.utilsspring.utils.services.ContextProducer;
import com.valmeno.utilsspring.utils.services.ObjectDAO;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.List;

import matrix.db.Context;
import matrix.util.StringList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@ObjectDAO("Class")
@MatrixTransactional
public class GeneralClassObjectDAO extends DBObjectDAO {

    @Autowired
    ContextProducer contextProducer;

    @Override
    public Context getContext() {
        return contextProducer.getContext();
    }

    public LibraryObject getClassLibrary(GeneralClassObject classObject, Selector selector) throws FrameworkException {

        // Type pattern "*" accepts every related type, so the filtering happens in the loop below
        // rather than in the query.
        List<DBObject> parents = getRelatedObjects(classObject,
                "Subclass", "*", selector.toStringList(),
                new StringList(),
                true, (short) 0, null, null, 0);
        // Returns the first match in list order, cast to LibraryObject; if no related object has
        // that type the method returns null, so callers must check.
        for (DBObject parent : parents){
            if (parent.getBasicFieldName("type").equals("General Library")) return (LibraryObject) parent;
        }
        return null;
    }
}
