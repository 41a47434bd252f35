/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.db;

import matrix.util.MatrixException;
import standin.EnoviaDatabase.DatabaseException;
import standin.Mql;

public class MQLCommand {
    private String result = "";
    private String error = "";

    public boolean executeCommand(Context context, String command, String... args) {
        try {
            result = Mql.execute(context.getUser(), command, args);
            error = "";
            return true;
        } catch (DatabaseException e) {
            result = "";
            error = e.getMessage();
            return false;
        }
    }

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    public static String exec(Context context, String command, String[] args) throws MatrixException {
        MQLCommand mql = new MQLCommand();
        if (!mql.executeCommand(context, command, args)) {
            throw new MatrixException(mql.getError());
        }
        return mql.getResult();
    }
}
