/*
 * Lists the "General Class" objects linked to a library over "Subclass" relationships, reading the
 * caller's selector fields and using the ContextProducer's context that replaces the inherited
 * getContext.
 */
package com.valmeno.utilsspring.utils.common.dao;

import com.valmeno.utilsspring.annotations.MatrixTransactional;
import com.valmeno.utilsspring.utils.common.core.DBObject;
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
@ObjectDAO("Library")
@MatrixTransactional
public class LibraryDAO extends DBObjectDAO {

    @Autowired
    ContextProducer contextProducer;

    @Override
    public Context getContext() {
        return contextProducer.getContext();
    }

    public List<DBObject> getFlatStructure(LibraryObject libraryObject, Selector selector) throws FrameworkException {
        // Same call shape as GeneralClassObjectDAO.getClassLibrary, but the boolean argument is
        // false rather than true and the type pattern is narrowed to "General Class", so the list
        // is returned without further filtering.
        return getRelatedObjects(libraryObject,
                "Subclass", "General Class", selector.toStringList(),
                new StringList(),
                false, (short) 0, null, null, 0);
    }
}
