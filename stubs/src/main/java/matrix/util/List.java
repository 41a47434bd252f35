/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.util;

import java.util.ArrayList;

public class List<E> extends ArrayList<E> {
}
