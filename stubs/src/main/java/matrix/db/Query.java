/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.EnoviaDatabase;
import standin.EnoviaDatabase.Bus;

public class Query {
    private String type = "*";
    private String vault = "*";
    private String where = "";

    public void open(Context context) {
        EnoviaDatabase.get().opened(this);
    }

    public void close(Context context) throws MatrixException {
        EnoviaDatabase.get().closed(this);
    }

    public void setBusinessObjectType(String type) {
        this.type = type;
    }

    public void setVaultPattern(String vault) {
        this.vault = vault;
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
        // pageSize is ignored in this stub: all rows are read at once, where ENOVIA fetches them a
        // page at a time.
        EnoviaDatabase db = EnoviaDatabase.get();
        BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
        for (Bus bus : db.find(type, vault, where)) {
            list.add(new BusinessObjectWithSelect(db.select(bus, selects)));
        }
        return new QueryIterator(list);
    }
}
