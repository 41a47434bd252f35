/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.db;

import matrix.util.MatrixException;
import standin.EnoviaDatabase;

public class BusinessInterface {
    private final String name;

    public BusinessInterface(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public AttributeTypeList getAttributeTypes(Context context) throws MatrixException {
        AttributeTypeList list = new AttributeTypeList();
        EnoviaDatabase.get().interfaceAttributes(name).forEach(attribute -> list.add(new AttributeType(attribute)));
        return list;
    }
}
