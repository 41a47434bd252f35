/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.db;

import matrix.util.MatrixException;
import standin.EnoviaDatabase;

public class Page {
    private final String name;
    private String contents;

    public Page(String name) {
        this.name = name;
    }

    public void open(Context context) throws MatrixException {
        contents = EnoviaDatabase.get().page(name);
    }

    public String getContents(Context context) throws MatrixException {
        if (contents == null) {
            throw new MatrixException("page " + name + " is not open");
        }
        return contents;
    }

    public void close(Context context) {
        contents = null;
    }
}
