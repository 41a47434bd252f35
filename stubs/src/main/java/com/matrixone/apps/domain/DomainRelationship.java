/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import standin.EnoviaDatabase;

public class DomainRelationship {
    public static void disconnect(Context context, String id) throws FrameworkException {
        EnoviaDatabase.get().disconnect(id);
    }
}
