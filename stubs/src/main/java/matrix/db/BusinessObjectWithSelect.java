/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.db;

import java.util.Map;

/** One row of a query: the values of the selects on one object. */
public class BusinessObjectWithSelect {
    private final Map<String, String> values;

    public BusinessObjectWithSelect(Map<String, String> values) {
        this.values = values;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
