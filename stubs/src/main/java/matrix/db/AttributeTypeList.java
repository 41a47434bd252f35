/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.db;

import matrix.util.List;

public class AttributeTypeList extends List<AttributeType> {
}
