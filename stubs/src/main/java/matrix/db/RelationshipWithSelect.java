/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.db;

import standin.EnoviaDatabase.Row;

/** One row of an expansion: the object selects, the relationship selects, level and relationship. */
public class RelationshipWithSelect {
    private final Row row;

    public RelationshipWithSelect(Row row) {
        this.row = row;
    }

    public Row getRow() {
        return row;
    }
}
