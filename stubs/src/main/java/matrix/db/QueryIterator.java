/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.db;

import java.util.Iterator;

public class QueryIterator implements Iterator<BusinessObjectWithSelect>, Iterable<BusinessObjectWithSelect> {
    private final Iterator<BusinessObjectWithSelect> rows;

    public QueryIterator(BusinessObjectWithSelectList rows) {
        this.rows = rows.iterator();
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
