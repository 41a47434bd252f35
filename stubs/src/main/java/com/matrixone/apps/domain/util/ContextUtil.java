/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import standin.EnoviaDatabase;

/** Transactions of a context: the outermost start snapshots the database, an abort down to depth 0 restores it. */
public class ContextUtil {
    public static void startTransaction(Context context, boolean update) {
        // The update flag is ignored, so reads and updates get the same transaction, while ENOVIA
        // opens a read-only transaction when it is false.
        if (context.getTransactionDepth() == 0) {
            context.setSnapshot(EnoviaDatabase.get().snapshot());
        }
        context.setTransactionDepth(context.getTransactionDepth() + 1);
    }

    public static void commitTransaction(Context context) throws FrameworkException {
        endTransaction(context);
    }

    public static void abortTransaction(Context context) throws FrameworkException {
        if (endTransaction(context) == 0) {
            EnoviaDatabase.get().restore(context.getSnapshot());
        }
    }

    private static int endTransaction(Context context) throws FrameworkException {
        if (context.getTransactionDepth() == 0) {
            throw new FrameworkException("No transaction is active");
        }
        context.setTransactionDepth(context.getTransactionDepth() - 1);
        return context.getTransactionDepth();
    }

    public static boolean isTransactionActive(Context context) {
        return context.getTransactionDepth() > 0;
    }

    public static void pushContext(Context context, String user, String password, String vault) {
        context.push(user == null ? EnoviaDatabase.SUPER_USER : user);
    }

    public static void popContext(Context context) {
        context.pop();
    }

    public static Context getAnonymousContext() {
        return new Context("Guest");
    }
}
