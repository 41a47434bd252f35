/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.db;

import java.util.Collections;
import java.util.Iterator;

import matrix.util.MatrixException;
import standin.EnoviaDatabase;

public class QueryIterator implements Iterator<BusinessObjectWithSelect>, Iterable<BusinessObjectWithSelect> {
    private Iterator<BusinessObjectWithSelect> rows;

    public QueryIterator(BusinessObjectWithSelectList rows) {
        this.rows = rows.iterator();
        EnoviaDatabase.get().opened(this);
    }

    /** Releases the rows the server holds for the iterator. */
    public void close() throws MatrixException {
        rows = Collections.emptyIterator();
        EnoviaDatabase.get().closed(this);
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public BusinessObjectWithSelect next() {
        return rows.next();
    }

    @Override
    public Iterator<BusinessObjectWithSelect> iterator() {
        return this;
    }
}
