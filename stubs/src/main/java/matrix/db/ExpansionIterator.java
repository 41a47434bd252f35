/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.db;

import java.util.Iterator;

import matrix.util.MatrixException;

public class ExpansionIterator {
    private final Iterator<RelationshipWithSelect> rows;

    public ExpansionIterator(RelationshipWithSelectList rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public RelationshipWithSelect next() throws MatrixException {
        if (!rows.hasNext()) {
            throw new MatrixException("no more rows in the expansion");
        }
        return rows.next();
    }
}
