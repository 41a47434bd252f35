/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package com.matrixone.apps.domain.util;

import java.util.List;

import matrix.db.Context;
import standin.Mql;

public class MqlUtil {
    public static String mqlCommand(Context context, String command, String[] args) throws FrameworkException {
        return Mql.execute(context.getUser(), command, args);
    }

    public static String mqlCommand(Context context, String command, List<String> args) throws FrameworkException {
        return mqlCommand(context, command, args.toArray(new String[0]));
    }
}
