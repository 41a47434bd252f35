/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.util;

import java.util.Arrays;

public class StringList extends List<String> {
    public StringList() {
    }

    public StringList(String value) {
        add(value);
    }

    public StringList(String[] values) {
        addAll(Arrays.asList(values));
    }

    public java.util.List<String> toList() {
        return new java.util.ArrayList<>(this);
    }
}
