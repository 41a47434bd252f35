/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package com.dassault_systemes.platform.restServices;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;

public class RestService {
    /** A context of the 3DSpace session's user. */
    public Context getAuthenticatedContext(HttpServletRequest request, boolean anonymous) {
        if (request.getRemoteUser() == null) {
            throw new IllegalStateException("No user is signed in");
        }
        return new Context(request.getRemoteUser());
    }
}
