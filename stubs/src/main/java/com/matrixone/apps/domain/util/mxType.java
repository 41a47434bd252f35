/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package com.matrixone.apps.domain.util;

import java.util.Map;

import matrix.db.Context;
import standin.EnoviaDatabase;

public class mxType {
    /** One map with the name of each attribute of the type, inherited ones included. */
    public static MapList getAttributes(Context context, String type) throws FrameworkException {
        MapList attributes = new MapList();
        EnoviaDatabase.get().typeAttributes(type).forEach(name -> attributes.add(Map.of("name", name)));
        return attributes;
    }
}
