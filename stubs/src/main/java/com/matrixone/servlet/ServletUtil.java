/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package com.matrixone.servlet;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ServletUtil {
    /** A context of the request's user, when the service URL carries a (proxy) ticket for 3DSpace. */
    public static Context checkAuthentication(HttpServletRequest request, String serviceUrl, boolean anonymous)
            throws MatrixException {
        if (!serviceUrl.matches(".*[?&]ticket=[^&]+.*") || request.getRemoteUser() == null) {
            throw new MatrixException("Not authenticated: no ticket for " + serviceUrl);
        }
        return new Context(request.getRemoteUser());
    }
}
