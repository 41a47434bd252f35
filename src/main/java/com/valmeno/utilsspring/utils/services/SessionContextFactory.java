/*
 * Declares how a session obtains its database Context and an independent copy.
 */
package com.valmeno.utilsspring.utils.services;

import matrix.db.Context;

public interface SessionContextFactory {

    Context context();

    SessionContextFactory cloneObject();
}
